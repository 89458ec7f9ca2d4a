/*
 * Shows the site's work history across all projects as a paged list. Further pages load when the
 * user scrolls to the bottom or when the news-load broadcast arrives. `getWorkHistories` starts a
 * `WorkHistoryAsyncTask` only when none is running. That task calls `workHistories.loadMore()` on
 * a worker thread and, 400 ms after it finishes, hands the list to `WorkHistoryAdapter`. If the
 * first load returns fewer than 20 entries, it chains a second load straight away. The receiver is
 * registered in `onResume` and removed in `onPause`, and a load cut off at pause is restarted on
 * resume while the progress bar is still showing.
 */
package com.teltavel.redmine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class AllWorkHistoryFragment extends BaseFragment {

    /**
     * The running or last-started load. A null or finished task allows a new one to start.
     */
    private WorkHistoryAsyncTask workHistoryAsyncTask;
    private ListView listView;
    private ProgressBar progressBar;
    private WorkHistoryAdapter workHistoriesAdapter;
    /**
     * The empty message and the chained second load apply only to the first completed load.
     */
    private boolean isFirstLoad = true;
    private WorkHistoryList workHistories;
    /**
     * Set by getInstance on its own fragment; onCreateView falls back to getActivity().
     */
    private FragmentActivity parentActivity;
    private Site site;
    private View workHistoryView;
    private boolean isNetworkCancel = false;

    public static AllWorkHistoryFragment getInstance(FragmentActivity activity, String siteName) {
        Bundle bundle = new Bundle();
        bundle.putString("siteName", siteName);
        AllWorkHistoryFragment f = new AllWorkHistoryFragment();
        f.parentActivity = activity;
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (parentActivity == null) {
            parentActivity = getActivity();
        }

        site = Site.findSite(parentActivity, getArguments().getString("siteName"));
        workHistoryView = inflater.inflate(R.layout.fragment_activity_list, container, false);
        workHistories = site.allWorkHistoryListForAllProject(parentActivity);
        progressBar = (ProgressBar) workHistoryView.findViewById(R.id.progress_activity);
        listView = (ListView) workHistoryView.findViewById(R.id.list_activity_list);

        workHistoriesAdapter = new WorkHistoryAdapter(parentActivity, site);
        listView.setAdapter(workHistoriesAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No load is started from scrolling when every row already fits on screen.
                // Example: 5 rows with 5 visible is skipped, while 20 rows, first visible 14, 6
                // visible gives 20 - 14 = 6 <= 6, so a load starts.
                if (totalItemCount != visibleItemCount) {
                    if ((totalItemCount > 0) && ((totalItemCount - firstVisibleItem) <= visibleItemCount)) {
                        // Stops paging once the list reports its end.
                        if (workHistories.getIsEnd() == false) {
                            listView.setEnabled(false);
                            getWorkHistories();
                        }
                    }
                }
            }
        });

        return workHistoryView;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        // Any task still held is cancelled and flagged, finished or not, so `onResume` narrows the
        // retry by the progress bar instead.
        if (workHistoryAsyncTask != null) {
            workHistoryAsyncTask.cancel(true);
            workHistoryAsyncTask = null;
            isNetworkCancel = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.teltavel.load.activities.news");
        getActivity().registerReceiver(mReceiver, intentFilter);

        if (isNetworkCancel) {
            // A cancelled task never reaches its update, so the bar stays visible. A task that
            // finished before the pause has already hidden it, and no retry happens.
            if (progressBar.getVisibility() == View.VISIBLE) {
                isNetworkCancel = false;
                loadWorkHistories();
            }
        }
    }

    public void loadWorkHistories() {
        listView.setEnabled(false);
        getWorkHistories();
    }

    private void getWorkHistories() {
        // Makes scroll and broadcast triggers safe to repeat while a load is in flight.
        if (workHistoryAsyncTask == null || workHistoryAsyncTask.getStatus() == AsyncTask.Status.FINISHED ) {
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
            // Appends the next page into `workHistories`, which the adapter receives after this
            // completes.
            return workHistories.loadMore();
        }

        @Override
        protected void onPostExecute(WorkHistoryList result) {
            if (getActivity() != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        listView.setEnabled(true);

                        // Example: a first load of 12 entries starts a second load and returns
                        // early, so the adapter first gets the list when that load finishes. A
                        // first load of 25 hides the empty message and shows the list at once.
                        if (isFirstLoad) {
                            if (workHistories.size() == 0) {
                                ((LinearLayout)workHistoryView.findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
                                ((LinearLayout)workHistoryView.findViewById(R.id.layout_empty_message)).bringToFront();
                            } else {
                                if(workHistories.size() < 20) {
                                    // Set up directly rather than through `getWorkHistories`. The
                                    // current task is already finished, so the guard there would
                                    // allow it anyway.
                                    workHistoryAsyncTask = new WorkHistoryAsyncTask();
                                    workHistoryAsyncTask.execute();
                                    isFirstLoad = false;
                                    return;
                                }

                                ((LinearLayout)workHistoryView.findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
                            }
                            isFirstLoad = false;
                        }
                        listView.setEnabled(true);
                        // Hands the whole grown list to the adapter after each load that is not
                        // chained.
                        workHistoriesAdapter.setItem(workHistories);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 400);
            }
        }
    }


    /**
     * Listens for the same action as `AllNewsListFragment`. Here it loads the next page of work
     * history.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teltavel.load.activities.news".equals(action)) {
                loadWorkHistories();
            }
        }
    };

}
