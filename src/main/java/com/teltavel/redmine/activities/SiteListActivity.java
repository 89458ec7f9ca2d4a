/*
 * Lists saved Redmine sites, logs into one on tap, and lets the user add, edit or delete sites
 * through dialogs. A tap starts LoginAsyncTask. Status 200 chains into CheckWebParseAsyncTask,
 * which opens ProjectListActivity when a session cookie exists. Status 401 opens an HTTP basic
 * authentication dialog whose listener stores the credentials and opens the same screen. The
 * adapter is rebuilt from Site.allSites after each save, update or delete, and list positions are
 * mapped back to sites through that same call.
 */
package com.teltavel.redmine.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.utils.StringUtils;
import com.teltavel.redmine.utils.SystemUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.views.HttpBasicAuthenticationView;
import com.splunk.mint.Mint;

@SuppressLint("InflateParams")
public class SiteListActivity extends BaseActivity {
	private ListView siteListView;
	private ArrayAdapter<Site> listAdapter;
	private Dialog baseAuthenticationDialog;
	private View dialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference helper needs a context before checkAppVersionName and the font size check
		// read from it.
		PreferenceUtil.setContext(this);
		checkAppVersionName(58);
		putContentView(R.layout.activity_sitelist);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		Mint.disableNetworkMonitoring();
		SplunkMintManager.getInstance(this).sendEvent("launch_app");

		// -1 means no font size has been stored yet. The size is then taken from a default
		// Button's text size in pixels, with 31 used if that fails.
		if(PreferenceUtil.getFontSize() == -1) {
			try{
				Button btn = new Button(this);
				float textSize = btn.getTextSize();
				PreferenceUtil.setFontSize((int)textSize);
			}catch(Exception e) {
				e.printStackTrace();
				PreferenceUtil.setFontSize(31);
			}
		}

		siteListView = (ListView) findViewById(R.id.list_site);

		listAdapter = new ArrayAdapter<Site>(this,
				android.R.layout.simple_list_item_1,
				Site.allSites(getApplicationContext()));
		siteListView.setAdapter(listAdapter);
		
