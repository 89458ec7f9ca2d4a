/*
 * Shows one issue of a site and lets the user change it in place: fields, notes, relations,
 * watching and image attachments. onCreate takes the issue id from a link's query or from extras.
 * checkLoginAndProject then logs in if needed and runs the loading chain. If the project is
 * unknown, the issue is fetched first to learn it. After that, the project's lookup data is
 * loaded, and the issue is fetched (or reused) and drawn by displayIssueDetail. displayIssueDetail
 * starts DownloadEditForm, whose SettingBean list backs every edit dialog; EditDetail turns the
 * whole list into one JSON update and reloads the issue afterwards. The tasks share the fields
 * issue, projectId, settingBeans, isWatching and relatedIssue with the dialogs and listeners.
 */
package com.teltavel.redmine.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.core.beans.Attachment;
import com.teltavel.redmine.core.beans.ChangeSet;
import com.teltavel.redmine.core.beans.CustomField;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.IssueRelation;
import com.teltavel.redmine.core.beans.Journal;
import com.teltavel.redmine.core.beans.JournalDetail;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.User;
import com.teltavel.redmine.fragments.DatePickerDialogFragment;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.OnUploadImageListener;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.GoogleAnalyticsManager;
import com.teltavel.redmine.utils.ImageDownloader;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.utils.StringUtils;
import com.teltavel.redmine.utils.UploadImageUtil;
import com.teltavel.redmine.views.CustomFieldsView;
import com.teltavel.redmine.views.CustomTextView;
import com.teltavel.redmine.views.IssueNoteCreateView;
import com.teltavel.redmine.views.TextileTextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers issueEditMsgHandler, an anonymous Handler subclass created during
 * field initialization and so bound to the looper of the thread that builds the activity.
 */
@SuppressLint("HandlerLeak")
public class IssueDetailActivity extends BaseActivity {
	/**
	 * Remote id of the shown issue, from the link query "issueId" or the extra "issue_id";
	 * EMPTY_VALUE when the extra is absent. Every fetch, update and relation request uses it.
	 */
	private int                   issueId;
	/**
	 * Stays null until the first fetch returns. A TYPE_DETAIL fetch replaces it in the background,
	 * and a TYPE_PROJECT fetch sets it in onPostExecute; displayIssueDetail and all listeners read
	 * it from here.
	 */
	private Issue                 issue        = null;
	/**
	 * Hidden when the menu is built, and shown only after a load finds the edit_issues permission
	 * for projectId.
	 */
	private MenuItem              editItem;
	private MenuItem              mMenuItemWatch;

	/**
	 * Set when an attachment row is tapped, just before its URL is passed to the popup.
	 */
	private Uri urlToDownload;
	private Site                   site;

	/**
	 * EMPTY_VALUE until it is known, either from the "projectId" extra or from the issue fetched
	 * by a TYPE_PROJECT task. The permission checks and the edit request use it.
	 */
	private int                    projectId           = EMPTY_VALUE;
	/**
	 * True when the current user's id is among the issue's watchers; it picks whether
	 * SetWatchingIssue unwatches or watches.
	 */
	private boolean                isWatching = false;

	// Menu
	private final static int       MENU_WATCHING = 1000;
	/**
	 * Also used as the request code of the photo picker, so onActivityResult matches the picked
	 * image by this value.
	 */
	private final static int       MENU_UPLOAD_IMAGE = 2000;
	private final static int       MENU_RELATION = 3000;

	/**
	 * The mode of IssueDetailAsyncTask decides what is done with the fetched issue. DETAIL
	 * replaces and redraws the screen, and CHILD and RELATION fill one row view. PROJECT learns
	 * the project id, and PARENT fills the parent header.
	 */
	private static final int TYPE_DETAIL = 0;
	private static final int TYPE_CHILD = 1;
	private static final int TYPE_RELATION = 2;
	private static final int TYPE_PROJECT = 3;
	private static final int TYPE_PARENT = 4;

	/**
	 * Kept by the add-relation dialog: its layout, the issue picked by the search, the relation
	 * type string chosen in the spinner, and the delay in days that is sent with it.
	 */
	private View dialogView;
	private Issue relatedIssue = null;
	private String relationType;
	private int relationDelay;

	/**
	 * Request codes for started activities, and Message.what codes for issueEditMsgHandler.
	 * EDIT_ISSUE is also passed to setResult as the result code, together with the issue id.
	 */
	private static final int DOWNLOAD_IMAGE = 1002;
	private static final int EDIT_FAIL = 1;
	private static final int EDIT_SUCCESS = 0;
	private static final int EDIT_ISSUE = 2001;
	private static final int CREATE_TIME_ENTRY = 3001;
	private static final int DESCRIPTION_EDIT = 1005;
	/**
	 * Sentinel for a missing id. As the second argument of ProjectDataFetchAsyncTask, it means
	 * that the issue is already loaded and only needs drawing.
	 */
	private static final int EMPTY_VALUE = -1;

	/**
	 * Each of these containers is emptied and refilled on every displayIssueDetail call that has
	 * entries for it. When a list is empty, the old rows stay as they were.
	 */
	private LinearLayout      childListView;
	private LinearLayout relatedListView;
	private LinearLayout watchersListView;
	private LinearLayout attachmentsListView;
	private LinearLayout changesetListView;
	/**
	 * Holds the custom field view that displayIssueDetail created last.
	 */
	private CustomFieldsView customFieldsView;
	/**
	 * Editable fields from the issue's edit form, each with a key such as "subject", "status_id"
	 * or "[custom_field_values][7]", a type and options. The dialogs find their bean by key, so
	 * taps do nothing until DownloadEditForm has filled this list.
	 */
	private ArrayList<SettingBean> settingBeans;

