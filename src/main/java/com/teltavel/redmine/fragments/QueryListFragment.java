/*
 * Lists a site's saved queries for one project in three sections and records the one the user
 * taps. onCreateView resolves the site from the "siteName" argument and starts QueryAsyncTask,
 * which calls site.queries off the UI thread. After a 400 ms delay its result is split into public
 * and non-public queries for this project, app queries from site.getAppQuery fill the third
 * section, and every query becomes a QueryView row. A tap writes a query string, its name and
 * flags to PreferenceUtil under projectId and calls selectedQuery on the host, which must be a
 * QueryChoiceListActivity. A long press on an app query offers editing, started with EDIT_QUERY,
 * or deletion, which rewrites the "app_query" file and redraws that section through
 * refreshAppQuery.
 */
package com.teltavel.redmine.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.QueryChoiceListActivity;
import com.teltavel.redmine.activities.QueryCreateAndEditActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.Query;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryListFragment extends BaseFragment {

    /**
     * This is set by getInstance on its fragment. onCreateView falls back to getActivity() only when
     * it is still null.
     */
    private FragmentActivity parentActivity;
    private Site site;

    /**
     * allQueries is the unfiltered source; myQuery, customQuery and myAppQuery are rebuilt from it
     * and from site.getAppQuery on each update.
     */
    private ArrayList<Query> allQueries = new ArrayList<>();
    private ArrayList<Query> myQuery = new ArrayList<>();
    private ArrayList<Query> customQuery = new ArrayList<>();
    private ArrayList<Query> myAppQuery = new ArrayList<>();

    private View fragmentView;

    private LinearLayout customQueryContainer;
    private LinearLayout myQueryContainer;
    private LinearLayout myAppQueryContainer;

    /**
     * Read with a default of -1; it filters the lists and keys every PreferenceUtil write made
     * here.
     */
    private int projectId;

    /**
     * Request code for the edit screen; parentActivity starts it, so the result goes to the host
     * activity rather than to this fragment.
     */
    public static final int EDIT_QUERY = 3001;

    public static QueryListFragment getInstance(FragmentActivity activity, String siteName, int projectId) {
        Bundle b = new Bundle();
        b.putString("siteName", siteName);
        b.putInt("projectId", projectId);
        QueryListFragment frag = new QueryListFragment();
        frag.parentActivity = activity;
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (parentActivity == null)
            parentActivity = getActivity();
        // Everything after this uses site, so it is resolved before fetchQueries runs.
        site = Site.findSite(parentActivity, getArguments().getString("siteName"));

        projectId = getArguments().getInt("projectId", -1);

        fragmentView = inflater.inflate(R.layout.fragment_query_list, container, false);

        customQueryContainer = (LinearLayout) fragmentView.findViewById(R.id.container_custom_query);
        myQueryContainer = (LinearLayout) fragmentView.findViewById(R.id.container_query);
        myAppQueryContainer = (LinearLayout) fragmentView.findViewById(R.id.container_my_app_query);

        // Shown here and hidden only by the delayed runnable in onPostExecute.
        fragmentView.findViewById(R.id.progress_of_quries).setVisibility(View.VISIBLE);
        fetchQueries();

        return fragmentView;
    }

    private void fetchQueries() {

        // When the disk cache has any queries, allQueries is filled from it at once and the task
        // runs in cache mode; otherwise the task's result becomes the list.
        if (site.fetchQueryInDisk().size() > 0) {
            allQueries.clear();
            allQueries.addAll(site.fetchQueryInDisk());
            QueryAsyncTask queryAsyncTask = new QueryAsyncTask(true);
            queryAsyncTask.execute();
        } else {
            QueryAsyncTask queryAsyncTask = new QueryAsyncTask(false);
            queryAsyncTask.execute();
        }
    }

    /**
     * Lets the host redraw only the app query section; the server query sections are left as they
     * are.
     */
    public void reloadList() {
        refreshAppQuery();
    }

    /**
     * Rereads app queries from the site and rebuilds their rows; the section title hides when
     * there are none.
     */
    private void refreshAppQuery() {
        myAppQuery.clear();
        myAppQuery.addAll(site.getAppQuery());
        ((CustomTextView) fragmentView.findViewById(R.id.title_my_app_query)).setVisibility(myAppQuery.size() > 0 ? View.VISIBLE : View.GONE);
        myAppQueryContainer.removeAllViews();
        for (int i = 0; i < myAppQuery.size(); i++) {
            QueryView queryView = new QueryView(parentActivity, myAppQuery.get(i));
            myAppQueryContainer.addView(queryView);
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Integer, ArrayList<Query>> {

        /**
         * When true, allQueries already holds the disk cache and the fetched result only decides
         * between drawing the lists and showing the empty message.
         */
        boolean usingCache = false;

        public QueryAsyncTask(boolean usingCache) {
            this.usingCache = usingCache;
        }

        @Override
        protected ArrayList<Query> doInBackground(Void... voids) {
            // Runs off the UI thread; a null return leads to the empty-message layout.
            return site.queries(projectId, false);
        }

        @Override
        protected void onPostExecute(final ArrayList<Query> result) {
            // A null activity means the fragment is detached, so no views are touched. The Handler
            // is made here on the UI thread, where onPostExecute runs, so the runnable runs there
            // too.
            if (getActivity() != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragmentView.findViewById(R.id.progress_of_quries).setVisibility(View.GONE);
                        if (result != null) {

                            // Only a fresh fetch replaces allQueries; in cache mode the disk copy
                            // stays.
                            if (!usingCache) {
                                if (allQueries.size() > 0)
                                    allQueries.clear();
                                if (myQuery.size() > 0)
                                    myQuery.clear();
                                if (customQuery.size() > 0)
                                    customQuery.clear();
                                allQueries.addAll(result);
                            }


                            // Cleared in both modes so each redraw starts from empty lists.
                            myQuery.clear();
                            customQuery.clear();
                            for (int i = 0; i < allQueries.size(); i++) {
                                // Keeps queries with project id 0 or this project's id; with
                                // projectId 7, a public query of project 0 goes to myQuery, a
                                // private query of project 7 to customQuery, and a query of
                                // project 3 is dropped.
                                if (allQueries.get(i).getProjectId() == 0 || (allQueries.get(i).getProjectId() == projectId)) {
                                    if (allQueries.get(i).isPublic()) {
                                        myQuery.add(allQueries.get(i));
                                    } else {
                                        customQuery.add(allQueries.get(i));
                                    }
                                }
                            }


                            if (myAppQuery.size() > 0)
                                myAppQuery.clear();
                            myAppQuery.addAll(site.getAppQuery());

                            ((CustomTextView) fragmentView.findViewById(R.id.title_custom_query)).setVisibility(customQuery.size() > 0 ? View.VISIBLE : View.GONE);
                            ((CustomTextView) fragmentView.findViewById(R.id.title_query)).setVisibility(myQuery.size() > 0 ? View.VISIBLE : View.GONE);
                            ((CustomTextView) fragmentView.findViewById(R.id.title_my_app_query)).setVisibility(myAppQuery.size() > 0 ? View.VISIBLE : View.GONE);


                            // Each container is emptied before adding, so repeat runs do not
                            // duplicate rows.
                            customQueryContainer.removeAllViews();
                            for (int i = 0; i < customQuery.size(); i++) {
                                QueryView queryView = new QueryView(parentActivity, customQuery.get(i));
                                customQueryContainer.addView(queryView);
                            }

                            myQueryContainer.removeAllViews();
                            for (int i = 0; i < myQuery.size(); i++) {
                                QueryView queryView = new QueryView(parentActivity, myQuery.get(i));

                                myQueryContainer.addView(queryView);
                            }

                            myAppQueryContainer.removeAllViews();
                            for (int i = 0; i < myAppQuery.size(); i++) {
                                QueryView queryView = new QueryView(parentActivity, myAppQuery.get(i));

                                myAppQueryContainer.addView(queryView);
                            }

                        } else {
                            // A null result hides the whole list and brings the empty message to
                            // the front.
                            fragmentView.findViewById(R.id.layout_all_view).setVisibility(View.GONE);
                            fragmentView.findViewById(R.id.layout_empty_message).setVisibility(View.VISIBLE);
                            fragmentView.findViewById(R.id.layout_empty_message).bringToFront();
                        }
                    }
                }, 400);
            }
        }
    }

    /**
     * One row per Query; as an inner class it uses the fragment's parentActivity, projectId and
     * edit dialog.
     */
    public class QueryView extends LinearLayout {
        public Query rQuery;
        public String title;

        public QueryView(Context context, Query redmineQuery) {
            super(context);
            this.rQuery = redmineQuery;

            setItem();
        }

        private void setItem() {

            // Inflated with no parent, then added to this row at the end of setItem.
            View itemView = LayoutInflater.from(parentActivity).inflate(R.layout.view_query_list_item, null);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A non-empty getAppQuery marks a query defined in the app and stored as a
                        // JSON array; otherwise it is a server query used by its remote id.
                        if (!TextUtils.isEmpty(rQuery.getAppQuery())) {
                            JSONArray jArray = new JSONArray(rQuery.getAppQuery());

                            StringBuilder sb = new StringBuilder();
                            // Starts with the project, then adds "&" plus each element's "query"
                            // value; an element without one throws, is logged and adds nothing.
                            // With projectId 7 and one element whose query is "tracker_id=1", this
                            // gives "?project_id=7&tracker_id=1".
                            sb.append("?project_id=" + projectId);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jsonObject;
                                try {

                                    jsonObject = jArray.getJSONObject(i);
                                    sb.append("&" + jsonObject.get("query"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Adds status_id with a URL-encoded "*" when no element set a status
                            // filter, so the earlier example ends in "&status_id=%2A".
                            if (!sb.toString().contains("status_id")) {
                                sb.append("&status_id=%2A");
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jsonObject;
                                try {
                                    // The check is on the whole array's text, so once any element
                                    // mentions sort, every element's "sort" value is appended as
                                    // is; elements without one throw and are logged.
                                    if (jArray.toString().contains("sort")) {
                                        jsonObject = jArray.getJSONObject(i);
                                        sb.append(jsonObject.get("sort"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Both flags true mark an app query; the built string and the name are
                            // stored under projectId before selectedQuery is called.
                            PreferenceUtil.setIsQueryInAllIssue(projectId, true);
                            PreferenceUtil.setIsQueryInAllIssueAppQuery(projectId, true);
                            PreferenceUtil.setProjectQuery(projectId, sb.toString());
                            PreferenceUtil.setProjectQueryName(projectId, rQuery.getName());
                            ((QueryChoiceListActivity) parentActivity).selectedQuery();

                        } else {
                            // Server queries are stored only while the fragment is attached;
                            // remote id 12 is stored as "?query_id=12", with the app query flag
                            // false.
                            if (getActivity() != null) {

                                PreferenceUtil.setIsQueryInAllIssue(projectId, true);
                                PreferenceUtil.setIsQueryInAllIssueAppQuery(projectId, false);
                                PreferenceUtil.setProjectQuery(projectId, "?query_id=" + rQuery.getRemoteId());
                                PreferenceUtil.setProjectQueryName(projectId, rQuery.getName());
                                ((QueryChoiceListActivity) parentActivity).selectedQuery();

                            }

                        }
                    } catch (Exception e) {
                        // A malformed app query array or any other error here is logged and the
                        // tap does nothing more.
                        e.printStackTrace();
                    }

                }
            });

            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean result = false;
                    // Only app queries react; returning false leaves a long press on a server
                    // query unconsumed.
                    if (!TextUtils.isEmpty(rQuery.getAppQuery())) {
                        result = true;
                        showEditQueryDialog(rQuery);
                    }
                    return result;
                }
            });

            CustomTextView title = (CustomTextView) itemView.findViewById(R.id.item_title);
            title.setText(rQuery.getName());
            addView(itemView);
        }
    }

    /**
     * Edit sits in the negative button slot, Delete in the neutral one, and Cancel in the positive
     * one.
     */
    private void showEditQueryDialog(final Query query) {
        new AlertDialog.Builder(parentActivity).setTitle(R.string.button_edit).setNegativeButton(R.string.button_edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the site, name, JSON text and project so the edit screen can load the
                // query.
                Intent intent = new Intent(parentActivity, QueryCreateAndEditActivity.class);
                intent.putExtra("siteName", site.getName());
                intent.putExtra("queryName", query.getName());
                intent.putExtra("queryUrl", query.getAppQuery());
                intent.putExtra("projectId", projectId);
                parentActivity.startActivityForResult(intent, EDIT_QUERY);
            }
        }).setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(parentActivity).setTitle(R.string.button_delete).setNegativeButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps every entry of the "app_query" file whose "name" differs, so all
                        // entries sharing the deleted name go together; an empty file leaves
                        // nothing to do.
                        String content = site.getFileContent("app_query");
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                JSONArray newstringArr = new JSONArray();
                                JSONArray jsonArray = new JSONArray(content);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    if (!jsonObject.getString("name").equals(query.getName())) {
                                        newstringArr.put(jsonObject);
                                    }
                                }
                                site.writeFile("app_query", newstringArr.toString());
                                refreshAppQuery();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Runs after the try, so the selected query for this project is
                            // compared by name even when rewriting the file failed.
                            if (query.getName().equals(PreferenceUtil.getProjectQueryName(projectId))) {
                                PreferenceUtil.setContext(parentActivity);
                                PreferenceUtil.setIsQueryInAllIssue(projectId, false);
                                // The deleted query was the selected one, so stop using it
                                ((QueryChoiceListActivity) parentActivity).selectedQuery();
                            }


                        }
                    }
                }).setPositiveButton(R.string.button_cancel, null).setMessage(R.string.dialog_questiondelete).show();
            }
        }).setPositiveButton(R.string.button_cancel, null).setMessage(R.string.actionview_instancetag_blank_option).show();
    }
}
