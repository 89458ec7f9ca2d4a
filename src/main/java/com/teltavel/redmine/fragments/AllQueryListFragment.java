/*
 * Lists a site's public queries that belong to no project as a column of rows. Tapping a row opens
 * `IssueListActivity` filtered by that query's id. When creating the view, `fetchQueryInDisk`
 * fills `allQueries` from the disk copy when one exists. It then always runs `AllQueryAsyncTask`,
 * which calls `site.allQueries()` on the thread pool. Only when no disk copy was used does the
 * fetched list replace `allQueries`. After that, the public project-free subset is rebuilt into
 * `myQuery`, and one `QueryView` per entry is added to the container.
 */
package com.teltavel.redmine.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueListActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.Query;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AllQueryListFragment extends BaseFragment {

    /**
     * Set by getInstance on its own fragment; onCreateView falls back to getActivity().
     */
    private FragmentActivity parentActivity;
    private Site                    site;
    private View                    fragmentView;
    /**
     * Every query taken from disk or from the site. The displayed rows are filtered from it.
     */
    private ArrayList<Query>        allQueries = new ArrayList<Query>();
    /**
     * The subset shown, rebuilt on each run of the task.
     */
    private ArrayList<Query>        myQuery = new ArrayList<Query>();
    private LinearLayout			myQueryContainer;

    public static AllQueryListFragment getInstance(FragmentActivity activity, String siteName) {
        Bundle bundle = new Bundle();
        bundle.putString("siteName", siteName);
        AllQueryListFragment fragment = new AllQueryListFragment();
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

        fragmentView = inflater.inflate(R.layout.fragment_query_list, container, false);
        myQueryContainer = (LinearLayout)fragmentView.findViewById(R.id.container_query);

        fetchQueryInDisk();

        return fragmentView;
    }

    private void fetchQueryInDisk()
    {
        // Reads the disk copy twice: once for the size check and once for the copy. With nothing
        // on disk, the task runs with `usingCache` false and its result is displayed.
        if(site.fetchQueryInDisk().size() >0 ) {
            allQueries.clear();
            allQueries.addAll(site.fetchQueryInDisk());
            // Runs on the thread pool rather than the serial default executor, so it does not
            // queue behind other `AsyncTask`s.
            new AllQueryAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            new AllQueryAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private class AllQueryAsyncTask extends AsyncTask<Void, Integer, ArrayList<Query>> {
    	boolean usingCache = false;

        public AllQueryAsyncTask(boolean usingCache) {
            this.usingCache = usingCache;

        }

        @Override
        protected ArrayList<Query> doInBackground(Void... params) {
            return site.allQueries();
        }

        @Override
        protected void onPostExecute(ArrayList<Query> queries) {
            if (getActivity() != null) {

                // With a disk copy in use, the fetched list is ignored and the cached queries are
                // shown.
                if(usingCache == false) {
                    if (allQueries.size() > 0) {
                        allQueries.clear();
                    }
                    if (myQuery.size() > 0) {
                        myQuery.clear();
                    }

                    allQueries.addAll(queries);
                }

                // The empty message is only ever shown here, never hidden again.
                if (allQueries.size() == 0) {
                    ((LinearLayout)fragmentView.findViewById(R.id.layout_all_view)).setVisibility(View.GONE);
                    ((LinearLayout)fragmentView.findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
                    ((LinearLayout)fragmentView.findViewById(R.id.layout_empty_message)).bringToFront();
                }

                //Display only public queries that are not tied to a project
                myQuery.clear();
                // Example: of three queries, one public with no project, one private and one tied
                // to a project, only the first is kept.
                for (int index = 0; index < allQueries.size(); index++) {
                    if (!allQueries.get(index).hasProjectId() && allQueries.get(index).isPublic()) {
                        myQuery.add(allQueries.get(index));
                    }
                }

                ((CustomTextView)fragmentView.findViewById(R.id.title_query)).setVisibility(myQuery.size() > 0 ? View.VISIBLE : View.GONE);

                // Clears earlier rows so a repeated run does not add duplicates.
                myQueryContainer.removeAllViews();
                for(int i = 0 ; i < myQuery.size() ; i++) {
                	QueryView view = new QueryView(parentActivity, myQuery.get(i));
                	myQueryContainer.addView(view);
                }
            }
        }
    }

    /**
     * Wraps one inflated item view for a query and handles its tap.
     */
    public class QueryView extends LinearLayout {
        public String title;
        public Query rQuery;

        public QueryView(Context context, Query query) {
            super(context);

            this.rQuery = query;
            setItem();
        }

        private void setItem() {
            View view = LayoutInflater.from(parentActivity).inflate(R.layout.view_query_list_item, null);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only queries with an empty app query open the issue list. Taps on other
                        // queries do nothing.
                        if(TextUtils.isEmpty(rQuery.getAppQuery())) {
                            if(getActivity() != null) {
                                Intent intent = new Intent(getActivity(), IssueListActivity.class);
                                intent.putExtra("siteName", site.getName());
                                // Passes the filter as a query string. Example: remote id 12 gives
                                // "?query_id=12".
                                intent.putExtra("query", "?query_id=" + rQuery.getRemoteId());
                                intent.putExtra("queryName", rQuery.getName());
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            CustomTextView title = (CustomTextView)view.findViewById(R.id.item_title);
            title.setText(rQuery.getName());
            addView(view);
        }
    }

}
