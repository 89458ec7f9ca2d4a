/*
 * Shows a paged list of issue search results for one subject string, optionally limited to a
 * project given in the launching intent. onCreate builds a SearchList from the current site and
 * the encoded subject, then getIssueList starts IssueAsyncTask, which calls loadMore off the UI
 * thread and copies searchList into searchIssues for the adapter. Scrolling to the end of the list
 * requests another page, with isLoadingMore keeping requests from overlapping. Tapping a row runs
 * IssueDetailAsyncTask, which resolves the issue and opens IssueDetailActivity.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.SearchIssue;
import com.teltavel.redmine.core.beans.SearchList;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.views.CustomTextView;

import java.net.URLEncoder;
import java.util.ArrayList;

public class IssueBySubjectListActivity extends BaseActivity {
    
    private SearchIssueAdapter adapter;
    /**
     * True when the intent carries a "projectId" extra; every row then shows that project's name
     * instead of the project stored on each result.
     */
    private boolean isSearchingInProject = false;
    private ListView listView;
    private ProgressBar progressBar;
    private String query;
    private int projectId;
    /**
     * Read only when a load returns no results, to decide whether the empty-message layout
     * replaces the list.
     */
    private boolean isFirstLoad = true;
    /**
     * Set before each scroll-triggered load and cleared in onPostExecute, so the repeatedly fired
     * onScroll callback cannot start a second page request while one is running.
     */
    private boolean isLoadingMore = false;
    private SearchList searchList;
    /**
     * Backing list for SearchIssueAdapter, rebuilt from searchList after each load that finds
     * results.
     */
    private ArrayList<SearchIssue> searchIssues = new ArrayList<SearchIssue>();
    private Site site; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        putContentView(R.layout.fragment_issue_list);
        
        site = this.getSite();
        // Without a site there is nothing to search, so a notice is shown and the activity
        // finishes before any views are set up.
        if (site == null) {
            Toast.makeText(this.getApplicationContext(),
                    getString(R.string.label_none), Toast.LENGTH_LONG).show();
            this.finish();
        } else {

            // Project-scoped search is chosen by the extra's presence; getIntExtra falls back to
            // -1 if the stored value is not an int.
            isSearchingInProject = getIntent().hasExtra("projectId");
            query = getIntent().getStringExtra("subject");
            this.putTitle(query);
            searchList = new SearchList(this, site);
            try {
                if (isSearchingInProject) {
                    projectId = getIntent().getIntExtra("projectId", -1);
                    // The subject is URL-encoded as UTF-8 before it reaches the search URL, e.g.
                    // "login bug" becomes "login+bug".
                    searchList.setUrl(URLEncoder.encode(query, "utf-8"), projectId);
                } else {
                    searchList.setUrl(URLEncoder.encode(query, "utf-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            adapter = new SearchIssueAdapter();
            listView = (ListView) findViewById(R.id.list_issue);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
    
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list becomes visible
                    if ( searchList.isLoadEnded() == false && isLoadingMore == false
                         && totalItemCount > 0 && (totalItemCount - firstVisibleItem) <= visibleItemCount) {
                        isLoadingMore = true;
                        getIssueList();
                    }
                }
            });
            
            listView. setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick ( AdapterView<?> parent, View view,
                int position, long id ) {
                    // The position indexes searchIssues directly, which is the same list the
                    // adapter draws from, so the tapped row's issue id is passed on.
                    new IssueDetailAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchIssues.get(position).getIssueId());
                }
            }) ;
            
            getIssueList();
        }
    }
    
    // List loading
    private void getIssueList() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        new IssueAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }    
    
    private class IssueAsyncTask extends AsyncTask<Void, Integer, SearchList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is disabled while loading, so taps cannot reach rows that are about to be
            // replaced.
            listView.setEnabled(false);
        }

        @Override
        protected SearchList doInBackground(Void... params) {
            // The returned value is not used by onPostExecute, which reads searchList itself after
            // loadMore has updated it.
            return searchList.loadMore();
        }

        @Override
        protected void onPostExecute(SearchList result) {
            if (searchList.size() == 0) {
                if (isFirstLoad) {
                    ((LinearLayout) findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.layout_empty_message)).bringToFront();
                    listView.setVisibility(View.GONE);
                }
             ((TextView) findViewById(R.id.text_total_count)).setText(getString(R.string.label_total_time) + 0);
            } else {
                ((LinearLayout) findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.text_total_count)).setText(getString(R.string.label_total_time) + searchList.getTotal());
                listView.setVisibility(View.VISIBLE);

                // Rebuilt rather than appended, so searchIssues mirrors exactly what searchList
                // holds after loadMore.
                searchIssues.clear();
                searchIssues.addAll(searchList);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            listView.setEnabled(true);
            // Cleared after the UI update, so the next scroll to the end can request another page.
            isLoadingMore = false;
        }
    }
    
    private class IssueDetailAsyncTask extends AsyncTask<Integer, Integer, Issue> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Issue doInBackground(Integer... params) {
            // findIssue is tried first, and issueDetail is called only when it returns null.
            Issue issue = site.findIssue(params[0]);
            if (issue == null) {
                issue = site.issueDetail(params[0]);
            }
            return issue;
        }
        @Override
        protected void onPostExecute(Issue result) {
            // Null means both lookups failed, so the user gets a notice and no screen is opened.
            if (result == null) {
                Toast.makeText( IssueBySubjectListActivity.this,
                                getString(R.string.notice_file_not_found),
                                Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent( getBaseContext(), IssueDetailActivity.class);
                intent.putExtra("siteName", site.getName());
                // The detail screen receives the issue's remote id together with the site name it
                // needs to look the issue up.
                intent.putExtra("issue_id", result.getRemoteId());
                startActivity(intent);
    
                IssueBySubjectListActivity.this.setProgressBarIndeterminateVisibility(false);
            }
        }
    }
    
    private class SearchIssueAdapter extends BaseAdapter {

        public SearchIssueAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return searchIssues.size();
        }

        @Override
        public Object getItem(int position) {
            return searchIssues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the issue id, so the ids AdapterView reports match the issue tapped.
            return searchIssues.get(position).getIssueId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SearchIssue searchIssue = searchIssues.get(position);
            // A new row is inflated for every position and convertView is not reused.
            View row = LayoutInflater.from(IssueBySubjectListActivity.this).inflate(R.layout.view_search_list_item, null);

            TextView project = (CustomTextView) row.findViewById(R.id.text_project_name);
            TextView title = (CustomTextView) row.findViewById(R.id.text_issue_title);
            TextView content = (CustomTextView) row.findViewById(R.id.text_issue_content);

            if (isSearchingInProject) {
                // In project search every row shows the same name, looked up once per row with
                // site.findProject(projectId).
                project.setText(site.findProject(projectId).getName());
            }
            else {
                project.setText( searchIssue.getProject() );
            }
            title.setText(searchIssue.getTitle());
            content.setText(searchIssue.getContent());

            return row;
        }
    }
}
