/*
 * Lists a project's activity history in pages. The fragment keeps one WorkHistoryList from the
 * site, and every fetch runs WorkHistoryAsyncTask, which calls loadMore in the background and then
 * hands the whole list to the adapter. Fetches start on creation, on scrolling to the last row, or
 * from loadWorkHistories, and each of these goes through getWorkHistories, so only one task runs
 * at a time. The list is disabled while a fetch runs, and a fetch cut off by onPause is restarted
 * in onResume.
 */
package com.teltavel.redmine.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.controllers.WorkHistoryAdapter;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.WorkHistoryList;

public class WorkHistoryFragment extends BaseFragment {

	private WorkHistoryList workHistories;
	private WorkHistoryAsyncTask workHistoryAsyncTask;
	private ListView listView;
	private ProgressBar progressBar;
	private View activityView;
	private FragmentActivity parentActivity;
	private Site site;
	private WorkHistoryAdapter workHistoriesAdapter;
	/**
	 * isFirstLoad lets the first result choose between the empty message and a second fetch;
	 * isNetworkCancel records that onPause cancelled a running task.
	 */
	private boolean isFirstLoad = true;
	private boolean isNetworkCancel = false;

	private int projectId;

	public static WorkHistoryFragment getInstance(FragmentActivity activity, String siteName, int projectId) {
		Bundle bundle = new Bundle();
		bundle.putString("siteName", siteName);
		bundle.putInt("projectId", projectId);
		WorkHistoryFragment fragment = new WorkHistoryFragment();
		fragment.parentActivity = activity;
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (parentActivity == null) {
			parentActivity = getActivity();
		}
		site = Site.findSite(parentActivity, getArguments().getString("siteName"));
		projectId = getArguments().getInt("projectId");
		activityView = inflater.inflate(R.layout.fragment_activity_list, container, false);
		workHistories = site.allWorkHistoryList(parentActivity, projectId);

		this.progressBar = (ProgressBar) activityView.findViewById(R.id.progress_activity);
		this.listView = (ListView) activityView.findViewById(R.id.list_activity_list);
		workHistoriesAdapter = new WorkHistoryAdapter(parentActivity, site);
		this.listView.setAdapter(workHistoriesAdapter);

		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Skipped when every row fits on screen, so a short list does not keep loading
				// from scroll events; otherwise it loads once the last row is visible, e.g. 40
				// rows with first visible 32 and 8 visible gives 8 <= 8.
				if (totalItemCount != visibleItemCount) {
					// 最後の項目が訪問された。
					if (totalItemCount > 0 && ((totalItemCount - firstVisibleItem) <= visibleItemCount)) {
						if (!workHistories.getIsEnd()) {
							listView.setEnabled(false);
							getWorkHistories();
						}
					}
				}
			}
		});

		getWorkHistories();
		return activityView;
	}

	public void loadWorkHistories() {
		listView.setEnabled(false);
		getWorkHistories();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (workHistoryAsyncTask != null) {
			workHistoryAsyncTask.cancel(true);
			workHistoryAsyncTask = null;
			isNetworkCancel = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A visible progress bar means the cancelled fetch had not finished, so only then is it
		// repeated.
		if(isNetworkCancel && (progressBar.getVisibility() == View.VISIBLE)) {
			isNetworkCancel = false;
			getWorkHistories();
		}
	}

	private void getWorkHistories() {
		// onScroll fires many times near the end of the list; a task that is still pending or
		// running blocks a new one, so a page is not requested twice.
		if (workHistoryAsyncTask == null || workHistoryAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			workHistoryAsyncTask = new WorkHistoryAsyncTask();
			workHistoryAsyncTask.execute();
		}
	}

	private class WorkHistoryAsyncTask extends AsyncTask<Void, Integer, WorkHistoryList> {
		@Override
		protected void onPreExecute() {
			progressBar.bringToFront();
			progressBar.setVisibility(View.VISIBLE);
			listView.setEnabled(false);
		}
		@Override
		protected WorkHistoryList doInBackground(Void... params) {
			return workHistories.loadMore();
		}
		@Override
		protected void onPostExecute(WorkHistoryList result) {
			// Skipped once the fragment has no activity; the UI update runs 400 ms later on the
			// main thread.
			if (getActivity() != null) {
				try {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							listView.setEnabled(true);
							if(isFirstLoad) {
							    if(workHistories.size() == 0) {
									final LinearLayout emptyLayout = (LinearLayout) activityView.findViewById(R.id.layout_empty_message);
									emptyLayout.setVisibility(View.VISIBLE);
									emptyLayout.bringToFront();
								} else if(workHistories.size() < 20){
									// A first result of 1 to 19 rows starts one more fetch at once
									// and returns before setItem, so the adapter is filled only
									// after that fetch; e.g. 12 rows lead to a second loadMore,
									// and since isFirstLoad is now false the next result is shown
									// directly.
									workHistoryAsyncTask = new WorkHistoryAsyncTask();
									workHistoryAsyncTask.execute();
									isFirstLoad = false;
									return;
								} else {
									LinearLayout emptyLayout = (LinearLayout) activityView.findViewById(R.id.layout_empty_message);
									emptyLayout.setVisibility(View.GONE);
								}
								isFirstLoad = false;
							}
							listView.setEnabled(true);
							// The whole accumulated list is handed over each time, not only the
							// newest page.
							workHistoriesAdapter.setItem(workHistories);
						}
					}, 400);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
