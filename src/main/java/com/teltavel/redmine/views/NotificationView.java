/*
 * Shows a tappable banner for an issue and, on the first tap, loads that issue and its project's
 * data before opening the issue detail screen. The chain runs in order: the tap looks up the site
 * by name, IssueAsyncTask fetches the issue, ProjectDataFetchAsyncTask fills the site's lists for
 * its project, and its completion starts the activity.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.Site;

public class NotificationView extends LinearLayout {

	private Context context;
	/**
	 * One-shot guard: it is set false on the first tap and never reset, so repeated taps do not
	 * start parallel loads.
	 */
	private boolean isClick = true;
	private Site site;
	private String title;
	private int issueId;
	private String siteName;

	public NotificationView(Context context, String title, int issueId, String siteName) {
		super(context);
		this.context = context;
		this.title = title;
		this.issueId = issueId;
		this.siteName = siteName;
		init(context);
	}

	private void init(Context context) {
		this.setOrientation(VERTICAL);
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_notification_in_activity, null);
		CustomTextView title = (CustomTextView) view
				.findViewById(R.id.pop_up_new_activity);
		title.setText(this.title);

		view.bringToFront();

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isClick) {
					isClick = false;
					// Resolved at tap time; both tasks read this field.
					site = Site.findSite(getContext(), siteName);
					new IssueAsyncTask().execute(issueId);
				}
			}
		});

		this.addView(view);
	}

	private class IssueAsyncTask extends AsyncTask<Integer, Integer, Issue> {
		@Override
		protected Issue doInBackground(Integer... params) {
			return site.issueDetail(params[0]);
		}

		@Override
		protected void onPostExecute(Issue issue) {
			// A null issue ends the chain without opening any screen.
			if (issue != null) {
				new ProjectDataFetchAsyncTask().execute(issue.getProject()
						.getRemoteId(), issue.getRemoteId());
			}
		}
	}

	private class ProjectDataFetchAsyncTask extends
			AsyncTask<Integer, Integer, Integer[]> {

		@Override
		protected Integer[] doInBackground(Integer... params) {
			// Each cached list is read from disk first and fetched from the server only when that
			// read leaves it empty. Memberships and permissions are always fetched.
			site.fetchStatusInDisk();

			if (site.status.size() == 0) {
				site.fetchStatus();
			}

			// version data in complete background
			site.fetchVersionsInDisk(params[0]);
			if (site.versions.size() == 0) {
				site.fetchVersions(params[0]);
			}

			// membership data in complete background
			site.fetchMemberships(params[0]);

			// issue categories in complete background
			site.fetchCategoriesInDisk(params[0]);
			if (site.categories.size() == 0) {

				site.fetchCategories(params[0]);
			}
			
			// projects trackers in complete background
			site.fetchTrackerInProjectInDisk();
			if (site.trackers.size() == 0) {

				site.fetchTracker();
			}

			// permittable features in complete background
			site.fetchPermission(params[0]);

			// Returned unchanged so onPostExecute gets the issue id at index 1; index 0 is the
			// project id.
			return params;
		}

		@Override
		protected void onPostExecute(Integer[] params) {
			Intent intent = new Intent(context, IssueDetailActivity.class);
			intent.putExtra("issue_id", params[1]);
			intent.putExtra("siteName", siteName);
			// Required so startActivity works when context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
