/*
 * Shared base for the app's screens. It installs a common top layout whose body subclasses fill
 * with putContentView, tracks the current project id from the intent or a saved preference, and
 * finds the Site named by the launch intent. Each resume registers a receiver for
 * "com.teltavel.new.activity" broadcasts and unregisters it on pause. Their JSON payload becomes
 * notification views that slide in and are dismissed three seconds later. When a site is found but
 * not logged in, a progress container is shown while a background task logs in again and then
 * recreates the activity.
 */
package com.teltavel.redmine.bases;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.ImagePopUpActivity;
import com.teltavel.redmine.activities.IssueActivity;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.activities.ProjectListActivity;
import com.teltavel.redmine.activities.SiteListActivity;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SystemUtil;
import com.teltavel.redmine.views.NotificationView;

import org.json.JSONArray;

public class BaseActivity extends FragmentActivity {

	private LinearLayout notificationLayout;
	private LinearLayout loginProgressContainer;

	/**
	 * -1 means no project is known yet. onResume takes it from the "projectId" extra, and the
	 * relogin task falls back to the value that onPause saves.
	 */
	private int projectId = -1;

	private ViewGroup mLayoutBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs before
		// setContentView. It enables the title-bar spinner that onPause hides.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_top);
		mLayoutBody = (ViewGroup) findViewById(R.id.layout_body);
		notificationLayout = (LinearLayout) findViewById(R.id.notification_container);
		loginProgressContainer = (LinearLayout) findViewById(R.id.container_login);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extra is read only while the id is still -1, so a value from setProjectId or the
		// relogin task is not overwritten on later resumes.
		if (projectId == -1) {
			if (getIntent().hasExtra("projectId")) {
				this.projectId = getIntent().getIntExtra("projectId", -1);
			}
		}
		// Paired with unregisterReceiver in onPause, so notifications are shown only while this
		// activity is in the foreground.
		registerFilter();
		
		if (getActionBar() != null) {
			boolean isEnable = true;
			// The site list and image popup get no up arrow. Every other subclass does, and
			// handles it in onMenuItemSelected.
			if (this instanceof SiteListActivity
					|| this instanceof ImagePopUpActivity) {
				isEnable = false;
			}
			getActionBar().setDisplayHomeAsUpEnabled(isEnable);
			getActionBar().setHomeButtonEnabled(isEnable);
		}