		// 사이트 리스트 LongClick시 수정 || 삭제
		siteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, android.view.View view,
					int position, long id) {
				// The position is mapped by fetching Site.allSites again, which relies on it
				// returning sites in the same order the adapter was filled with.
				showEditSiteDialog(view, Site.allSites(getApplicationContext()).get(position));
				return true;
			}
		});

		siteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				// The list stays disabled until LoginAsyncTask finishes, which keeps a second tap
				// from starting another login.
				setProgressBarIndeterminateVisibility(true);
				siteListView.setEnabled(false);
				new LoginAsyncTask().execute(Site.allSites(getApplicationContext()).get(position));
			}
		});
		setProgressBarIndeterminateVisibility(false);
		
	}

	/**
	 * Stores clearAppCode and compares it with the version code recorded on the previous launch;
	 * when that recorded code is lower, every cached site folder is removed. Example: a recorded
	 * code of 57 with clearAppCode 58 clears the caches. The current version code is then saved,
	 * so the next launch skips the wipe.
	 */
	private void checkAppVersionName(int clearAppCode) {
		PreferenceUtil.setClearAppCode(clearAppCode);
		if(PreferenceUtil.getClearAppCode() > PreferenceUtil.getAppVersionCode()) {
			Site.deleteAllCachedFolder(this);
		}
		PreferenceUtil.setAppVersionCode(SystemUtil.versionCode(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_site_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_site_add) {
			showNewSiteDialog(item.getItemId());
		}

		// Returns true for every item, so no menu selection reaches the superclass handler.
		return true;
	}

	/**
	 * The basic authentication view calls this after trying the entered credentials. On success,
	 * the site at the list's checked position gets the credentials and is saved, and then the
	 * project list opens. On failure only a toast is shown.
	 */
	private HttpBasicAuthenticationView.LoginListener listener = new HttpBasicAuthenticationView.LoginListener() {
		@Override
		public void onLoginEnded(boolean isSuccess, String id, String pw) {
			if (isSuccess) {
				setProgressBarIndeterminateVisibility(false);
				try {
					baseAuthenticationDialog.dismiss();
					baseAuthenticationDialog = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				Site site = Site.findSite(getApplicationContext(),
						listAdapter.getItem(siteListView.getCheckedItemPosition())
								.getName());
				site.setHttpBasicAuthenticationInfo(id, pw);
				// The origin name is set to the current name before update, the same order the
				// edit dialog uses before renaming.
				site.setOriginName(site.getName());
				site.update();

				Intent intent = new Intent(getBaseContext(),
						ProjectListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("siteName", site.getName());
				startActivity(intent);
			} else {
				Toast.makeText(SiteListActivity.this, R.string.term_login_failure,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The dialog is held in baseAuthenticationDialog so both the login listener and the cancel
	 * button can dismiss it. Any exception while building it is only logged.
	 */
	private void showHttpAuthenticationDialog() {
		try {
			AlertDialog.Builder baseAuthenticationDialogBuilder = new AlertDialog.Builder(
					this);
			baseAuthenticationDialogBuilder
					.setTitle(R.string.term_login_http_basic);

			Site site = Site.findSite(getApplicationContext(), listAdapter
					.getItem(siteListView.getCheckedItemPosition()).getName());

			HttpBasicAuthenticationView authenticationView = new HttpBasicAuthenticationView(
					this, site, listener);
			baseAuthenticationDialogBuilder.setView(authenticationView);
			Button cancelBtn = authenticationView.btnCancel;

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						baseAuthenticationDialog.dismiss();
						baseAuthenticationDialog = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					setProgressBarIndeterminateVisibility(false);
				}
			});

			baseAuthenticationDialog = baseAuthenticationDialogBuilder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offers edit and delete for a long-pressed site. Edit passes the row view's id as the action,
	 * so showNewAndUpdateSiteDialog takes its edit branch whenever that id differs from the add
	 * menu id. Delete asks for confirmation, then removes the site and reloads the adapter.
	 */
	private void showEditSiteDialog(final View view, final Site site) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(R.string.button_edit);
		builder.setNegativeButton(R.string.button_edit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNewAndUpdateSiteDialog(view.getId(), site);
			}
		});
		
		builder.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(view.getContext());
				deleteDialog.setTitle(R.string.button_delete);
				deleteDialog.setNegativeButton(R.string.button_delete, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						site.delete();
						listAdapter.clear();
						listAdapter.addAll(Site.allSites(getApplicationContext()));
					}
				}).setPositiveButton(R.string.button_cancel, null)
				.setMessage(R.string.dialog_questiondelete).show();
			}
		}).setPositiveButton(R.string.button_cancel, null)
		.setMessage(R.string.actionview_instancetag_blank_option).show();
	}

	// site 추가 동작 (edit site item = update site)
	private void showNewSiteDialog(final int action) {
		showNewAndUpdateSiteDialog(action, null);
	}
	private void showNewAndUpdateSiteDialog(final int action, final Site site) {
		// Saved in a field because isFilledAllEditText looks the inputs up through dialogView
		// rather than through these locals.
		dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_site, null);
		final EditText editSiteName = (EditText) dialogView.findViewById(R.id.edit_site_name);
		final EditText editSiteUrl = (EditText) dialogView.findViewById(R.id.edit_site_url);
		final EditText editSiteId = (EditText) dialogView.findViewById(R.id.edit_site_id);
		final EditText editSitePw = (EditText) dialogView.findViewById(R.id.edit_site_password);
		final TextView dialogIdAmpPw = (TextView) dialogView.findViewById(R.id.dialog_id_amp_pw);
		
		dialogIdAmpPw.setText(getString(R.string.field_login) + '&' + getString(R.string.field_password));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		if(action == R.id.menu_site_add) {
			dialogBuilder.setTitle(R.string.button_add);
			editSiteUrl.setText("http://");
		}else {
			// update site case
			dialogBuilder.setTitle(R.string.button_edit);
			editSiteName.setText(site.getName());
			editSiteUrl.setText(site.getSiteUrl());
			editSiteId.setText(site.getSiteLoginName());
			editSitePw.setText(site.getSiteLoginPassword());
		}
		
		dialogBuilder.setView(dialogView);

		dialogBuilder
				.setNeutralButton(R.string.button_cancel, null)
				.setPositiveButton(getString(R.string.button_add),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// All four fields must be non-empty and the URL must pass
								// StringUtils.isUrl. Either failure shows a toast and leaves the
								// stored sites unchanged.
								if (!isFilledAllEditText()) {
									Toast.makeText(
											SiteListActivity.this,
											getString(R.string.msg_empty_value),
											Toast.LENGTH_SHORT).show();
								} else {
									if (!StringUtils.isUrl(editSiteUrl.getText()
											.toString())) {
										Toast.makeText(
												SiteListActivity.this,
												getString(R.string.term_required_http),
												Toast.LENGTH_SHORT).show();
										return;
									}
									
									if (site == null) {
										// Only reached when no site was passed in, so this local
										// stands for the new entry. A false result from save is
										// reported as a duplicate site.
										Site site = new Site(
												getApplicationContext(),
												editSiteName.getText().toString(),
												editSiteUrl.getText().toString(), null);
										site.setSiteLoginName(editSiteId.getText().toString());
										site.setSiteLoginPassword(editSitePw.getText().toString());
										
										if (!site.save()) {
											Toast.makeText(
													SiteListActivity.this,
													getString(R.string.msg_same_site),
													Toast.LENGTH_SHORT).show();
										}
									} else {
										SplunkMintManager.getInstance(SiteListActivity.this).sendEvent("add_site");
										
										// The previous name is kept as the origin name before the
										// fields are overwritten.
										site.setOriginName(site.getName());
										site.setName(editSiteName.getText().toString());
										site.setSiteUrl(editSiteUrl.getText().toString());
										site.setSiteLoginName(editSiteId.getText().toString());
										site.setSiteLoginPassword(editSitePw.getText().toString());
										
										if(!site.update()) {
											Toast.makeText(
													SiteListActivity.this,
													getString(R.string.msg_same_site),
													Toast.LENGTH_SHORT).show();
										}
									}
									
									// The adapter is reloaded even when save or update returned
									// false, so the list mirrors the stored sites after every
									// confirmed dialog.
									listAdapter.clear();
									listAdapter
											.addAll(Site.allSites(getApplicationContext()));
								}
							}
						});
		
		AlertDialog addDialog = dialogBuilder.create();
		addDialog.show();
	}

	// 다이얼로그 상에서 값이 채워졌는지 체크
	private boolean isFilledAllEditText() {
		// Returns true only when name, URL, login and password each hold at least one character.
		if ((((EditText) dialogView.findViewById(R.id.edit_site_name)).length() > 0)
				&& (((EditText) dialogView.findViewById(R.id.edit_site_url))
						.length() > 0)
				&& (((EditText) dialogView.findViewById(R.id.edit_site_id))
						.length() > 0)
				&& (((EditText) dialogView
						.findViewById(R.id.edit_site_password)).length() > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs after a successful API login to check whether the site yields a session cookie. The
	 * site is resolved from the list's checked position in the background and again on the UI
	 * thread.
	 */
	private class CheckWebParseAsyncTask extends
			AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			Site site = Site.findSite(getApplicationContext(), listAdapter
					.getItem(siteListView.getCheckedItemPosition()).getName());
			return UsingSessionCookieUtil.getInstance(
					SiteListActivity.this, site).isExistSessionCookie();
		}

		protected void onPostExecute(Boolean isEnableRedmineSite) {
			if (isEnableRedmineSite) {
				Site site = Site.findSite(getApplicationContext(), listAdapter
						.getItem(siteListView.getCheckedItemPosition()).getName());
				Intent intent = new Intent(getBaseContext(),
						ProjectListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("siteName", site.getName());
				startActivity(intent);
			} else {
				Toast.makeText(SiteListActivity.this,
						R.string.term_not_accessible_site,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 레드마인 API 접속을 위한 로그인 클래스
	private class LoginAsyncTask extends AsyncTask<Site, Integer, Integer> {
		/**
		 * Returns the status code from Site.login for the tapped site.
		 */
		protected Integer doInBackground(Site... sites) {
			return sites[0].login();
		}

		protected void onPostExecute(Integer status) {
			// The list is re-enabled for every outcome. Status 200 moves on to the cookie check,
			// 401 asks for HTTP basic credentials, and any other status shows a failure toast and
			// stops the progress indicator.
			siteListView.setEnabled(true);
			if (status == 200) {
				new CheckWebParseAsyncTask().execute();
			} else if (status == 401) {
				Toast.makeText(SiteListActivity.this,
						getString(R.string.msg_http_auth), Toast.LENGTH_LONG).show();
				showHttpAuthenticationDialog();
			} else {
				Toast.makeText(SiteListActivity.this,getString(R.string.term_login_failure),Toast.LENGTH_LONG).show();
				setProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
