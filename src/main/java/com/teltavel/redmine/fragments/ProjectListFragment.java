/*
 * Lists a site's projects and opens the issue screen for a tapped project the user may access.
 * When the project list reports more available, ProjectFirstLoadAsyncTask loads it, saves the
 * result as notification projects and starts CheckPermissionAsyncTask to drop denied projects. A
 * tap prepares the site for the project and runs FetchPermissionAsyncTask on the thread pool,
 * which then warns about a low API version, shows a not-authorized toast, or starts the issue
 * activity. Both permission tasks use the site's shared permission state and lock on it.
 */
package com.teltavel.redmine.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueActivity;
import com.teltavel.redmine.activities.ProjectListActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Project;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

public class ProjectListFragment extends BaseFragment {
	/**
	 * Returned by FetchPermissionAsyncTask in place of a remote id to mark a denied project.
	 */
	private static final int NOT_PERMISSION = -1;

	private FragmentActivity parentActivity;

	private Site site;
	private BaseList projects;
	private ProgressBar progressBar;
	private ProjectListAdapter adapter;
	private ListView projectListView;

	public static ProjectListFragment getInstance(FragmentActivity activity,
			String siteName) {
		Bundle args = new Bundle();
		args.putString("siteName", siteName);
		ProjectListFragment result = new ProjectListFragment();
		result.setArguments(args);
		result.parentActivity = activity;
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (parentActivity == null) {
			parentActivity = getActivity();
		}

		site = Site.findSite(parentActivity, getArguments().getString("siteName"));

		View result = inflater.inflate(R.layout.fragment_project_list,
				container, false);

		projects = site.allProject();
		progressBar = (ProgressBar) result.findViewById(R.id.progress_bar);
		adapter = new ProjectListAdapter();
		projectListView = (ListView) result.findViewById(R.id.list_project_list);
		projectListView.setAdapter(adapter);
		projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The spinner shown here is hidden in FetchPermissionAsyncTask's onPostExecute,
				// and only while the fragment is still attached.
				Project project = (Project) adapter.getItem(position);
				progressBar.setVisibility(View.VISIBLE);
				prepareProjectData(project);
			}
		});

		// Without more available no load runs, so the permission check and the activity's finish
		// callback are skipped too.
		if (projects.moreAvailable()) {
			new ProjectFirstLoadAsyncTask().execute();
		}

		return result;
	}

	private void prepareProjectData(Project project) {
		site.prepare(project);
		// The thread pool keeps the tap's check from waiting behind the permission loop, which
		// runs on the default serial executor; the lock on site still orders it against the loop's
		// steps.
		new FetchPermissionAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, project);
	}

	/**
	 * Fetches the permission for each loaded project in turn and removes those the user may not
	 * access, on the main thread that the list reads them on.
	 */
	private class CheckPermissionAsyncTask extends
			AsyncTask<Void, Integer, ArrayList<Project>> {
		@Override
		protected ArrayList<Project> doInBackground(Void... params) {
			ArrayList<Project> denied = new ArrayList<Project>();
			for (int i = 0; i < projects.size(); i++) {
				Project project = (Project) projects.get(i);
				// havePermission reflects the latest fetchPermission, so the two calls must stay
				// paired in this order, and no tap's check may run between them.
				synchronized (site) {
					site.fetchPermission(project.getRemoteId());
					if (!site.havePermission()) {
						denied.add(project);
					}
				}
			}
			return denied;
		}

		@Override
		protected void onPostExecute(final ArrayList<Project> denied) {
			Handler handler = new Handler();
			// The removal runs 300 ms later, and any exception is printed, leaving the list as it
			// stood at that point.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						for (Project project : denied) {
							projects.removeProject(project);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 300);
		}
	}

	private class FetchPermissionAsyncTask extends
			AsyncTask<Project, Integer, Integer> {
		@Override
		protected Integer doInBackground(Project... params) {
			Project project = params[0];
			// Held so that no permission-loop step can change the fetched permission between these
			// two calls.
			synchronized (site) {
				site.fetchPermission(project.getRemoteId());
				if (!site.havePermission()) {
					return NOT_PERMISSION;
				}
			}
			return project.getRemoteId();
		}

		@Override
		protected void onPostExecute(Integer projectId) {
			// Nothing is shown once the fragment is detached.
			if (getActivity() != null) {
				progressBar.setVisibility(View.GONE);
				// A low role API version takes precedence, so its dialog appears even when
				// permission was granted.
				if (site.checkRoleVersionLow()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							parentActivity);
					builder.setTitle(R.string.app_name)
							.setMessage(
									getString(R.string.msg_api_version_low))
							.setCancelable(false)
							.setPositiveButton(
									parentActivity
											.getString(android.R.string.ok),
									null);
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					if (projectId == NOT_PERMISSION) {
						Toast.makeText(
								parentActivity,
								parentActivity
										.getString(R.string.notice_not_authorized),
								Toast.LENGTH_SHORT).show();
					} else {
						if (getActivity() != null) {
							Intent intent = new Intent(getActivity(),
									IssueActivity.class);
							// With SINGLE_TOP, an issue activity already on top receives the
							// intent instead of a new copy being started.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("siteName", site.getName());
							intent.putExtra("projectId", projectId);
							startActivity(intent);
						}
					}
				}
			}

		}
	}

	private class ProjectFirstLoadAsyncTask extends
			AsyncTask<Void, Integer, BaseList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected BaseList doInBackground(Void... params) {
			// Runs in the background; the result is what gets saved as notification projects.
			return projects.loadAllProject();
		}

		@Override
		protected void onPostExecute(BaseList result) {
			PreferenceUtil.setNotificationProjects(parentActivity, site, result);
			// Started only after loading, so the check walks the loaded projects. The parent must
			// be a ProjectListActivity, or the cast below throws.
			new CheckPermissionAsyncTask().execute();
			progressBar.setVisibility(View.GONE);
			((ProjectListActivity) parentActivity).loadProjectFinish();

		}
	}

	class ProjectListAdapter extends BaseAdapter {

		ProjectListAdapter() {

		}

		@Override
		public int getCount() {
			// The count follows the list as it stands, so removals appear after
			// notifyDataSetChanged.
			return projects.getSize();
		}

		@Override
		public Object getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView.
			Project project = (Project) projects.get(position);
			View view = LayoutInflater.from(parentActivity).inflate(
					R.layout.view_project_list_item, null);

			((CustomTextView) view.findViewById(R.id.project_title))
					.setText(project.toString());
			final CustomTextView description = (CustomTextView) view
					.findViewById(R.id.project_description);
			description.setText(project.getDescription());

			ImageView showDesBtnImage = ((ImageView) view
					.findViewById(R.id.btn_show_description));
			// Each row's button toggles only its own description and swaps the expand and collapse
			// icons.
			showDesBtnImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (description.getVisibility() == View.GONE) {
						description.setVisibility(View.VISIBLE);
						((ImageView) view).setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_action_collapse));
					} else {
						description.setVisibility(View.GONE);
						((ImageView) view).setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_action_expand));
					}
				}
			});

			return view;
		}
	}

}
