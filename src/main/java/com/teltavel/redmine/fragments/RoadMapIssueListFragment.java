/*
 * Shows the issues of one roadmap version of a project in a list that can be filtered to all, open
 * or closed issues, and lets the user change an issue's status from the list. Loading runs as two
 * chained background tasks: the column layout is requested first, then the version's issues are
 * loaded, split into open and closed lists, and handed to the adapter and to an optional listener.
 * Tapping a status downloads that issue's edit form, offers the status options in a single-choice
 * dialog and sends the chosen status as JSON. A handler then reloads the list on success or shows
 * the server's errors. Arguments set by getInstance must be present before onCreateView, which
 * reads them.
 */
package com.teltavel.redmine.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.activities.RoadMapIssueListActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.controllers.IssueListAdapter;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.RedmineVersion;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.IssueListListener;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadMapIssueListFragment extends BaseFragment {

    /**
     * Filter modes compared with equals in showIssues; any other value leaves the adapter's items
     * as they were.
     */
    public static final String                   ALL             = "all";
    public static final String                   OPEN            = "open";
    public static final String                   CLOSED          = "closed";

    private FragmentActivity                     parentActivity  = null;
    private Site                                 site;
    private String                               listMode;
    /**
     * Holds the loaded issues; openIssues and closeIssues are rebuilt from it after each load, so
     * they are only filled once IssueAsyncTask has finished.
     */
    private BaseList                             allIssues;
    private BaseList                             openIssues;
    private BaseList                             closeIssues;
    private IssueListListener                    issueListListener;
    private int                                  versionId;
    private int                                  projectId;
    private ListView                             listView;
    private IssueListAdapter                     adapter;
    private ProgressBar                          progressBar;
    /**
     * Looked up in onCreateView and passed to onRequestEndRoadmapIssue together with the loaded
     * issues.
     */
    private RedmineVersion                       version         = null;
    private RoadMapIssueListActivity.OnRequestEndRoadmapIssue onRequestEndRoadmapIssue;

    /**
     * Written on a worker thread by ColumnAsyncTask and read on the main thread after
     * IssueAsyncTask finishes; the chaining in onPostExecute puts the write before the read.
     */
    private ArrayList<ColumnBean>                columns;

    /**
     * Receives results posted by IssueUpdateAsyncTask; a success reloads the whole list so the new
     * status shows, and a failure shows the joined error text carried in msg.obj. Other message
     * codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler                              issueEditMsgHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case EDIT_SUCCESS:
                reloadList();
                Toast.makeText(parentActivity, getString(R.string.notice_successful_update), Toast.LENGTH_SHORT).show();
                break;
            case EDIT_FAIL:
                Toast.makeText(parentActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
                break;
            }
        };
    };

    public RoadMapIssueListFragment() {
    }

    public void setOnRequestEndRoadmapIssue(
            RoadMapIssueListActivity.OnRequestEndRoadmapIssue listener) {
        onRequestEndRoadmapIssue = listener;
    }

    /**
     * Packs the site name and the two ids into the arguments that onCreateView reads back.
     */
    public static RoadMapIssueListFragment getInstance(FragmentActivity activity, String siteName, int projectId, int versionId) {
        Bundle bundle = new Bundle();
        bundle.putString("siteName", siteName);
        bundle.putInt("projectId", projectId);
        bundle.putInt("versionId", versionId);
        RoadMapIssueListFragment instance = new RoadMapIssueListFragment();
        instance.setArguments(bundle);
        // Later toasts, dialogs and edit-form requests use this activity.
        instance.parentActivity = activity;
        return instance;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When getInstance has not set the activity, the hosting activity is used instead.
        if (parentActivity == null) {
            parentActivity = getActivity();
        }

        // The site supplies the issue list object, the version and, later, the edit form and
        // update requests.
        site = Site.findSite(parentActivity, getArguments().getString("siteName"));
        projectId = getArguments().getInt("projectId");
        versionId = getArguments().getInt("versionId");
        // A new view always starts unfiltered.
        listMode = ALL;
        allIssues = site.allVersionIssues(projectId, versionId);
        openIssues = new BaseList();
        closeIssues = new BaseList();

        View view = inflater.inflate(R.layout.fragment_issue_list, container, false);

        version = site.findVersion(projectId, versionId);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        listView = (ListView) view.findViewById(R.id.list_issue);
        issueListListener = new IssueListListener() {
            @Override
            public void onClickStatus(int groupPosition, int position, View view) {
                progressBar.setVisibility(View.VISIBLE);
                // The edit form URL uses the issue's remote id, and the same id goes in as the
                // second parameter. For example, id 42 gives ".../issues/42/edit" and "42".
                // position indexes the list the adapter shows (all, open or closed issues).
                new DownloadEditForm((Issue)adapter.getItem(position), view, position).execute(
                        site.getSiteUrl() + "/issues/"
                                + ((BaseObject)adapter.getItem(position)).getRemoteId() + "/edit",
                        Integer.toString(((BaseObject)adapter.getItem(position)).getRemoteId()));
            }
        };
        adapter = new IssueListAdapter(getActivity(), issueListListener);
        listView.setAdapter(adapter);
        // A row tap opens the detail screen for that issue with the site name, issue id and
        // project id.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Issue issue = (Issue)adapter.getItem(position);
                Intent i = new Intent(getActivity(), IssueDetailActivity.class);
                i.putExtra("siteName", site.getName());
                i.putExtra("issue_id", issue.getRemoteId());
                i.putExtra("projectId", projectId);
                startActivityForResult(i, ISSUE_DETAIL);
            }
        });

        // A download starts only when the list reports more to load; otherwise nothing here fills
        // the adapter until reloadList runs.
        if (allIssues.moreAvailable())
            getIssueList();

        return view;
    }

    public void setListMode(String mode) {
        listMode = mode;
        showIssues();
    }

    /**
     * After a 400 ms delay on the main thread, hands the adapter the list that matches the current
     * mode, so a quick sequence of calls applies the mode current when each delay ends.
     */
    private void showIssues() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listMode.equals(ALL))
                    adapter.setItems(allIssues);
                else if (listMode.equals(OPEN))
                    adapter.setItems(openIssues);
                else if (listMode.equals(CLOSED))
                    adapter.setItems(closeIssues);
            }
        }, 400);
    }

    /**
     * Empties every list before fetching, so the filtered lists are rebuilt from fresh data rather
     * than added to.
     */
    public void reloadList() {
        allIssues.destroy();
        allIssues.clear();
        openIssues.clear();
        closeIssues.clear();
        getIssueList();
    }

    /**
     * Issues are always requested after the columns, because IssueAsyncTask is only started from
     * ColumnAsyncTask's onPostExecute.
     */
    private void getIssueList() {
        progressBar.setVisibility(View.VISIBLE);
        new ColumnAsyncTask().executeOnExecutor(ColumnAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The dialog opens only when the downloaded edit form produced settings; with none, the tap
     * ends once the progress bar is hidden.
     */
    private void editIssueStatus(View view, int position) {
        Issue editIssue = (Issue) adapter.getItem(position);
        if (editIssue.settingBeans != null && editIssue.settingBeans.size() > 0) {
            showEditDialog("status_id", editIssue.getStatus().getName(), view, editIssue);
        }
    }

    /**
     * Appends rather than replaces, so it depends on the open and closed lists being cleared
     * beforehand. For example, 5 issues of which 2 are closed give 3 open and 2 closed.
     */
    private void setIssuesByListMode() {
        for (int i = 0; i < allIssues.size(); i++) {
            if (((Issue)allIssues.get(i)).isClosed())
                closeIssues.add(allIssues.get(i));
            else
                openIssues.add(allIssues.get(i));

        }
    }

    /**
     * Its only effect is filling columns; the result it returns is always null.
     */
    private class ColumnAsyncTask extends AsyncTask<Void, Integer, BaseList> {
        @Override
        protected BaseList doInBackground(Void... params) {
            // For project 3 and version 7 this asks for
            // ".../projects/3/issues?fixed_version_id=7&status_id=%2A", where %2A is the
            // URL-encoded "*".
            columns = site.requestColumnRow(getActivity(), site.getSiteUrl() + "/projects/" + projectId + "/issues?" + "fixed_version_id="+ versionId + "&status_id=%2A");
            return null;
        }

        @Override
        protected void onPostExecute(BaseList result) {
            new IssueAsyncTask().execute();
        }
    }

    private class IssueAsyncTask extends AsyncTask<Void, Integer, BaseList> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays disabled while the lists are cleared and refilled, so taps cannot
            // index into them mid-load.
            listView.setEnabled(false);
            allIssues.clear();
            openIssues.clear();
            closeIssues.clear();
        }
        @Override
        protected BaseList doInBackground(Void... params) {
            // The returned list is not used afterwards; onPostExecute reads allIssues directly.
            return allIssues.loadAll();
        }

        @Override
        protected void onPostExecute(BaseList result) {
            // Skips the update when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (allIssues != null && allIssues.getSize() == 0) {
                            ((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
                            ((LinearLayout)getView().findViewById(R.id.layout_empty_message)).bringToFront();
                        }

                        if(onRequestEndRoadmapIssue != null){
                            onRequestEndRoadmapIssue.onDownload(version, allIssues);
                        }
                        // Done after the listener is told, so the filtered lists are built exactly
                        // once for each completed load.
                        setIssuesByListMode();
                        progressBar.setVisibility(View.GONE);
                        // Columns go to the adapter before showIssues posts the items, so both are
                        // in place when rows are drawn.
                        adapter.putColumns(columns);
                        showIssues();
                        listView.setEnabled(true);
                    }
                }, 400);
            }
        }
    }

    /**
     * Fetches the edit form of one issue; params[0] is the form URL and params[1] the issue id as
     * text.
     */
    private class DownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean>> {
        private int position;
        private View view;
        private Issue issue = null;
        public DownloadEditForm(Issue issue ,View view, int position) {
            this.issue = issue;
            this.position = position;
            this.view = view;
        }
        @Override
        protected ArrayList<SettingBean> doInBackground(String... params) {
            // A null result makes onPostExecute skip the dialog.
            return (parentActivity != null) ? site.requestIssueEditForm(parentActivity, params[0], Integer.parseInt(params[1])) : null;
        }
        @Override
        protected void onPostExecute(final ArrayList<SettingBean> result) {
            if (result != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first stops repeated taps on the same issue from piling up
                        // copies of the form settings.
                        if (issue.settingBeans != null) {
                            issue.settingBeans.clear();
                        }
                        issue.settingBeans.addAll(result);
                        progressBar.setVisibility(View.GONE);
                        editIssueStatus(view, position);
                    }
                }, 400);
            }
        }
    }

    /**
     * Builds {"issue":{"status_id":value}} from the status_id setting and sends it; if several
     * settings share that key the last one wins, and with none nothing is sent. For example,
     * content "3" gives {"issue":{"status_id":"3"}}.
     */
    private void EditDetail(Issue issue) {

        JSONObject sendJson = new JSONObject();
        JSONObject sendBodyJson = new JSONObject();


        try {
            String status = null;

            for (SettingBean settingBean : issue.settingBeans) {
                if (settingBean.getKey().equals("status_id")) {
                    status = settingBean.getContent();
                }
            }

            if (status != null) {
                sendBodyJson.put("status_id", status);
                sendJson.put("issue", sendBodyJson);
                new IssueUpdateAsyncTask(sendJson.toString()).execute(Integer.valueOf(issue.getRemoteId()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the edit_issues permission on the project; only the first setting whose key matches is
     * shown, after which the method returns.
     */
    private void showEditDialog(final String key, String value, final View v, final Issue issue) {
        if (site.isHasPermission(projectId, "edit_issues")) {
            Dialog dialog = null;
            for (final SettingBean bean : issue.settingBeans) {
                if (key.equals(bean.getKey())) {

                    String[] listString = getListString(bean);

                    // Preselects the option whose name equals the current status name, the last
                    // match if several, or 0 if none. For example, options New and Closed with
                    // status Closed give 1.
                    int selectPosition = 0;
                    for (int i = 0; i < listString.length; i++) {
                        if (listString[i].equals(issue.getStatus().getName())) {
                            selectPosition = i;
                        }
                    }
                    final int initialPosition = selectPosition;
                    // A choice left on the view by an earlier dialog is not this one's.
                    v.setTag(null);

                    dialog = new AlertDialog.Builder(parentActivity)
                            .setTitle(bean.getTitle())
                            .setSingleChoiceItems(listString, selectPosition, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CustomTextView)v).setTag(which);
                                }
                            })
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a new choice, keep the preselected option
                                    Object tag = v.getTag();
                                    int chosen = (tag instanceof Integer) ? (Integer) tag : initialPosition;
                                    // The index picks an option value that is written into the
                                    // setting's content, where EditDetail reads it.
                                    bean.setContent(bean.getOptions().get(chosen).getValue());
                                    EditDetail(issue);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(android.R.string.cancel), null)
                            .create();
                    dialog.show();
                    return;
                }
            }
        }
    }

    /**
     * Names are kept in option order, so a dialog index is also an index into getOptions for the
     * OK handler.
     */
    private String[] getListString(SettingBean bean) {
        String listString[] = new String[bean.getOptions().size()];
        for (int i = 0; i < bean.getOptions().size(); i++) {
            listString[i] = bean.getOptions().get(i).getName();
        }
        return listString;
    }

    /**
     * Sends the JSON body for the issue whose remote id is passed to execute, then turns the reply
     * into a message for issueEditMsgHandler.
     */
    private class IssueUpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {

        String content;

        public IssueUpdateAsyncTask(String content) {
            this.content = content;
        }

        @Override
        protected NetworkResult doInBackground(Integer... params) {
            return site.updateIssue(params[0], content);
        }

        @Override
        protected void onPostExecute(NetworkResult networkResult) {
            try {
                Message message = new Message();
                // An empty reply body counts as success. A JSON body with "errors" becomes one
                // line per error; for example, two errors give two lines joined by a newline. A
                // JSON body without that key also counts as success.
                if (TextUtils.isEmpty(networkResult.response)) {
                    message.what = EDIT_SUCCESS;
                    issueEditMsgHandler.sendMessage(message);
                } else {
                    JSONObject result = new JSONObject(networkResult.response);
                    if (result.has("errors")) {
                        JSONArray array = new JSONArray(result.get("errors").toString());
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < array.length(); i ++) {
                            if (i > 0) {
                                builder.append("\n");
                            }
                            builder.append(array.get(i).toString());
                        }
                        message.what = EDIT_FAIL;
                        message.obj = builder.toString();
                        issueEditMsgHandler.sendMessage(message);
                        return;
                    }
                    message.what = EDIT_SUCCESS;
                    issueEditMsgHandler.sendMessage(message);
                }
            } catch (Exception e) {
                // Parsing failures end here and only print a trace, so no toast is shown.
                e.printStackTrace();
            }
        }
    }

}