	/**
	 * Called when UploadImageUtil finishes, with the server's upload JSON; the user then confirms
	 * that it is attached to the issue.
	 */
	private OnUploadImageListener onUploadImageListener = new OnUploadImageListener() {
		@Override
		public void onCompleteUpload(JSONObject result) {
			showUploadImageDialog(result);
		}
	};
	/**
	 * requestWindowFeature must run before super.onCreate and putContentView, or the indeterminate
	 * progress in the title bar is not available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SplunkMintManager.getInstance(this).sendEvent("load_issue_detail");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		putContentView(R.layout.activity_issue_detail);

		// A launch from an app widget carries its widget id; only when there is none is the
		// intent's data URI read as a link.
		int appWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		if (getIntent().getData() != null
				&& appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			try {
				Uri data = getIntent().getData();
				// A missing or non-numeric "issueId" query makes parseInt throw; the catch below
				// then shows a toast and closes the screen.
				this.issueId = Integer.parseInt(data.getQueryParameter("issueId"));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.notice_file_not_found), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else {
			// Without "projectId" this stays EMPTY_VALUE, and checkLoginAndProject then fetches
			// the issue first to learn its project.
			this.issueId = getIntent().getIntExtra("issue_id", EMPTY_VALUE);
			this.projectId = getIntent().getIntExtra("projectId", EMPTY_VALUE);
		}

		site = getSite();
		// Without a site there is nothing to load, so the screen closes after a toast.
		if (null == site) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.label_none), Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			settingBeans = new ArrayList<SettingBean>();
			setProjectId(projectId);
			// Loading starts only for a logged-in site; otherwise the screen stays empty.
			if (site.isLogged()) {
				checkLoginAndProject();
			}
		}
	}

	/**
	 * Analytics monitoring starts here and stops in onStop, so it is paired with the visible
	 * lifetime of the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsManager.startMonitoring(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalyticsManager.stopMonitoring(this);
	}

	/**
	 * Picks the first step of the loading chain. With no current user it logs in, and
	 * LoginAsyncTask then takes the same two routes as the else branch. Without a project, the
	 * issue is fetched as TYPE_PROJECT; with one, the project data and then the issue are fetched
	 * together.
	 */
	private void checkLoginAndProject() {
		setProgressBarIndeterminateVisibility(true);
		if (site.getCurrentUser() == null) {
			new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, site);
		} else {
			//check project
			if (projectId == EMPTY_VALUE) {
				new IssueDetailAsyncTask(TYPE_PROJECT, null).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, issueId);
			} else {
				new ProjectDataFetchAsyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, projectId, issueId);
			}
		}
	}

	/**
	 * The edit and share items come from the XML menu, and watch, upload and relation are added by
	 * id. The edit item starts hidden; findItem returns null when the XML lacks it, and the try
	 * keeps that from stopping the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		getMenuInflater().inflate(R.menu.action_issue_detail, menu);
		menu.add(Menu.NONE, MENU_WATCHING, Menu.NONE, getString(R.string.button_watch));
		menu.add(Menu.NONE, MENU_UPLOAD_IMAGE,
				Menu.NONE, getString(R.string.label_attachment) + " "
						+ getString(R.string.term_upload));
		menu.add(Menu.NONE, MENU_RELATION, Menu.NONE, getString(R.string.label_related_issues));
		this.mMenuItemWatch = menu.findItem(MENU_WATCHING);
		editItem = menu.findItem(R.id.menu_issue_edit);
		try {
			editItem.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The issue's own project and remote ids are passed, not the screen fields; after a
		// successful edit, EDIT_ISSUE triggers a reload in onActivityResult.
		if (item.getItemId() == R.id.menu_issue_edit) {
			Intent intent = new Intent();
			intent.setClass(IssueDetailActivity.this, IssueEditActivity.class);
			intent.putExtra("projectId", issue.getProject().getRemoteId());
			intent.putExtra("issueId", issue.getRemoteId());
			intent.putExtra("siteName", site.getName());

			startActivityForResult(intent, EDIT_ISSUE);
		} else if (item.getItemId() == MENU_WATCHING && issue != null) {
			new SetWatchingIssue().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (item.getItemId() == MENU_UPLOAD_IMAGE) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// EXTRA_LOCAL_ONLY asks the picker for images already stored on the device.
			photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(photoPickerIntent, MENU_UPLOAD_IMAGE);
		} else if (item.getItemId() == MENU_RELATION) {
			showAddRelatedIssueDialog();
		} else if (item.getItemId() == R.id.menu_issue_share && issue != null) {
			try {
				SplunkMintManager.getInstance(this).sendEvent("click_share");
				Intent iShare = new Intent(Intent.ACTION_SEND);
				iShare.setType("text/plain");
				iShare.putExtra(Intent.EXTRA_SUBJECT,
						"["+getString(R.string.app_name)+"] "+issue.getSubject());
				// The body holds tracker, issue number and subject, followed on a new line by the
				// site URL with "/issues/" and the issue id.
				String body = issue.getTracker().getName() + " #" + issue.getRemoteId() + " - " + issue.getSubject() + "\n (" + site.getSiteUrl()+"/issues/"+issueId+")";
				iShare.putExtra(Intent.EXTRA_TEXT, body);
				startActivityForResult(Intent.createChooser(iShare, "Share"), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Every branch falls through to the superclass, which also handles items not matched here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the edit screen saves, the issue is reloaded, and the issue id is handed back to
		// whoever started this screen, with the request code used as the result code.
		if (requestCode == EDIT_ISSUE && resultCode == RESULT_OK) {
			// Refresh issue data
			new IssueDetailAsyncTask(TYPE_DETAIL, null).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, issueId);
			Intent intent = new Intent();
			intent.putExtra("issue_id", issueId);
			setResult(requestCode, intent);
		} else if (requestCode == MENU_UPLOAD_IMAGE && resultCode == RESULT_OK) {
			// The progress started here is stopped by the update task after the upload is
			// attached, or by the cancel button of the confirm dialog.
			setProgressBarIndeterminateVisibility(true);
			UploadImageUtil.uploadImage(this, data, site, onUploadImageListener);
		} else if (requestCode == CREATE_TIME_ENTRY && resultCode == RESULT_OK) {
			new IssueDetailAsyncTask(TYPE_DETAIL, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
		} else if (requestCode == DESCRIPTION_EDIT && resultCode == RESULT_OK) {
			// The new description is written into the form's "description" bean. EditDetail then
			// sends it together with every other bean's current content.
			String contents = data.getStringExtra("description");
			for(int i=0; i<settingBeans.size(); i++) {
				SettingBean bean = settingBeans.get(i);
				if ("description".equals(bean.getKey())) {
					bean.setContent(contents);
				}
			}
			EditDetail();
		}
	}

	/**
	 * Wraps the single upload result in a one-element array and reads its "filename" as the dialog
	 * message; when that key is missing, the message stays null. OK sends
	 * {"issue":{"uploads":[result]}} as an update, so the uploaded file is attached to this issue.
	 */
	private void showUploadImageDialog(JSONObject result) {
		final JSONArray uploadFileArray = new JSONArray();
		uploadFileArray.put(result);
		String title = null;
		try {
			JSONObject json = uploadFileArray.getJSONObject(uploadFileArray.length() - 1);
			title = json.getString("filename");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.label_attachment) + " "
				+ getString(R.string.term_upload));
		builder.setMessage(title);
		builder = builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						JSONObject sendJson = new JSONObject();
						JSONObject sendBodyJson = new JSONObject();

						try {
							sendBodyJson.put("uploads", uploadFileArray);
							sendJson.put("issue", sendBodyJson);
							new IssueUpdateAsyncTask(sendJson.toString()).execute(issue.getRemoteId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setProgressBarIndeterminateVisibility(false);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The menu item is visible only with the permission for the action a tap would perform:
	 * delete_issue_watchers while watching, add_issue_watchers otherwise. The menu must already
	 * exist.
	 */
	private void setWatchingMenuTitle() {
		// site.isHasPermission decides visibility with projectId, so this is only meaningful once
		// the project is known.
		this.mMenuItemWatch.setVisible(site.isHasPermission(projectId, isWatching ? "delete_issue_watchers" : "add_issue_watchers"));
		this.mMenuItemWatch.setTitle(isWatching ? R.string.button_unwatch : R.string.button_watch);
	}


	private void displayIssueDetail() {
		// The flag follows the watcher list of each load; SetWatchingIssue flips it in between.
		isWatching = false;
		// Users are matched by remote id, not by object identity.
		for (User user : issue.getWatchers()) {
			if(site.getCurrentUser().getRemoteId() == user.getRemoteId()) {
				this.isWatching = true;
			}
		}
		setWatchingMenuTitle();
		// A missing tracker gives a title such as " #42".
		setTitle((issue.getTracker()==null? "" : issue.getTracker().getName()) + " #" + issue.getRemoteId());
		// Each call appends the issue's attachments to the site's shared attachment list.
		if (issue.getAttachments().size() > 0) {
			for (Attachment attachments : issue.getAttachments()) {
				site.attachments.add(attachments);
			}
		}

		// The parent is fetched separately, and its header is only shown when that fetch returns
		// an issue.
		if (issue.getParentId() != EMPTY_VALUE) {
			new IssueDetailAsyncTask(TYPE_PARENT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue.getParentId());
		}

		((CustomTextView) findViewById(R.id.text_issue_title)).setText(issue
				.getSubject());
		((CustomTextView) findViewById(R.id.text_issue_title))
				.setOnClickListener(issueClickListener);

		if (issue.getStatus() != null) {
			((CustomTextView) findViewById(R.id.text_issue_status))
					.setText(issue.getStatus().getName());
			setBackground(((CustomTextView) findViewById(R.id.text_issue_status)),
					issue.getStatus().getRemoteId());
			((CustomTextView) findViewById(R.id.text_issue_status))
					.setOnClickListener(issueClickListener);
		}



		((CustomTextView) findViewById(R.id.title_priority)).setText(getString(R.string.field_priority)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_assignee)).setText(getString(R.string.field_assigned_to)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_category)).setText(getString(R.string.field_category)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_target_version)).setText(getString(R.string.field_fixed_version)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_start_date)).setText(getString(R.string.field_start_date)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_due_date)).setText(getString(R.string.field_due_date)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_done_ratio)).setText(getString(R.string.field_done_ratio)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_estimated_time)).setText(getString(R.string.field_estimated_hours)+getString(R.string.term_colone));
		((CustomTextView) findViewById(R.id.title_spent_time)).setText(getString(R.string.label_spent_time)+getString(R.string.term_colone));

		((CustomTextView) findViewById(R.id.text_priority))
				.setText(issue.getPriority() != null ? issue.getPriority()
						.getName() : "");

		// When the issue has children, no listener is set on priority, start date, due date or
		// estimated time in this call; the same check is repeated for each of them below.
		if(issue.getChildren().size() > 0) {
			((CustomTextView) findViewById(R.id.text_priority)).setClickable(false);
		}else {
			((CustomTextView) findViewById(R.id.text_priority))
					.setOnClickListener(issueClickListener);
		}

		((CustomTextView) findViewById(R.id.text_assignee))
				.setText(issue.getAssignedTo() != null ? issue
						.getAssignedTo().getName() : "");
		((CustomTextView) findViewById(R.id.text_assignee))
				.setOnClickListener(issueClickListener);

		((CustomTextView) findViewById(R.id.text_target_version))
				.setText(issue.getFixedVersion() != null ? issue
						.getFixedVersion().getName() : "");
		((CustomTextView) findViewById(R.id.text_target_version))
				.setOnClickListener(issueClickListener);

		((CustomTextView) findViewById(R.id.text_category))
				.setText(issue.getCategory() != null ? issue
						.getCategory().getName() : "");
		((CustomTextView) findViewById(R.id.text_category))
				.setOnClickListener(issueClickListener);

		SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
		// Issue parses the dates in UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		((CustomTextView) findViewById(R.id.text_start_date))
				.setText(issue.getStartDate() != null ? format.format(issue
						.getStartDate()) : "");
		if(issue.getChildren().size() > 0) {
			((CustomTextView) findViewById(R.id.text_start_date)).setClickable(false);
		}else {
			((CustomTextView) findViewById(R.id.text_start_date))
					.setOnClickListener(issueClickListener);
		}

		((CustomTextView) findViewById(R.id.text_due_date))
				.setText(issue.getDueDate() != null ? format.format(issue
						.getDueDate()) : "");
		if(issue.getChildren().size() > 0) {
			((CustomTextView) findViewById(R.id.text_due_date)).setClickable(false);
		}else {
			((CustomTextView) findViewById(R.id.text_due_date))
					.setOnClickListener(issueClickListener);
		}

		((ProgressBar) findViewById(R.id.progress_done_ratio))
				.setProgress(issue.getDoneRatio());
		((ProgressBar) findViewById(R.id.progress_done_ratio))
				.setOnClickListener(issueClickListener);

		// Estimated hours are shown with two decimals, so "1.5" is shown as "1.50". If the value
		// cannot be parsed, the catch also skips setting the click listener for estimated time.
		try {
			((CustomTextView) findViewById(R.id.text_estimated_time))
					.setText(issue.getEstimatedHours() != null ? String.format("%.2f", Float.parseFloat(issue.getEstimatedHours())) : "");
			if(issue.getChildren().size() > 0) {
				((CustomTextView) findViewById(R.id.text_estimated_time)).setClickable(false);
			}else {
				((CustomTextView) findViewById(R.id.text_estimated_time))
						.setOnClickListener(issueClickListener);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Rounds to two decimals through an int: "1.236" becomes 123.6, rounds to 124, and is
		// shown as 1.24; no value gives "0.0".
		float spent_time = Math.round(Float.parseFloat(issue.getSpentHour() != null ? issue.getSpentHour() : "0") * 100f);
		spent_time = spent_time / 100f;

		((CustomTextView) findViewById(R.id.text_spent_time)).setText(String.valueOf(spent_time) + " " + getString(R.string.field_hours));
		((CustomTextView) findViewById(R.id.text_spent_time))
				.setOnClickListener(issueClickListener);



		((CustomTextView) findViewById(R.id.text_detail_done_ratio)).setText(issue.getDoneRatio() + "%");

		// The key built for each custom field, "[custom_field_values][id]", has the same form as
		// the form bean's key, so checkDialog finds that bean. Each click passes the tapped
		// field's own text view.
		if (issue.getCustomFields() != null && issue.getCustomFields().size() > 0) {

			LinearLayout layoutCustomField = (LinearLayout) findViewById(R.id.layouf_custom_field);
			layoutCustomField.removeAllViews();

			for (final CustomField cfield : issue.getCustomFields()) {
				// The field is reassigned on every pass, so after the loop it refers to the last
				// custom field view.
				this.customFieldsView = new CustomFieldsView(this, cfield.getName() + ":", cfield.getValue());
				customFieldsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkDialog("[custom_field_values][" + Integer.toString(cfield.getId()) + "]", cfield.getValue(), ((CustomFieldsView) v).getCustomTextView());
					}
				});
				layoutCustomField.addView(customFieldsView);
			}
		}

		// Description and notes are only made visible here; their listeners are set either way.
		if (site.isHasPermission(projectId, "edit_issues")) {
			((TextileTextView) findViewById(R.id.text_issue_description))
					.setVisibility(View.VISIBLE);
		}
		((TextileTextView) findViewById(R.id.text_issue_description))
				.setOnClickListener(issueClickListener);

		if (site.isHasPermission(projectId, "add_issue_notes")) {
			((CustomTextView) findViewById(R.id.text_add_notes))
					.setVisibility(View.VISIBLE);
		}
		((CustomTextView) findViewById(R.id.text_add_notes))
				.setOnClickListener(issueClickListener);

		// The author task fills the header line with creation and update times and the author's
		// photo.
		if(issue.getAuthor() != null) {
			new UserFetchAsyncTask((ImageView) findViewById(R.id.img_author_photo)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue.getAuthor());
		}


		LayoutInflater inflater = LayoutInflater.from(this);

		// Each child row is added empty and filled later by its own TYPE_CHILD fetch. Inside the
		// loop, the name issue refers to the child, not to the field.
		childListView = (LinearLayout) findViewById(R.id.layout_child_issues);
		if (issue.getChildren() != null && issue.getChildren().size() > 0) {
			childListView.removeAllViews();
			for (Issue issue : issue.getChildren()) {
				View itemView = (View) inflater.inflate(R.layout.view_child_issue_list_item, null);
				// execute runs these fetches on the serial executor, one after another, while the
				// main loads use the thread pool.
				new IssueDetailAsyncTask(TYPE_CHILD, itemView).execute(issue.getRemoteId());
				childListView.addView(itemView);
			}
			((LinearLayout) findViewById(R.id.container_subtask_title)).setVisibility(View.VISIBLE);
		}

		// Relation rows are filled either at once from issues the site already holds, or after
		// fetching the end that is missing.
		relatedListView = (LinearLayout) findViewById(R.id.layout_related_issues);
		if (issue.getRelations() != null && issue.getRelations().size() > 0) {
			relatedListView.removeAllViews();
			for (IssueRelation relation : issue.getRelations()) {
				View itemView = (View) inflater.inflate(R.layout.view_related_issue_list_item, null);
				setRelativeIssue(itemView, relation);
				relatedListView.addView(itemView);
			}
			((LinearLayout) findViewById(R.id.container_related_issue_title)).setVisibility(View.VISIBLE);
		}

		watchersListView = (LinearLayout) findViewById(R.id.layout_watchers);
		if (issue.getWatchers() != null && issue.getWatchers().size() > 0) {
			watchersListView.removeAllViews();
			for (User watcher : issue.getWatchers()) {
				View itemView = (View) inflater.inflate(R.layout.view_watcher_list_item, null);
				((CustomTextView) itemView.findViewById(R.id.txt_watcher)).setText(watcher.getName());
				watchersListView.addView(itemView);
			}
			((LinearLayout) findViewById(R.id.container_watchers)).setVisibility(View.VISIBLE);
		}

		changesetListView = (LinearLayout) findViewById(R.id.layout_changeset);
		if (issue.getChangeSet() != null && issue.getChangeSet().size() > 0) {
			changesetListView.removeAllViews();
			for (ChangeSet changeSet : issue.getChangeSet()) {
				View itemView = (View) inflater.inflate(R.layout.view_changeset_list_item, null);
				((CustomTextView) itemView.findViewById(R.id.txt_revision)).setText(getString(R.string.label_revision)+ " " + changeSet.getRevision());
				((CustomTextView) itemView.findViewById(R.id.txt_comments)).setText(changeSet.getComments());
				// The device language picks the word order around the user name, the relative date
				// and the two label strings, because those labels wrap the name differently per
				// language.
				String language = Locale.getDefault().getLanguage();
				String userName = "";
				// userName already ends with label_added_time_by1, so in the Korean, Japanese and
				// Turkish branch the bold span covers the name and that label.
				if (changeSet.getUserName() != null) {
					userName = changeSet.getUserName() + getString(R.string.label_added_time_by1);
				}
				// For Korean, Japanese and Turkish the name comes first, then the relative date
				// and label_added_time_by5.
				if (language.equals("ko") || language.equals("ja") || language.equals("tr")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(userName
							+ " "
							+ StringUtils.relativeDate(changeSet.getUpdated(), getApplicationContext())
							+ getString(R.string.label_added_time_by5) );
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) itemView.findViewById(R.id.txt_user_create)).setText(issuehistory);
				} else if (language.equals("de")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(getString(R.string.label_added_time_by1)+ " "+userName+" "
							+ StringUtils.relativeDate(changeSet.getUpdated(), getApplicationContext())
							+ getString(R.string.label_added_time_by5));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) itemView.findViewById(R.id.txt_user_create)).setText(issuehistory);
				} else if (language.equals("zh")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(getString(R.string.label_added_time_by1)+ " "+userName+" "
							+ getString(R.string.label_added_time_by5)
							+ " "
							+ StringUtils.relativeDate(changeSet.getUpdated(), getApplicationContext()));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) itemView.findViewById(R.id.txt_user_create)).setText(issuehistory);
				} else {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					// Without a user name, only the label "added" and the relative date are shown,
					// with no bold span.
					if(changeSet.getUserName() != null){
						issuehistory.append(getString(R.string.label_added_time_by5) + userName + " "
								+ StringUtils.relativeDate(changeSet.getUpdated(), getApplicationContext()));
						issuehistory.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.label_added_time_by5).length()+" ".length(), getString(R.string.label_added_time_by5).length() + " ".length() + userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						((CustomTextView) itemView.findViewById(R.id.txt_user_create)).setText(issuehistory);
					}else{
						issuehistory.append(getString(R.string.label_added) + " "
								+ StringUtils.relativeDate(changeSet.getUpdated(), getApplicationContext()));
						((CustomTextView) itemView.findViewById(R.id.txt_user_create)).setText(issuehistory);
					}
				}

				changesetListView.addView(itemView);
			}
			((LinearLayout) findViewById(R.id.container_changeset_title)).setVisibility(View.VISIBLE);
		}

		attachmentsListView = (LinearLayout) findViewById(R.id.layout_attachments);
		if (issue.getAttachments() != null && issue.getAttachments().size() > 0) {
			attachmentsListView.removeAllViews();
			for (final Attachment attachments : issue.getAttachments()) {
				View itemView = (View) inflater.inflate(R.layout.view_attachment_list_item, null);
				// The file name is shortened in the middle to fit 110 pixels as measured by a
				// default TextPaint, so its start and extension stay visible.
				String ellipsize = TextUtils.ellipsize(attachments.getFilename(),
						new TextPaint(), 110, TextUtils.TruncateAt.MIDDLE).toString();
				((CustomTextView) itemView.findViewById(R.id.filename)).setText(ellipsize);

				String[] units = new String[] {"Bytes", "KB", "MB", "GB", "TB"};
				// Picks the unit from the base-1024 magnitude. For example, 1536 bytes gives
				// log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, so it shows "1.5 KB". 500
				// bytes gives 0 and shows "500 Bytes"; an empty file counts as 1 byte here and
				// shows "0 Bytes".
				int digitGroups = (int) (Math.log10(Math.max(attachments.getFilesize(), 1)) / Math.log10(1024));
				String displaySize = new DecimalFormat("#,##0.#").format(attachments.getFilesize() / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

				((CustomTextView) itemView.findViewById(R.id.filesize)).setText("("+displaySize+")");

				((CustomTextView) itemView.findViewById(R.id.author)).setText(attachments.getAuthor().getName());

				// A missing or unformattable creation date leaves the field blank, and the row is
				// still added.
				try {
					((CustomTextView) itemView.findViewById(R.id.created_on)).setText(format.format(attachments.getCreatedOn()));
				} catch (Exception e) {}

				// A tap opens the popup with the content URL, site name and file name;
				// DOWNLOAD_IMAGE is used as the request code.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						urlToDownload = Uri.parse(attachments.getContentUrl());
						{
							// Start detail view
							Intent intent = new Intent(getApplicationContext(), ImagePopUpActivity.class);
							intent.putExtra("url", urlToDownload.toString());
							intent.putExtra("siteName",site.getName());
							intent.putExtra("fileName",attachments.getFilename());
							startActivityForResult(intent, DOWNLOAD_IMAGE);
						}
					}
				});

				attachmentsListView.addView(itemView);
			}
			((LinearLayout) findViewById(R.id.container_attachments)).setVisibility(View.VISIBLE);
		}

		// The journal container is always emptied, so an issue without journals shows none.
		List<Journal> journals = issue.getJournals();
		LinearLayout issueJorunalLayout = (LinearLayout) findViewById(R.id.container_issue_journals);
		issueJorunalLayout.removeAllViews();

		if(journals != null) {
			for(int i=0; i<journals.size(); i++) {
				Journal journal = journals.get(i);
				for(int z=0; z<journal.details.size(); z++){

					// Details whose property mentions "relation" get their description built with
					// the project id. The call is repeated until it yields non-empty text.
					if (journal.details.get(z).getProperty().contains("relation")) {
						do {
							journal.details.get(z).parseDescription(issue.getProject().getRemoteId());
						}while (TextUtils.isEmpty(journal.details.get(z).getDescription()));
					}
				}
			}

			for(int i=0; i<journals.size(); i++) {
				Journal journal = journals.get(i);
				User user = journal.getUser();

				// Rows are added right away in journal order, so the order is kept whatever order
				// the user fetches finish in.
				View currentView = LayoutInflater.from(IssueDetailActivity.this).inflate(R.layout.view_journal_list_item, null);
				new UserFetchAsyncTask(currentView, journal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
				issueJorunalLayout.addView(currentView);
			}
		}
		try {
			// An issue without a project cannot be shown, so the screen closes.
			if (issue.getProject() == null) {
				Toast.makeText(getApplicationContext(),
						R.string.label_no_data, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				//load edit form.

				((TextileTextView) findViewById(R.id.text_issue_description)).setInfoData(site, issue.getProject().getRemoteId());
				((TextileTextView) findViewById(R.id.text_issue_description)).setMarkDownText(issue.getDescription(), issue.getAttachments());
				((TextileTextView) findViewById(R.id.text_issue_description)).setOnClickListener(issueClickListener);
				// The progress is hidden before the edit form is requested, but DownloadEditForm
				// disables the editable fields until the form arrives.
				setProgressBarIndeterminateVisibility(false);
				// The form page of the issue is fetched. Its fields become settingBeans, and only
				// a non-empty result enables editing again.
				new DownloadEditForm().execute(site.getSiteUrl() + "/issues/" + issueId + "/edit", Integer.toString(issueId));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The row starts with the relation type text, and the other end of the relation is appended
	 * once both ends are known to the site. If an end is missing, it is fetched, and the
	 * TYPE_RELATION result calls this method again with the same row and relation. The issueId end
	 * is fetched first.
	 */
	private void setRelativeIssue(View view, IssueRelation relation) {
		((CustomTextView) view.findViewById(R.id.text_relation)).setText(relation.relationTypeText(issue, getApplicationContext()));
		final Issue notRelativedIssue = site.findIssue(relation.getIssueId());
		final Issue relativedIssue = site.findIssue(relation.getIssueToId());

		if(notRelativedIssue == null) {
			new IssueDetailAsyncTask(TYPE_RELATION, view, relation).execute(relation.getIssueId());
		} else if (relativedIssue == null) {
			new IssueDetailAsyncTask(TYPE_RELATION, view, relation).execute(relation.getIssueToId());
		} else {
			// The end shown is the one that is not the current issue, as "  Project [Status]
			// Tracker #12 Subject". A tap opens that issue with the current projectId.
			if (issue.getRemoteId() == relation.getIssueId()) {
				String displayStr = "  " + relativedIssue.getProject().getName();
				displayStr += " ["+relativedIssue.getStatus().getName()+"] ";
				displayStr += relativedIssue.getTracker().getName();
				displayStr += " #"+relativedIssue.getRemoteId()+ " " + relativedIssue.getSubject();

				((CustomTextView) view.findViewById(R.id.text_relation)).append(displayStr);

				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(IssueDetailActivity.this.getBaseContext(), IssueDetailActivity.class);
						intent.putExtra("siteName", IssueDetailActivity.this.site.getName());
						intent.putExtra("issue_id", relativedIssue.getRemoteId());
						intent.putExtra("projectId", IssueDetailActivity.this.projectId);
						startActivity(intent);
					}
				});
			} else {
				String displayStr = "  " + notRelativedIssue.getProject().getName();
				displayStr += " ["+notRelativedIssue.getStatus().getName()+"] ";
				displayStr += notRelativedIssue.getTracker().getName();
				displayStr += " #"+notRelativedIssue.getRemoteId()+ " " + notRelativedIssue.getSubject();
				((CustomTextView) view.findViewById(R.id.text_relation)).append(displayStr);

				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(IssueDetailActivity.this.getBaseContext(), IssueDetailActivity.class);
						intent.putExtra("siteName", IssueDetailActivity.this.site.getName());
						intent.putExtra("issue_id", notRelativedIssue.getRemoteId());
						intent.putExtra("projectId", IssueDetailActivity.this.projectId);
						startActivity(intent);
					}
				});
			}
		}
	}
	/**
	 * Opens the editor that fits the bean with this key. Type 0 is a six-line text field preset
	 * with Value, 1 is a single-choice list, and 2 is a date picker. Without edit_issues
	 * permission, without a bean for the key, or with any other type, nothing happens. Value is
	 * used only for text.
	 */
	private void checkDialog(String key, String Value, View v){
		if (!site.isHasPermission(projectId, "edit_issues")) {
			return;
		}
		for(final SettingBean bean : settingBeans) {
			if (key.equals(bean.getKey())) {
				switch(bean.getType()) {
					case 0 : {
						EditText edittext = new EditText(this);
						edittext.setMinLines(6);
						edittext.setMaxLines(6);
						edittext.setText(Value);
						showEditDialog(bean, edittext, v, bean.getTitle().toString());
						break;
					}
					case 1 : {
						showListChoiceDialog(bean, v, bean.getTitle().toString());
						break;
					}
					case 2 : {
						showDatePickerDialog(bean, v);
						break;
					}
				}
				return;
			}
		}
	}

	/**
	 * The bean keyed "status_id" is used, and value becomes the dialog title. The view's tag holds
	 * the chosen index: it is preset to the option whose name equals the shown text, and it
	 * changes with each click in the list.
	 */
	private void checkDialogForStatus(String key, String value, final View v) {
		if (!site.isHasPermission(projectId, "edit_issues")) {
			return;
		}
		for(final SettingBean bean : settingBeans) {
			if ("status_id".equals(bean.getKey())) {
				final String[] listString = getListString(bean);
				int selectPos = 0;
				for (int i = 0; i < listString.length; i++) {
					try {
						if (listString[i].equals(
								((CustomTextView) v).getText().toString()
						)) {
							selectPos = i;
							((CustomTextView) v).setTag(selectPos);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				Dialog listChoiceDialog = new AlertDialog.Builder(this)
						.setTitle(value)
						.setSingleChoiceItems(listString, selectPos,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										((CustomTextView) v).setTag(which);
									}
								})
						.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Without a tag (no option matched and none was clicked),
										// OK only closes the dialog.
										if (v.getTag() != null) {
											((CustomTextView) v).setText(listString[(Integer) v.getTag()]);
											bean.setContent(bean.getOptions().get(((Integer) v.getTag())).getValue());
											EditDetail();
										}
										dialog.dismiss();
									}
								})
						.setNeutralButton(getString(R.string.permission_add_issue_notes),
								new DialogInterface.OnClickListener() {
									// Asks for a note first. A non-empty note applies the chosen
									// status and sends it together with the note in one update; an
									// empty note sends nothing.
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AlertDialog.Builder noteBuilder = new AlertDialog.Builder(IssueDetailActivity.this);
										noteBuilder.setTitle(getString(R.string.permission_add_issue_notes));
										final IssueNoteCreateView view = new IssueNoteCreateView(IssueDetailActivity.this,
												issue.getAttachments(),
												site.getSiteKey());
										noteBuilder.setView(view);
										noteBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if(!TextUtils.isEmpty(view.getEditText().getText().toString())) {
													try {
														((CustomTextView) v).setText(listString[(Integer) v.getTag()]);
														bean.setContent(bean.getOptions().get(((Integer) v.getTag())).getValue());
														EditDetail(view.getEditText().getText().toString());
													}catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										});
										Dialog noteDialog = noteBuilder.create();
										noteDialog.setCanceledOnTouchOutside(false);
										noteDialog.show();

									}
								})
						.setNegativeButton(getString(android.R.string.cancel), null)
						.create();
				listChoiceDialog.show();
			}
		}
	}

	/**
	 * A non-empty note is sent alone as {"issue":{"notes":text}} through UpdateAsyncTask; an empty
	 * note closes the dialog without a request.
	 */
	private void showNoteAddDialog(final String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		final IssueNoteCreateView view = new IssueNoteCreateView(IssueDetailActivity.this,
				issue.getAttachments(),
				site.getSiteKey());
		builder.setView(view);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!TextUtils.isEmpty(view.getEditText().getText().toString())) {
					try {
						SplunkMintManager.getInstance(IssueDetailActivity.this).sendEvent("add_issue_note");
						JSONObject json = new JSONObject();
						json.put("notes", view.getEditText().getText().toString());
						JSONObject rJson = new JSONObject();
						rJson.put("issue", json);
						// Redmineに投げる
						new UpdateAsyncTask(rJson.toString()).execute(issue.getRemoteId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});


		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Builds the add-relation dialog. The search button resolves the typed number to an issue, the
	 * spinner sets relationType, and Add sends the relation.
	 */
	private void showAddRelatedIssueDialog() {

		dialogView = (View) LayoutInflater.from(this).inflate(R.layout.dialog_add_related_issue, null);
		final LinearLayout layoutRelationDelay = (LinearLayout) dialogView.findViewById(R.id.layout_relation_delay);
		final EditText relatedIssueNumber = (EditText) dialogView.findViewById(R.id.edit_relation_issue);
		final TextView relationTitle = (TextView)dialogView.findViewById(R.id.text_relation_issue_title);
		final EditText relationHourDelay = (EditText) dialogView.findViewById(R.id.edit_relation_delay);
		Button searchIssueButton = (Button) dialogView.findViewById(R.id.button_relation_issue);
		Spinner relationTypeSpinner = (Spinner) dialogView.findViewById(R.id.spinner_relation_type);
		// Both fields accept digits only, so parseInt only fails on values too large for an int,
		// which the catch reports.
		relatedIssueNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		relationHourDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
		searchIssueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(relatedIssueNumber.getText().toString())) {
					try {
						// Relating an issue to itself is refused with a toast.
						if ((Integer.parseInt(relatedIssueNumber.getText().toString())) == IssueDetailActivity.this.issueId) {
							relationTitle.setVisibility(View.GONE);
							Toast.makeText(IssueDetailActivity.this,getString(R.string.msg_issue_search_error), Toast.LENGTH_SHORT).show();
						} else {
							relatedIssue = site.findIssue(Integer.parseInt(relatedIssueNumber.getText().toString()));
							// An issue held by the site that is already related is looked up again
							// over the network; IssueSearchAsyncTask then rejects it with a toast
							// and clears the title.
							if (relatedIssue != null && !checkRelatedIssueSame(relatedIssue.getRemoteId())) {
								relationTitle.setText("#" + relatedIssue.getRemoteId() + " " + relatedIssue.getSubject());
							} else {
								new IssueSearchAsyncTask(relationTitle).execute(Integer.parseInt(relatedIssueNumber.getText().toString()));
							}
							relationTitle.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						Toast.makeText(IssueDetailActivity.this,getString(R.string.msg_issue_search_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		//Relation Type Spinner
		ArrayList<String> nameList = new ArrayList<String>();
		nameList.add(getString(R.string.label_relates_to));
		nameList.add(getString(R.string.label_duplicates));
		nameList.add(getString(R.string.label_duplicated_by));
		nameList.add(getString(R.string.label_blocks));
		nameList.add(getString(R.string.label_blocked_by));
		nameList.add(getString(R.string.label_follows));
		nameList.add(getString(R.string.label_precedes));
		nameList.add(getString(R.string.label_copied_to));
		nameList.add(getString(R.string.label_copied_from));

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.list_item_query, nameList);
		relationTypeSpinner.setAdapter(spinnerAdapter);
		relationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,android.view.View view, int position, long id) {
				// Position i maps to the type string sent to the server: 0 "relates" up to 8
				// "copied_from", in the order of nameList. Only "follows" and "precedes" show the
				// delay field. The first selection, position 0, arrives by this callback when the
				// spinner is laid out.
				if (position == 0) {
					relationType = "relates";
					layoutRelationDelay.setVisibility(View.GONE);
				}
				if (position == 1) {
					relationType = "duplicates";
					layoutRelationDelay.setVisibility(View.GONE);
				}
				if (position == 2) {
					relationType = "duplicated";
					layoutRelationDelay.setVisibility(View.GONE);
				}
				if (position == 3) {
					relationType = "blocks";
					layoutRelationDelay.setVisibility(View.GONE);
				}
				if (position == 4) {
					relationType = "blocked";
					layoutRelationDelay.setVisibility(View.GONE);
				}
				if (position == 5) {
					relationType = "follows";
					layoutRelationDelay.setVisibility(View.VISIBLE);
				}
				if (position == 6) {
					relationType = "precedes";
					layoutRelationDelay.setVisibility(View.VISIBLE);
				}
				if (position == 7) {
					relationType = "copied_to";
					layoutRelationDelay.setVisibility(View.GONE);
				}
				if (position == 8) {
					relationType = "copied_from";
					layoutRelationDelay.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.button_add));
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(getString(R.string.button_add), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The shown title stands for a successful search, so Add needs both the title and
				// the typed number.
				if (!TextUtils.isEmpty(relationTitle.getText().toString()) && !TextUtils.isEmpty(relatedIssueNumber.getText().toString())) {
					// An empty delay is sent as 0.
					if (!TextUtils.isEmpty(relationHourDelay.getText().toString())) {
						relationDelay = Integer.parseInt(relationHourDelay.getText().toString());
					} else {
						relationDelay = 0;
					}
					new SetRelatedIssue(relatedIssue.getRemoteId(), relationType, relationDelay).execute();
				} else {
					Toast.makeText(IssueDetailActivity.this, getString(R.string.field_issue_to) + getString(R.string.activerecord_errors_messages_blank), Toast.LENGTH_SHORT).show();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * True when the id is at either end of any existing relation of the issue; false when there
	 * are no relations.
	 */
	private boolean checkRelatedIssueSame(int relatedIssueId) {
		boolean isSame = false;
		for(int i=0; i<issue.getRelations().size(); i++) {
			if (relatedIssueId == issue.getRelations().get(i).getIssueToId() ||
					relatedIssueId == issue.getRelations().get(i).getIssueId()) {
				isSame = true; break;
			}
		}
		return isSame;
	}

	/**
	 * The badge color is looked up by status id, so each status keeps its own color.
	 */
	private void setBackground(View view, int id) {
		view.setBackgroundColor(ColorUtil.getColor(getBaseContext(), "badge_color", id));
	}

	/**
	 * Index i of the returned names matches option i of the bean, so a list position selects the
	 * option's value directly.
	 */
	private String[] getListString(SettingBean bean) {
		String[] listString = new String[bean.getOptions().size()];
		for (int i=0; i<bean.getOptions().size(); i++) {
			listString[i] = bean.getOptions().get(i).getName();
		}
		return listString;
	}

	public void showListChoiceDialog(final SettingBean bean, final View view, final String title) {
		String[] listString = getListString(bean);
		int selectPos = 0;

		// Done ratio options are named like "30 %", so the bar's progress 30 is turned into that
		// text to find the current position. For done ratio the tag is not preset, so OK without a
		// click changes nothing.
		if (bean.getKey().equals("done_ratio")) {
			for (int i=0; i<listString.length; i++) {
				if (listString[i].equals(Integer.toString(((ProgressBar) view).getProgress()) + " %")) {
					selectPos = i;
				}
			}
		} else {
			// Other lists match the shown text to an option name, and that index is stored as the
			// view's tag.
			for (int i=0; i < listString.length; i++) {
				try {
					if (listString[i].equals(
							((CustomTextView) view).getText().toString()
					)) {
						selectPos = i;
						((CustomTextView) view).setTag(selectPos);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


		final String[] list = listString;
		Dialog listChoiceDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setSingleChoiceItems(listString, selectPos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (bean.getKey().equals("done_ratio")) {
							((ProgressBar) view).setTag(which);
						} else {
							((CustomTextView) view).setTag(which);
						}
					}
				})
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					// OK shows the chosen name, or for done ratio the number with " %" stripped as
					// progress. It stores the option's value, not its name, as the bean's content,
					// and then sends the form.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (view.getTag() != null) {
							if (bean.getKey().equals("done_ratio")) {
								((ProgressBar) view).setProgress(Integer.parseInt(list[(Integer) view.getTag()].replace(" %", "")));
							} else {
								((CustomTextView) view).setText(list[(Integer) view.getTag()]);
							}
							bean.setContent(bean.getOptions().get(((Integer)view.getTag())).getValue());
							EditDetail();
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.create();
		listChoiceDialog.show();
	}

	private void showEditDialog(final SettingBean bean, final EditText editText, final View view, final String title) {
		// Estimated hours accept digits with a decimal point, up to 6 characters, such as
		// "123.45".
		if (bean.getKey().equals("estimated_hours")) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(6);
			editText.setFilters(FilterArray);
		}

		// The cursor is put after the preset text.
		editText.setSelection(editText.getText().length());
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(editText)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Custom field and description views are not updated here; the reload
						// after the update redraws them.
						if (!bean.getKey().contains("custom_field") && !bean.getKey().contains("description")) {
							((CustomTextView) view).setText(editText.getText().toString());
						}
						bean.setContent(editText.getText().toString());
						EditDetail();
						dialog.dismiss();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The calendar follows each change in the picker. OK formats the date as shown, stores it as
	 * the bean's content and sends the form. The dialog cannot be canceled.
	 */
	private void showDatePickerDialog(final SettingBean bean, final View textView) {
		final Calendar calendar = Calendar.getInstance();
		DialogFragment dialogFragment = DatePickerDialogFragment.newInstance(
				bean, settingBeans,
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
						((CustomTextView) textView).setText(format.format(calendar.getTime()));
						bean.setContent(format.format(calendar.getTime()));
						EditDetail();
					}
				});
		// The picker opens on the date shown, so OK without a change keeps that date.
		Bundle date = dialogFragment.getArguments();
		// The fragment's arguments carry the year, month and day that the picker opens on.
		calendar.set(date.getInt("year"), date.getInt("month"), date.getInt("day"));
		dialogFragment.setCancelable(false);
		dialogFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Sends the form without a note.
	 */
	private void EditDetail() {
		EditDetail(null);
	}

	/**
	 * Builds {"issue":{...}} from every bean and sends it as one update to issueId. project_id is
	 * always included, and custom fields go into a "custom_fields" array of {id, value}. An empty
	 * required bean stops the request, shows a toast and reloads the issue.
	 */
	private void EditDetail(String noteString) {
		JSONObject sendJson = new JSONObject();
		JSONObject sendBodyJson = new JSONObject();
		JSONArray cutomFieldArray = new JSONArray();
		try {
			// Beans with these keys are sent as strings as they are.
			String[] stringTypeKey = {"description", "subject", "due_date", "start_date", "notes"};

			sendBodyJson.put("project_id", projectId);

			for (SettingBean bean : settingBeans) {
				if (bean.isRequired()) {
					if (TextUtils.isEmpty(bean.getContent())) {
						// Show error when the required field is empty.
						Toast.makeText(this, "* " + getString(R.string.activerecord_errors_messages_blank), Toast.LENGTH_SHORT).show();
						// The screen and the form go back to what the server holds.
						new IssueDetailAsyncTask(TYPE_DETAIL, null).execute(issueId);
						return;
					}
				}
				boolean isString = false;
				// The custom field test runs while comparing with the first string key, so a
				// custom field bean is handled and leaves the loop on the first pass.
				for (String string : stringTypeKey) {
					if (string.equals(bean.getKey())) {
						sendBodyJson.put(bean.getKey(), bean.getContent());
						isString = true;
						break;
					} else {
						try {
							if (bean.getKey().contains("custom_field")) {
								JSONObject jsonObject = new JSONObject();
								// "[custom_field_values][7]" first loses "[custom_field_values][",
								// which leaves "7]", and then the "]" is removed, giving the id 7.
								jsonObject.put("id", Integer.parseInt(
										bean.getKey().replaceAll("\\[.+\\]\\[", "").replaceAll("\\]", "")
								));
								jsonObject.put("value", bean.getContent());
								cutomFieldArray.put(jsonObject);
								isString = true;
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Other keys are sent as follows. Non-empty estimated hours stay a string, empty
				// content becomes "", and anything else is parsed to an int, so "3" is sent as 3.
				// Content that is not a number throws, and that key is left out of the request.
				if (!isString) {
					try {
						if (bean.getKey().equals("estimated_hours") && !TextUtils.isEmpty(bean.getContent())) {
							sendBodyJson.put(bean.getKey(), bean.getContent());
						} else if (TextUtils.isEmpty(bean.getContent())) {
							sendBodyJson.put(bean.getKey(), "");
						} else {
							sendBodyJson.put(bean.getKey(), Integer.parseInt(bean.getContent()));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (cutomFieldArray.length() > 0) {
				sendBodyJson.put("custom_fields", cutomFieldArray);
			}
			// A note given here replaces any "notes" value taken from the beans, because put
			// overwrites the key.
			if(!TextUtils.isEmpty(noteString)) {
				sendBodyJson.put("notes", noteString);
			}

			sendJson.put("issue", sendBodyJson);

			new IssueUpdateAsyncTask(sendJson.toString()).execute(issueId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the tapped view to its form key and current display value for checkDialog. Description,
	 * notes and spent time instead open their own editor, note dialog or time entry screen.
	 */
	private View.OnClickListener issueClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			int textId = v.getId();
			final SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
			if (textId == R.id.text_issue_title) {
				checkDialog("subject", issue.getSubject(), v);
			} else if (textId == R.id.text_issue_status) {
				checkDialogForStatus("status_id", issue.getStatus().getName(),v);
			} else if (textId == R.id.text_priority) {
				checkDialog("priority_id", issue.getPriority().getName(), v);
			} else if (textId == R.id.text_assignee) {
				checkDialog("assigned_to_id", issue.getAssignedTo() != null ? issue.getAssignedTo().getName() : "", v);
			} else if (textId == R.id.text_target_version) {
				checkDialog("fixed_version_id", issue.getFixedVersion() != null ? issue.getFixedVersion().getName() : "", v);
			} else if (textId == R.id.text_category) {
				checkDialog("category_id", issue.getCategory() != null ? issue.getCategory().getName() : "", v);
			} else if (textId == R.id.text_start_date) {
				checkDialog("start_date", issue.getStartDate() != null ? format.format(issue.getStartDate()) : "", v);
			} else if (textId == R.id.text_due_date) {
				checkDialog("due_date", issue.getDueDate() != null ? format.format(issue.getDueDate()) : "", v);
			} else if (textId == R.id.progress_done_ratio) {
				checkDialog("done_ratio", Integer.toString(issue.getDoneRatio()), v);
			} else if (textId == R.id.text_estimated_time) {
				checkDialog("estimated_hours", issue.getEstimatedHours(), v);
			} else if (textId == R.id.text_issue_description) {
				Intent intent = new Intent(IssueDetailActivity.this, EditIssueDescriptionActivity.class);
				intent.putExtra("description", issue.getDescription());
				intent.putExtra("siteName", site.getName());
				intent.putExtra("issueId", issueId);

				startActivityForResult(intent, DESCRIPTION_EDIT);
			} else if (textId == R.id.text_add_notes) {
				showNoteAddDialog(getString(R.string.permission_add_issue_notes));
			} else if (textId == R.id.text_spent_time) {
				Intent intent = new Intent(IssueDetailActivity.this, TimeCountActivity.class);
				intent.putExtra("siteName", site.getName());
				intent.putExtra("issueId", issueId);
				startActivityForResult(intent, CREATE_TIME_ENTRY);
			}
		}
	};


	/**
	 * One fetch of an issue by id; type decides what onPostExecute does with it. view is the row
	 * to fill for CHILD and RELATION, and relation is kept so that RELATION can redraw its row.
	 */
	private class IssueDetailAsyncTask extends AsyncTask<Integer, Integer, Issue>
	{
		View view;
		int type = TYPE_DETAIL;
		IssueRelation relation;
		public IssueDetailAsyncTask(int type){
			this.type = type;
		}

		public IssueDetailAsyncTask(int type, View view)
		{
			this.type = type;
			this.view = view;
		}

		public IssueDetailAsyncTask(int type, View view, IssueRelation relation)
		{
			this.type = type;
			this.view = view;
			this.relation = relation;
		}

		@Override
		protected Issue doInBackground(Integer... params)
		{
			Issue issue = null;
			// For TYPE_DETAIL the field is replaced before onPostExecute, because
			// displayIssueDetail reads the field, not the result.
			if (type == TYPE_DETAIL) {
				issue = site.issueDetail(params[0]);
				IssueDetailActivity.this.issue = issue;
			}
			else {
				issue = site.issueDetail(params[0]);
			}
			return issue;
		}

		@Override
		protected void onPostExecute(final Issue result) {
			if (type == TYPE_DETAIL) {
				if (result != null) {
					setProgressBarIndeterminateVisibility(false);
					// After the redraw, the edit item is shown when the project grants
					// edit_issues; the catch covers a menu not built yet.
					displayIssueDetail();
					try {
						if (site.isHasPermission(projectId, "edit_issues")) {
							editItem.setVisible(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A failed load closes the screen.
					Toast.makeText(IssueDetailActivity.this,
							getString(R.string.msg_wrong_value),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else if (type == TYPE_CHILD) {
				// The child row gets its number, subject, tracker, status and assignee where
				// present. The row's bar is raised by the child's done ratio, and a tap opens the
				// child with this screen's projectId.
				if (result != null) {
					((CustomTextView) view.findViewById(R.id.text_issue_id)).setText("#"+result.getRemoteId());
					((CustomTextView) view.findViewById(R.id.text_issue_subject)).setText(result.getSubject());
					if (result.getTracker() != null) {
						((CustomTextView) view.findViewById(R.id.text_tracker)).setText(result.getTracker().getName());
					}
					if (result.getStatus() != null) {
						((CustomTextView) view.findViewById(R.id.text_status)).setText(result.getStatus().getName());
					}
					((ProgressBar) view.findViewById(R.id.progress_done_ratio)).incrementProgressBy(result.getDoneRatio());
					if (result.getAssignedTo() != null) {
						((CustomTextView) view.findViewById(R.id.text_issue_assignee)).setText(result.getAssignedTo().getName());
					}

					view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(IssueDetailActivity.this.getBaseContext(), IssueDetailActivity.class);
							intent.putExtra("siteName", site.getName());
							intent.putExtra("issue_id", result.getRemoteId());
							intent.putExtra("projectId", IssueDetailActivity.this.projectId);
							startActivity(intent);
						}
					});
				}
			}else if(type == TYPE_PROJECT) {
				// Without an issue the project cannot be learned, so the screen closes.
				if (result == null) {
					Toast.makeText(IssueDetailActivity.this, getString(R.string.error_issue_not_found_in_project), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// The fetched issue is kept. Passing EMPTY_VALUE as the issue id makes
					// ProjectDataFetchAsyncTask draw this issue instead of fetching it again.
					issue = result;
					projectId = result.getProjectId();
					setProjectId(projectId);
					new ProjectDataFetchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId, EMPTY_VALUE);
				}
			} else if (type == TYPE_RELATION) {
				// The fetched result is not used directly. setRelativeIssue looks both ends up in
				// the site again; an end that could not be fetched leaves the row as it is.
				if (result != null) {
					setRelativeIssue(view, relation);
				}
			} else if (type == TYPE_PARENT) {
				if (result != null) {
					((LinearLayout) findViewById(R.id.container_parent_issue)).setVisibility(View.VISIBLE);
					// A closed parent is shown struck through.
					if (result.isClosed()) {
						((CustomTextView) findViewById(R.id.text_parent_issue_number)).setPaintFlags(((CustomTextView) findViewById(R.id.text_parent_issue_number)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					((CustomTextView) findViewById(R.id.text_parent_issue_number)).setText(result.getTracker().getName() + " #" + result.getRemoteId());
					((CustomTextView) findViewById(R.id.text_parent_issue_title)).setText(": " + result.getSubject());
					((LinearLayout) findViewById(R.id.container_parent_issue)).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The parent opens without a projectId extra, so that screen learns
							// the project from the issue.
							Intent intent = new Intent(IssueDetailActivity.this, IssueDetailActivity.class);
							intent.putExtra("siteName", site.getName());
							intent.putExtra("issue_id", result.getRemoteId());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
				}
			}
		}
	}

	/**
	 * Loads the project's lookup data before the issue is drawn. Arguments are the project id and
	 * either an issue id to fetch or EMPTY_VALUE to draw the issue already held. The arguments are
	 * returned unchanged so that onPostExecute can tell the two cases apart.
	 */
	private class ProjectDataFetchAsyncTask extends AsyncTask<Integer, Integer, Integer[]>
	{
		@Override
		protected Integer[] doInBackground(Integer... params)
		{
			int projectId = params[0];
			// Statuses, versions, categories, trackers and priorities are read from disk first,
			// and fetched from the server only when that gives an empty list.
			site.fetchStatusInDisk();
			if (site.status.size() == 0) {
				site.fetchStatus();
			}
			site.fetchVersionsInDisk(projectId);
			if (site.versions.size() == 0) {
				site.fetchVersions(projectId);
			}
			// Memberships and permissions are fetched on every load, without a disk step.
			site.fetchMemberships(projectId);
			site.fetchCategoriesInDisk(projectId);
			if (site.categories.size() == 0) {
				site.fetchCategories(projectId);
			}
			site.fetchTrackerInProjectInDisk();
			if (site.trackers.size() == 0) {
				site.fetchTracker();
			}
			site.fetchPriorityInDisk();
			if (site.priorities.size() == 0) {
				site.fetchPriority();
			}
			site.fetchPermission(projectId);
			// The TYPE_PROJECT step parsed the issue before this data was loaded, so its journal
			// lines name the statuses, versions and the like only now.
			if (params[1] == EMPTY_VALUE) {
				for (Journal journal : issue.getJournals()) {
					for (JournalDetail detail : journal.details) {
						try {
							detail.parseDescription(projectId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return params;
		}

		@Override
		protected void onPostExecute(Integer[] params) {
			// With EMPTY_VALUE the issue is already in the field and is drawn now; otherwise it is
			// fetched as TYPE_DETAIL, which draws it.
			if (params[1] == EMPTY_VALUE) {
				displayIssueDetail();
				try {
					if (site.isHasPermission(projectId, "edit_issues")) {
						editItem.setVisible(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//fetch issue detail
				new IssueDetailAsyncTask(TYPE_DETAIL, null).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, params[1]);
				return;
			}
		}
	}

	/**
	 * Looks up a related issue by number over the network for the add-relation dialog.
	 */
	private class IssueSearchAsyncTask extends AsyncTask<Integer, Integer, Issue>
	{
		View textView;
		public IssueSearchAsyncTask(TextView textView){
			this.textView = textView;
		}

		@Override
		protected Issue doInBackground(Integer... params)
		{
			IssueDetailActivity.this.relatedIssue = site.issueDetail(params[0]);
			return relatedIssue;
		}

		@Override
		protected void onPostExecute(Issue result) {
			relatedIssue = result;
			// The title is kept only for an existing issue that is not already related. Otherwise
			// relatedIssue is reset and the title emptied, so the dialog's Add button shows the
			// blank-field message.
			if(relatedIssue!= null && !checkRelatedIssueSame(relatedIssue.getRemoteId())) {
				((TextView) textView).setText("#" + relatedIssue.getRemoteId() + " " + relatedIssue.getSubject());
			} else {
				relatedIssue = null;
				((TextView) textView).setText("");
				Toast.makeText(IssueDetailActivity.this, R.string.notice_file_not_found,
						Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * Sends one relation from this issue to issueToId with its type and delay, then reports and
	 * reloads like an issue update.
	 */
	private class SetRelatedIssue extends AsyncTask<String, String, NetworkResult> {
		int issueToId;
		String relationType;
		int Delay;

		public SetRelatedIssue(int issueToId, String relationType, int Delay) {
			this.issueToId = issueToId;
			this.relationType = relationType;
			this.Delay = Delay;
		}

		@Override
		protected NetworkResult doInBackground(String... params) {
			return site.addRelatedIssue(issueId, issueToId, relationType, Delay);
		}

		@Override
		protected void onPostExecute(NetworkResult networkResult) {
			try{
				Message msg = new Message();
				// An empty response counts as success. An "errors" array is joined with new lines
				// into one toast; anything else is success, and then the issue id is returned to
				// the caller and the issue is reloaded.
				if(!TextUtils.isEmpty(networkResult.response)) {
					JSONObject result = new JSONObject(networkResult.response);
					if(result.has("errors")) {
						JSONArray array = new JSONArray(result.get("errors").toString());
						StringBuilder builder = new StringBuilder();
						for(int i=0; i<array.length(); i++) {
							if(i > 0) {
								builder.append("\n");
							}
							builder.append(array.get(i).toString());
						}
						msg.what = EDIT_FAIL;
						msg.obj = builder.toString();
						issueEditMsgHandler.sendMessage(msg);
					} else {
						msg.what = EDIT_SUCCESS;
						issueEditMsgHandler.sendMessage(msg);
						Intent intent = new Intent();
						intent.putExtra("issue_id", issueId);
						setResult(EDIT_ISSUE, intent);
						new IssueDetailAsyncTask(TYPE_DETAIL, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
					}
				} else {
					msg.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(msg);
					Intent intent = new Intent();
					intent.putExtra("issue_id", issueId);
					setResult(EDIT_ISSUE, intent);
					new IssueDetailAsyncTask(TYPE_DETAIL, null).execute(issueId);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a JSON update and shows the outcome. onPreExecute disables the editable fields, and
	 * they are enabled again only after the reload: TYPE_DETAIL redraws, displayIssueDetail starts
	 * DownloadEditForm, and a non-empty form enables them.
	 */
	private class IssueUpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {
		String content;

		public IssueUpdateAsyncTask(String content) {
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			setAllButtonEnable(false);
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected NetworkResult doInBackground(Integer... params)
		{
			return site.updateIssue(params[0], content);
		}

		@Override
		protected void onPostExecute(NetworkResult result)
		{
			try {
				Message msg = new Message();
				// An "errors" array is shown as one toast, one error per line. A failed request
				// without one throws here and is reported below. An empty response counts as
				// success only when the request succeeded.
				if(!result.isSuccess || !TextUtils.isEmpty(result.response)) {
					JSONObject responseJson = new JSONObject(result.response);
					if(responseJson.has("errors") || !result.isSuccess) {
						JSONArray array = new JSONArray(responseJson.get("errors").toString());
						StringBuilder builder = new StringBuilder();
						for(int i=0; i<array.length(); i++) {
							if(i > 0) {
								builder.append("\n");
							}
							builder.append(array.get(i).toString());
						}
						msg.what = EDIT_FAIL;
						msg.obj = builder.toString();
						issueEditMsgHandler.sendMessage(msg);
						new IssueDetailAsyncTask(TYPE_DETAIL, null).execute(issueId);
					} else {
						msg.what = EDIT_SUCCESS;
						issueEditMsgHandler.sendMessage(msg);
						Intent intent = new Intent();
						intent.putExtra("issue_id", issueId);
						setResult(EDIT_ISSUE, intent);
						new IssueDetailAsyncTask(TYPE_DETAIL, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
					}
				} else {
					msg.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(msg);
					Intent intent = new Intent();
					intent.putExtra("issue_id", issueId);
					setResult(EDIT_ISSUE, intent);
					new IssueDetailAsyncTask(TYPE_DETAIL, null).execute(issueId);
					return;
				}
			}catch(Exception e) {
				e.printStackTrace();
				// A failure without an "errors" array is shown too, and the screen and the form
				// go back to what the server holds.
				Toast.makeText(IssueDetailActivity.this, getString(R.string.msg_wrong_value), Toast.LENGTH_SHORT).show();
				new IssueDetailAsyncTask(TYPE_DETAIL, null).execute(issueId);
			}
			// The branch that returns early skips this; there the reload's TYPE_DETAIL result
			// hides the progress.
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Turns update results into toasts: the success text, or the joined error text carried in
	 * msg.obj.
	 */
	private Handler issueEditMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case EDIT_SUCCESS : {
					Toast.makeText(getApplicationContext(),
							getString(R.string.notice_successful_update),
							Toast.LENGTH_SHORT).show();
					break;
				}
				case EDIT_FAIL : {
					Toast.makeText(getApplicationContext(), (String)msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

	/**
	 * Fetches the issue's edit form from the form URL and issue id given as strings. Editing stays
	 * disabled until it returns fields.
	 */
	private class DownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean>>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setAllButtonEnable(false);
		}
		@Override
		protected ArrayList<SettingBean> doInBackground(String... params) {
			return site.requestIssueEditForm(IssueDetailActivity.this, params[0],
					Integer.parseInt(params[1]));
		}
		@Override
		protected void onPostExecute(final ArrayList<SettingBean> result) {
			// A null or empty form keeps the previous beans, and the fields stay disabled.
			if (result == null || result.isEmpty()) {
				//no data
			} else {
				// The list is refilled in place, so beans captured in open dialogs or a date
				// fragment keep referring to the old entries.
				settingBeans.clear();
				settingBeans.addAll(result);
				setAllButtonEnable(true);
			}
		}
	}

	/**
	 * Enables or disables every tappable field together while an update or form download runs.
	 */
	private void setAllButtonEnable(boolean isEnable) {
		((CustomTextView) findViewById(R.id.text_issue_title)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_issue_status)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_priority)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_assignee)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_target_version)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_category)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_start_date)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_due_date)).setEnabled(isEnable);
		((ProgressBar) findViewById(R.id.progress_done_ratio)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_estimated_time)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_spent_time)).setEnabled(isEnable);
		// Only the last custom field view built is toggled, since the field keeps that one.
		if(customFieldsView != null){
			customFieldsView.setEnabled(isEnable);
		}
		((TextileTextView) findViewById(R.id.text_issue_description)).setEnabled(isEnable);
		((CustomTextView) findViewById(R.id.text_add_notes)).setEnabled(isEnable);
	}

	/**
	 * Sends a note. Whatever the server returns, the issue is reloaded and the "comment added"
	 * toast is shown.
	 */
	private class UpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {
		String content;

		public UpdateAsyncTask(String content) {
			this.content = content;
		}

		@Override
		protected NetworkResult doInBackground(Integer... params)
		{
			return site.updateIssue(params[0], content);
		}

		@Override
		protected void onPostExecute(NetworkResult result)
		{
			new IssueDetailAsyncTask(TYPE_DETAIL, null).execute(issueId);
			Toast.makeText(IssueDetailActivity.this, getString(R.string.label_comment_added), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks a user up by id and name and fills either the issue's header and author photo (view is
	 * an ImageView, journal null) or one journal row (view is the row, journal set).
	 */
	private class UserFetchAsyncTask extends AsyncTask<User, Integer, User>
	{
		private View view;
		private Journal journal;
		public UserFetchAsyncTask(View view) {
			this.view = view;
		}
		public UserFetchAsyncTask(View view, Journal journal) {
			this.view = view;
			this.journal = journal;
		}

		@Override
		protected User doInBackground(User... params)
		{
			return site.findUser(params[0].getRemoteId(), params[0].getName());
		}

		@Override
		protected void onPostExecute(final User user) {
			String language = Locale.getDefault().getLanguage();
			if (journal == null) {
				// For Korean, Japanese and Turkish, the name with label_added_time_by1 comes first
				// and is bold; the relative creation and update dates and their labels follow.
				if (language.equals("ko") || language.equals("ja") || language.equals("tr")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(user.getName()
							+ getString(R.string.label_added_time_by1)
							+ " "+ StringUtils.relativeDate(issue.getCreatedOn(), getApplicationContext())
							+ getString(R.string.label_added_time_by5)
							+ ", "+ StringUtils.relativeDate(issue.getUpdatedOn(), getApplicationContext())
							+ getString(R.string.label_updated_time_by));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length()+getString(R.string.label_added_time_by1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) findViewById(R.id.text_issue_history)).setText(issuehistory);
				}
				else if (language.equals("de")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(getString(R.string.label_added_time_by1) + " "
							+ user.getName()
							+ " " + StringUtils.relativeDate(issue.getCreatedOn(), getApplicationContext())
							+ getString(R.string.label_added_time_by5)
							+ ", " + StringUtils.relativeDate(issue.getUpdatedOn(), getApplicationContext())
							+ getString(R.string.label_updated_time_by));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length()+getString(R.string.label_added_time_by1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) findViewById(R.id.text_issue_history)).setText(issuehistory);
				}
				else if (language.equals("zh")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(user.getName() + getString(R.string.label_added_time_by1) + " "
							+ StringUtils.relativeDate(issue.getCreatedOn(), getApplicationContext())
							+ getString(R.string.label_added_time_by5)
							+ ", " + StringUtils.relativeDate(issue.getUpdatedOn(), getApplicationContext())
							+ getString(R.string.label_updated_time_by));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length()+getString(R.string.label_added_time_by1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) findViewById(R.id.text_issue_history)).setText(issuehistory);
				}
				else if (language.equals("de")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(getString(R.string.label_added_time_by1)
							+ " " + user.getName() + " " + StringUtils.relativeDate(issue.getCreatedOn(), getApplicationContext())
							+ getString(R.string.label_added_time_by5)
							+ ", " + StringUtils.relativeDate(issue.getUpdatedOn(), getApplicationContext())
							+ getString(R.string.label_updated_time_by));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length()+getString(R.string.label_added_time_by1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) findViewById(R.id.text_issue_history)).setText(issuehistory);
				}
				else if (language.equals("zh")) {
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(getString(R.string.label_added_time_by1)
							+ " " + user.getName() + StringUtils.relativeDate(issue.getCreatedOn(), getApplicationContext())
							+ getString(R.string.label_added_time_by5)
							+ ", " + getString(R.string.label_updated_time_by)
							+ StringUtils.relativeDate(issue.getUpdatedOn(), getApplicationContext()));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length()+getString(R.string.label_added_time_by1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) findViewById(R.id.text_issue_history)).setText(issuehistory);
				}
				else {
					// In the default order the name follows label_added_time_by5 and a space, so
					// the bold span runs from that label's length plus one over the name's length:
					// with a 5-character label and the name "Ann", characters 6 to 9.
					SpannableStringBuilder issuehistory = new SpannableStringBuilder();
					issuehistory.append(
							getString(R.string.label_added_time_by5)
							+ " " + user.getName() + " " + StringUtils.relativeDate(issue.getCreatedOn(), getApplicationContext())
							+ ", " + getString(R.string.text_journal_changed_no_detail)
							+ " " + StringUtils.relativeDate(issue.getUpdatedOn(), getApplicationContext()));
					issuehistory.setSpan(new StyleSpan(Typeface.BOLD),getString(R.string.label_added_time_by5).length()+" ".length(), getString(R.string.label_added_time_by5).length() + " ".length() + user.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((CustomTextView) findViewById(R.id.text_issue_history)).setText(issuehistory);
				}
				// The author's gravatar is loaded into the ImageView passed to the constructor.
				ImageDownloader.displayImage(IssueDetailActivity.this,
						user.getGravatarUrl(), (ImageView) view);

			} else {
				// A journal row shows who changed it and when, in the order each language needs,
				// then the journal text rendered with the issue's project and attachments, and the
				// user's photo.
				if (language.equals("ko") || language.equals("ja") || language.equals("tr")) {
					((CustomTextView) view.findViewById(R.id.text_journal_user)).setText(user.getName()+getString(R.string.label_added_time_by1));
					((CustomTextView) view.findViewById(R.id.text_created_on)).setText(StringUtils.relativeDate(journal.getCreatedOn(), IssueDetailActivity.this)+getString(R.string.label_updated_time_by));
				}else if (language.equals("de")) {
					((CustomTextView) view.findViewById(R.id.text_journal_user)).setText(getString(R.string.label_added_time_by1)+user.getName());
					((CustomTextView) view.findViewById(R.id.text_created_on)).setText(StringUtils.relativeDate(journal.getCreatedOn(), IssueDetailActivity.this)+getString(R.string.label_updated_time_by));
				}else {
					((CustomTextView) view.findViewById(R.id.text_journal_user)).setText(
							getString(R.string.label_updated_time_by) + " " + user.getName());
					((CustomTextView) view.findViewById(R.id.text_created_on)).setText(
							StringUtils.relativeDate(journal.getCreatedOn(), IssueDetailActivity.this));
				}
				((TextileTextView) view.findViewById(R.id.text_jornal_description)).setJournalTextMode();
				((TextileTextView) view.findViewById(R.id.text_jornal_description)).setInfoData(site, issue.getProject().getRemoteId());
				((TextileTextView) view.findViewById(R.id.text_jornal_description)).setMarkDownText(journal.getDescription(), issue.getAttachments());
				ImageDownloader.displayImage(IssueDetailActivity.this,
						user.getGravatarUrl(), (ImageView) view.findViewById(R.id.img_user_photo));
			}
		}
	}

	/**
	 * Flips watching for the current user: unwatch while isWatching, watch otherwise.
	 */
	private class SetWatchingIssue extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			if (isWatching) {
				site.disableWatichingIssue(issue.getRemoteId());
			} else {
				site.enableWatichingIssue(issue.getRemoteId());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The flag and menu change once the request has run, without looking at the server's
			// reply; the next load sets the flag again from the watcher list.
			isWatching = !isWatching;
			setWatchingMenuTitle();
		}
	}

	/**
	 * Runs login on the thread pool when the site has no current user, then continues the loading
	 * chain.
	 */
	private class LoginAsyncTask extends AsyncTask<Site, Integer, Integer> {

		@Override
		protected Integer doInBackground(Site... params) {
			return params[0].login();
		}

		@Override
		protected void onPostExecute(Integer isLogin) {
			// The login result is not checked, and loading continues either way; without a project
			// the issue is fetched first to learn it, as in checkLoginAndProject.
			if (projectId == EMPTY_VALUE) {
				new IssueDetailAsyncTask(TYPE_PROJECT, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
			} else {
				new ProjectDataFetchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectId, issueId);
			}

		}
	}
}