		if (!SystemUtil.isConnectNetwork(this)) {
			Toast.makeText(this,
					getString(R.string.msg_not_connected_network),
					Toast.LENGTH_SHORT).show();
		} else {
			// The site list is skipped because it is where a site gets picked. There, getSite
			// finding no site would start yet another site list.
			if (!(this instanceof SiteListActivity)) {
				// Each getSite call re-reads the intent. When no site is found, it also starts the
				// site list and finishes this activity.
				if (getSite() != null && !getSite().isLogged()) {
					loginProgressContainer.setVisibility(View.VISIBLE);
					relogin();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(mReceiver);
		// Saved so the relogin task can restore the project when this instance's id is still -1.
		PreferenceUtil.setPauseProjectId(this.projectId);
		setProgressBarIndeterminateVisibility(false);
		notificationLayout.setVisibility(View.GONE);
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	private void registerFilter() {
		IntentFilter filter = null;
		filter = new IntentFilter("com.teltavel.new.activity");
		this.registerReceiver(mReceiver, filter);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teltavel.new.activity".equals(action)) {
				String objString = intent.getStringExtra("object");
				showNewActivity(objString);
			}
		}
	};

	/**
	 * Expects a JSON array of objects with content, issueId and siteName, e.g. one element per new
	 * item, and adds one NotificationView per element. A parse error stops the loop, but views
	 * added before it stay and the panel is still shown.
	 */
	@SuppressLint("NewApi")
	public void showNewActivity(String jsonStr) {
		try {
			JSONArray array = new JSONArray(jsonStr);

			for (int i = 0; i < array.length(); i++) {
				String content = array.getJSONObject(i).getString(
						"content");
				int issueId = array.getJSONObject(i).getInt(
						"issueId");
				String siteName = array.getJSONObject(i).getString(
						"siteName");

				NotificationView view = new NotificationView(getBaseContext(),
						content, issueId, siteName);
				notificationLayout.addView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		notificationLayout.bringToFront();
		notificationLayout.setVisibility(View.VISIBLE);
		// Slides the panel from 100 px above its position to 50 px below it over 700 ms. fillAfter
		// keeps it at the +50 end, where dismissNewActivity starts.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f,
				-100.0f, 50.0f);
		animation.setDuration(700);
		animation.setFillAfter(true);
		notificationLayout.setAnimation(animation);

		// The Handler is created on the UI thread, so the dismissal runs there 3000 ms later. Each
		// call schedules its own dismissal.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				dismissNewActivity();

			}
		}, 3000);

	}

	private void dismissNewActivity() {
		// Starts at +50, where the show animation ended, and moves to -300. Only when it ends are
		// the views removed and the panel hidden.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f,
				50.0f, -300.0f);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				notificationLayout.removeAllViews();
				notificationLayout.setVisibility(View.GONE);
			}
		});
		animation.setDuration(700);
		animation.setFillAfter(true);
		notificationLayout.startAnimation(animation);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The project list is the top of this up chain, so home does nothing extra there.
			if (!(this instanceof ProjectListActivity)) {
				Intent intent = null;
				// Issue detail goes up to the issue list and issue list goes up to the project
				// list, each carrying the same site name and project id. SINGLE_TOP reuses that
				// screen if it is already on top.
				if (this instanceof IssueDetailActivity) {
					intent = new Intent(getBaseContext(), IssueActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("siteName", getSite().getName());
					intent.putExtra("projectId", projectId);
					startActivity(intent);
					finish();
				} else if (this instanceof IssueActivity) {
					intent = new Intent(getBaseContext(),
							ProjectListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("siteName", getSite().getName());
					intent.putExtra("projectId", projectId);
					startActivity(intent);
					finish();
				} else {
					finish();
				}
			}
			break;
		default:
			break;
		}
		// The base handler runs for every item, including home after the navigation above.
		return super.onMenuItemSelected(featureId, item);
	}


	public void relogin() {
		new reLoginAsyncTask().execute();
	}

	private class reLoginAsyncTask extends
			AsyncTask<Void, Integer, BaseList> {
		@Override
		protected BaseList doInBackground(Void... params) {
			// A fresh instance, for example after the activity was recreated, may not have the id
			// yet, so the last paused project id is used.
			if (projectId == -1) {
				PreferenceUtil.setContext(getBaseContext());
				projectId = PreferenceUtil.getPauseProjectId();
			}
			Log.w("WARN", "Relogin PROJECTID :" + projectId);
			if (getSite() != null) {
				// A login result of 200 counts as success. Projects are then loaded, followed by
				// the project info and permissions for projectId, in that order.
				if (getSite().login() == 200) {
					getSite().allProject().loadAllProject();
					getSite().fetchAllProjectInfo(projectId);
					getSite().fetchPermission(projectId);
				} else {
					Log.w("WARN", "Relogin failed");
					// On failure the activity finishes, and onPostExecute sees isFinishing and
					// skips recreate.
					finish();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(BaseList result) {
			loginProgressContainer.setVisibility(View.GONE);
			if (!isFinishing()) {
				// Rebuilds the activity so the screen reloads with the logged-in site. The
				// progress container was already hidden above.
				recreate();
			}
		}
	}

	/**
	 * The data URI's siteName query parameter is used only when the activity was not launched with
	 * an app-widget id. A "siteName" extra, when present, overrides it. If neither yields a site,
	 * the site list is started, this activity finishes and null is returned.
	 */
	protected Site getSite() {
		Site site = null;
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		if(getIntent().getData() != null && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
			Uri data = getIntent().getData();
			String siteName = data.getQueryParameter("siteName");
			site = Site.findSite(getApplicationContext(), siteName);
		}
		if (getIntent().hasExtra("siteName")) {
			site = Site.findSite(getApplicationContext(), getIntent()
					.getStringExtra("siteName"));
		}

		if (site == null) {
			Intent intent = new Intent(getApplicationContext(),
					SiteListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		return site;
	}

	/**
	 * Subclasses call this instead of setContentView so their layout lands inside act_top's body.
	 * Any previous body content is cleared first.
	 */
	protected void putContentView(int resId) {
		if (mLayoutBody != null) {
			mLayoutBody.removeAllViews();
		}
		getLayoutInflater().inflate(resId, mLayoutBody);
	}

	protected void putTitle(String title) {
		setTitle(title);
	}
}
