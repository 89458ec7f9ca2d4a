/*
 * Lists the issue statuses of the site named by the "siteName" extra, drawing each badge in the
 * color saved for that status. Statuses come from the site's disk cache when it has any. Otherwise
 * a background task fetches them and adds them to the shared list after a short delay. Tapping a
 * row opens StatusEditActivity for that status, and the reset menu item deletes every saved color.
 * Each resume builds a new adapter, so colors changed in the edit screen appear on return.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.IssueStatus;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

/**
 * ステータス管理機能(プロジェクトステータス表示)のクラス
 *
 */

public class StatusListActivity extends BaseActivity {
	private ListView statusListView;
	private StatusListAdapter statusAdapter;
	private Site site;
	/**
	 * Backing list for the adapter, filled from cache or the fetch; the click handler reads it by
	 * position.
	 */
	private ArrayList<IssueStatus> issueStatuses = new ArrayList<IssueStatus>();
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.term_status_color));
		putContentView(R.layout.activity_view_setting_list);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		site = Site.findSite(getApplicationContext(), getIntent().getStringExtra("siteName"));
		if(site == null){
			Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		statusListView = (ListView)findViewById(R.id.list_view_setting);
		statusAdapter = new StatusListAdapter();
		statusListView.setAdapter(statusAdapter);
		statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IssueStatus r_status = issueStatuses.get(position);

				Intent intent = new Intent(StatusListActivity.this, StatusEditActivity.class);
				// StatusEditActivity reads this remote id as "statusId" to find the status.
				intent.putExtra("statusId", r_status.getRemoteId());
				intent.putExtra("siteName", site.getName());
				startActivity(intent);
			}
		});

		fetchStatus();
	}

	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_view_setting_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_init) {
			SharedPreferences  preferences =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			// Drops the whole stored array, so every row falls back to what ColorUtil returns for
			// a status with no entry; the notify redraws them.
			editor.remove(StatusEditActivity.BADGE_COLOR);
			editor.commit();
			statusAdapter.notifyDataSetChanged();
			return true;
		}
		// Any other item is reported as not handled.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		progressBar.setVisibility(View.GONE);
		// A fresh adapter rebinds every row, rereading the colors from preferences.
		statusAdapter = new StatusListAdapter();
		statusListView.setAdapter(statusAdapter);

		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

	}

	private class StatusListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return issueStatuses.size();
		}

		@Override
		public Object getItem(int position) {
			return issueStatuses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call rather than reusing convertView.
			View view = LayoutInflater.from(StatusListActivity.this).inflate(R.layout.view_status_list_item, null);
			CustomTextView status =(CustomTextView)view.findViewById(R.id.badge_status);
			status.setText(issueStatuses.get(position).getName());
			status.setBackgroundColor(ColorUtil.getColor(StatusListActivity.this,StatusEditActivity.BADGE_COLOR, issueStatuses.get(position).getRemoteId()));
			return view;
		}
	}

	private void fetchStatus(){
		// With cached statuses the list fills at once and the task gets usingCache=true, under
		// which none of its steps does anything; only an empty or missing cache leads to a fetch.
		if (site != null && site.fetchStatusInDisk() != null && site.fetchStatusInDisk().size() > 0) {
			issueStatuses.clear();
			issueStatuses.addAll(site.fetchStatusInDisk());
			statusAdapter.notifyDataSetChanged();
			new StatusAsyncTask(true).execute();
		}else{
			new StatusAsyncTask(false).execute();
		}
	}

	private class StatusAsyncTask extends AsyncTask<Void, Integer, ArrayList<IssueStatus> >{
		boolean usingCache=false;

		public StatusAsyncTask(boolean usingCache){
			this.usingCache=usingCache;
		}

		@Override
		protected void onPreExecute() {
			// Only a real fetch shows the progress bar and clears the list before loading.
			if(!usingCache){
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
				issueStatuses.clear();
			}
		}
		@Override
		protected ArrayList<IssueStatus> doInBackground(Void... params) {
			if(!usingCache){
				// Runs off the UI thread; the cache case returns null and that result is ignored
				// below.
				return site.fetchStatus();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<IssueStatus> result) {
			if(!usingCache){
				// The Handler is created on the main thread, so the list update runs there 400 ms
				// after the fetch ends.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						issueStatuses.addAll(result);
						statusAdapter.notifyDataSetChanged();
						progressBar.setVisibility(View.GONE);
					}
				},400);
			}
		}
	}
}
