/*
 * Shows a site's issues for one project either as a flat paged list or, when the project's saved
 * query mode is on, as an expandable list grouped by a server-side group option, and lets the user
 * change an issue's status from a row. Loading runs through AsyncTasks. On the flat path, a page
 * of issues loads, then the columns are fetched, then display() posts listUpdateRunnable. On the
 * grouped path, columns, the group option and a page are fetched together, then prepareData sorts
 * them into headers and childs. These share the issues list and the isLoadingMore flag, which is
 * set before each load and cleared when its update lands, and they need the host to be an
 * IssueActivity. Status edits fetch the issue's edit form, show a single-choice dialog, send the
 * chosen status_id and report back through issueEditMsgHandler, which reloads the list on success.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueActivity;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.beans.GroupBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.controllers.ExpandableIssueListAdapter;
import com.teltavel.redmine.controllers.IssueListAdapter;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.IssueListListener;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which of the two containers is visible is decided from
 * PreferenceUtil.getIsQueryInAllIssue(projectId) each time the list is built, refreshed or
 * reloaded; both lists are wired up in onCreateView in either mode.
 */
public class IssueListFragment extends BaseFragment {

	/**
	 * getInstance sets it. A fragment that the system restores without getInstance gets
	 * getActivity() in onCreateView.
	 */
	private FragmentActivity parentActivity;
	// For Listview
	private IssueListAdapter adapter;
	/**
	 * Built around the current headers and childs objects; whenever those fields are replaced, a
	 * new adapter is made and set on expandableListView so it works on the new collections.
	 */
	private ExpandableIssueListAdapter expandableAdapter;
	/**
	 * Group header labels in first-seen order; prepareData adds a label only if it is not already
	 * present, so it holds no duplicates.
	 */
	private List<String> headers = new ArrayList<String>();
	/**
	 * Maps each header label to its issues; prepareData puts a new list for each header on every
	 * pass, replacing what was stored under that label.
	 */
	private HashMap<String, ArrayList<Object>> childs = new HashMap<String, ArrayList<Object>>();
	/**
	 * The paged issue list both views read; replaced by refreshList and reloadList and passed to
	 * loadMore by the loading tasks.
	 */
	private BaseList issues;
	private LinearLayout issueContainer, expandableContainer;
	private ListView listView;
	private ExpandableListView expandableListView;
	private Site site;

	/**
	 * True until the first grouped load finishes; only while it is true can an empty result
	 * replace the expandable list with the empty message. refreshList sets it back to true.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Keeps the scroll listeners from starting a second load: set in getIssueList and
	 * getExpandableIssueList, cleared by listUpdateRunnable for the flat list and by
	 * ExpandableIssueAsyncTask.onPostExecute for the grouped one.
	 */
	private boolean isLoadingMore = false;
	private int projectId;
	private View allView;
	private ProgressBar progressBar;
	private TextView totalCountText;
	/**
	 * Column layout for the adapters; FetchColumnAsyncTask replaces it, and
	 * ExpandableIssueAsyncTask writes it from its worker thread before the delayed UI update reads
	 * it.
	 */
	private ArrayList<ColumnBean> columns = new ArrayList<ColumnBean>();	
	private IssueListListener issueListListener;
	private Handler listUpdateHandler = new Handler();
	/**
	 * Last step of a flat load, posted by display(): pushes the loaded issues into the adapter and
	 * clears isLoadingMore so reaching the end of the list can load the next page.
	 */
	Runnable listUpdateRunnable = new Runnable(){
		@Override
		public void run() {		
				// setItems gets the whole issues list, not only the newest page. The host must be
				// an IssueActivity, or the cast below throws.
				adapter.setItems(issues);
				progressBar.setVisibility(View.GONE);
				((IssueActivity)parentActivity).loadActivitiesAndNews();
				listView.setEnabled(true);
				isLoadingMore = false;
		}
	};
	
  	/**
  	 * Saved project query string, appended as is after "/issues" in the grouped-mode URLs and
  	 * followed by "&set_filter=1".
  	 */
  	private String queryStr;
	
	/**
	 * Group option fetched with each grouped page; prepareData reads its selected key to decide
	 * which issue field labels each header. Set back to null whenever the grouped list is rebuilt.
	 */
	private GroupBean group;

	@SuppressLint("HandlerLeak")
	private Handler issueEditMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// EDIT_SUCCESS reloads the list with scrolling enabled and confirms; EDIT_FAIL shows
			// the newline-joined server errors that IssueUpdateAsyncTask put in msg.obj.
			switch (msg.what) {
			case EDIT_SUCCESS:
				reloadList(true);
				Toast.makeText(parentActivity,
						getString(R.string.notice_successful_update),
						Toast.LENGTH_SHORT).show();
				break;
			case EDIT_FAIL:
				Toast.makeText(parentActivity, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Puts siteName and projectId in the arguments, where onCreateView reads them back; the
	 * activity is kept only in a field.
	 */
	public static IssueListFragment getInstance(FragmentActivity activity, String siteName, int projectId){
		 Bundle bundle = new Bundle();
		 bundle.putString("siteName", siteName);
		 bundle.putInt("projectId" ,projectId);
		 IssueListFragment issueListFragment = new IssueListFragment();
		 issueListFragment.setArguments(bundle);
		 issueListFragment.parentActivity = activity;

		 return issueListFragment;
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(parentActivity == null){
			parentActivity = getActivity();
			
		}
		
		// The arguments bundle must be set: both the site lookup and projectId come from it.
		site = Site.findSite(parentActivity, getArguments().getString("siteName"));
		projectId = getArguments().getInt("projectId");	

		View view = inflater.inflate(R.layout.fragment_issue_list, container, false);
		// Three sources: without query mode, all issues of the project; with it, the saved query
		// scoped to the project, or, when the app-query flag is set, the same query with no
		// project. Both query branches pass 100.
		if(!PreferenceUtil.getIsQueryInAllIssue(projectId)){
			issues = site.allIssues(projectId);	
		}else{
			if(!PreferenceUtil.getIsQueryInAllIssueAppQuery(projectId)){
				issues = site.allQueryIssues(projectId, PreferenceUtil.getProjectQuery(projectId),100);
			}else{
				issues = site.allQueryIssues(PreferenceUtil.getProjectQuery(projectId),100);
			}
		}
		queryStr = PreferenceUtil.getProjectQuery(projectId);
		
		issueContainer = (LinearLayout) view.findViewById(R.id.container_issue);
		expandableContainer = (LinearLayout) view.findViewById(R.id.container_expandable);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		totalCountText = (TextView) view.findViewById(R.id.text_total_count);

		/*List View*/
		listView = (ListView) view.findViewById(R.id.list_issue);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView v, int scrollState) { }

			public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is on screen. With 25 items, first visible 18 and 7
				// visible, 25 - 18 = 7 <= 7, so the next page loads unless none remains or a load
				// is already running.
				if(totalItemCount > 0 && totalItemCount - firstVisibleItem <= visibleItemCount) {
					if (issues.moreAvailable() && !isLoadingMore) {
						getIssueList(false);
					}
				}
			}
		});
		
		

		// Flat-list status click: the position is checked against issues, then the issue's edit
		// form is requested from the site URL plus "/issues/<id>/edit", with the id also passed as
		// a string.
		issueListListener = new IssueListListener() {

			@Override
			public void onClickStatus(int groupPosition, int position, View v) {

				if(issues.size() > position && position >= 0 ){

					progressBar.setVisibility(View.VISIBLE);

					new DownloadEditForm((Issue) issues.get(position), v, position).execute(
							site.getSiteUrl() +"/issues/"+issues.get(position).getRemoteId() +"/edit",
							Integer.toString(issues.get(position).getRemoteId()));
				}

			}

		};

		// This adapter gets the listener object made just above; the field is reassigned below to
		// the grouped listener, which does not change the object handed over here.
		adapter = new IssueListAdapter(getActivity(), issueListListener);

		listView.setAdapter(adapter);
		// Rows map one-to-one to adapter items; the detail screen is opened for a result with
		// request code ISSUE_DETAIL.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Issue r_issue = (Issue)adapter.getItem(position);
				Intent intent = new Intent(getActivity(), IssueDetailActivity.class);
				intent.putExtra("siteName", site.getName());
				intent.putExtra("issue_id", r_issue.getRemoteId());
				startActivityForResult(intent, ISSUE_DETAIL);
			}
		});
		
		// The title shows the saved query's name in both modes; refreshList updates it only in
		// grouped mode.
		CustomTextView title = (CustomTextView)view.findViewById(R.id.query_title);
		title.setText(PreferenceUtil.getProjectQueryName(projectId));
		
	
		/*Expandable List View*/
		expandableListView = (ExpandableListView) view.findViewById(R.id.list_issue_ex);
		expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Same end-of-list test as the flat list, but loads the next grouped page.
				if(totalItemCount > 0 && totalItemCount - firstVisibleItem <= visibleItemCount) {
					if (issues.moreAvailable() && !isLoadingMore) {
						getExpandableIssueList();
					}
				}

			}
		});
		
		// Grouped-list status click: the issue is taken from expandableAdapter by group and child
		// position, with no range check, and its edit form is fetched as for the flat list.
		issueListListener = new IssueListListener() {

			@Override
			public void onClickStatus(int groupPosition, int position, View v) {
				
				progressBar.setVisibility(View.VISIBLE);
				new ExpandableDownloadEditForm((Issue)expandableAdapter.getChild(groupPosition, position),v, groupPosition, position).execute(
						site.getSiteUrl() +"/issues/"+((Issue)expandableAdapter.getChild(groupPosition, position)).getRemoteId() +"/edit",
						Integer.toString(((Issue)expandableAdapter.getChild(groupPosition, position)).getRemoteId()));
			}
		};

		// refreshList and reloadList later build their adapters from this same listener field.
		expandableAdapter = new ExpandableIssueListAdapter(parentActivity, headers, childs,issueListListener);
		expandableListView.setAdapter(expandableAdapter);
		
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {          	            
			@Override
			public boolean onChildClick(ExpandableListView l, View v, int groupPosition,
					int childPosition, long id) {
				Intent intent = new Intent(parentActivity, IssueDetailActivity.class);
				intent.putExtra("siteName", site.getName());
				intent.putExtra("issue_id", ((Issue)expandableAdapter.getChild(groupPosition, childPosition)).getRemoteId());
				intent.putExtra("projectId", projectId);
				// Unlike the flat list, this also passes projectId and uses request code 0;
				// returning false leaves the click unconsumed.
				startActivityForResult(intent, 0);
				
				return false;
			}
		});
		

		if(!PreferenceUtil.getIsQueryInAllIssue(projectId)){
			issueContainer.setVisibility(View.VISIBLE);
			expandableContainer.setVisibility(View.GONE);
		}else{
			issueContainer.setVisibility(View.GONE);
			expandableContainer.setVisibility(View.VISIBLE);
			
		}

		// Kept so that refreshList and the grouped task can find views after creation.
		allView = view;

		// The first load follows the mode: a flat page or a grouped page.
		if (issues.moreAvailable()) {
			if(!PreferenceUtil.getIsQueryInAllIssue(projectId)){
				getIssueList(false);
			}else{
				getExpandableIssueList();
			}
		} else {
			// Nothing more to load, so just fetch the columns.
			(new FetchColumnAsyncTask()).execute();
		}

		return view;
	}

	/**
	 * Drops the current issues and starts again, rereading the mode and saved query from
	 * preferences. The view must exist, since getView() is used directly.
	 */
	public void refreshList() {
		
		((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
		// The old list is destroyed before the field is replaced.
		issues.destroy();
		
		if(!PreferenceUtil.getIsQueryInAllIssue(projectId)){
			issues = site.allIssues(projectId);
			
			issueContainer.setVisibility(View.VISIBLE);
			expandableContainer.setVisibility(View.GONE);		
			getIssueList(false);
		}else{
			issueContainer.setVisibility(View.GONE);
			expandableContainer.setVisibility(View.VISIBLE);

			CustomTextView title = (CustomTextView)allView.findViewById(R.id.query_title);
			title.setText(PreferenceUtil.getProjectQueryName(projectId));
			queryStr = PreferenceUtil.getProjectQuery(projectId);
			if(!PreferenceUtil.getIsQueryInAllIssueAppQuery(projectId)){
				issues = site.allQueryIssues(projectId, PreferenceUtil.getProjectQuery(projectId),100);
			}else{
				issues = site.allQueryIssues(PreferenceUtil.getProjectQuery(projectId),100);
			}
			// Set back so that an empty result for the new query can show the empty message again.
			isFirstLoad = true;
			// New collections need a new adapter, because the old one was built around the old
			// objects.
			headers = new ArrayList<String>();
			childs = new HashMap<String, ArrayList<Object>>();
			group = null;
			expandableAdapter = new ExpandableIssueListAdapter(parentActivity, headers, childs,issueListListener);
		    expandableListView.setAdapter(expandableAdapter);
			
			getExpandableIssueList();
		}
	}

	/**
	 * Rebuilds the list after a status edit. Unlike refreshList it does not destroy the old issues
	 * list, and in grouped mode it keeps isFirstLoad, so an empty reload after the first load
	 * leaves the visibility as it was.
	 */
	public void reloadList (final boolean scrollEnable) {
		
		if(!PreferenceUtil.getIsQueryInAllIssue(projectId)){
			(new Handler()).postDelayed(new Runnable(){
				// Runs 400 ms later on a Handler made on the calling thread; it sets the same
				// adapter again and notifies it before loading into the new list.
				@Override
				public void run() {
					issues = site.allIssues(projectId);				
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					getIssueList(scrollEnable);					
				}
			}, 400);
		}else{
			headers = new ArrayList<String>();
			childs = new HashMap<String, ArrayList<Object>>();
			group = null;
			// Rereads the query so that a changed saved query is used in the request URLs.
			queryStr = PreferenceUtil.getProjectQuery(projectId);
			if(!PreferenceUtil.getIsQueryInAllIssueAppQuery(projectId)){
				issues = site.allQueryIssues(projectId, PreferenceUtil.getProjectQuery(projectId),100);
			}else{
				issues = site.allQueryIssues(PreferenceUtil.getProjectQuery(projectId),100);
			}
			expandableAdapter = new ExpandableIssueListAdapter(parentActivity, headers, childs,issueListListener);
		    expandableListView.setAdapter(expandableAdapter);
			
			getExpandableIssueList();
		}		
	}

	/**
	 * Marks a load as running and shows the progress bar; the task's onPreExecute then disables
	 * the list until its onPostExecute.
	 */
	private void getIssueList(boolean scrollEnable) {
		isLoadingMore = true;
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		listView.setEnabled(scrollEnable);
		(new IssueAsyncTask()).execute();
	}

	/**
	 * Grouped counterpart of getIssueList; it takes no scrollEnable argument.
	 */
	private synchronized void getExpandableIssueList() {
		
		// Cleared in ExpandableIssueAsyncTask.onPostExecute.
		isLoadingMore = true;
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		new ExpandableIssueAsyncTask().execute();
	}

	/**
	 * Flat-list page load: fetches the next page in the background, then starts
	 * FetchColumnAsyncTask, so columns are refreshed after every page and display runs only after
	 * both tasks.
	 */
	private class IssueAsyncTask extends AsyncTask<Void, Integer, BaseList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setEnabled(false);
		}
		
		@Override
		protected BaseList doInBackground(Void... voids) {
			// onPostExecute ignores the returned list; display() and listUpdateRunnable work from
			// issues itself.
			return issues.loadMore("issues");
		}
		
		@Override
		protected void onPostExecute(final BaseList result) {
			listView.setEnabled(true);
			(new FetchColumnAsyncTask()).execute();
		}		
	}
	
	/**
	 * Fetches the column row of the project's issues page, without the saved query, and hands it
	 * to display(). It also runs on its own when onCreateView finds nothing more to load.
	 */
	private class FetchColumnAsyncTask extends AsyncTask<Void, Integer, ArrayList<ColumnBean>> {
		@Override
		protected ArrayList<ColumnBean> doInBackground(Void... voids) {
			return site.requestColumnRow(getActivity(), site.getSiteUrl() + "/projects/" + projectId + "/issues");
		}
		
		@Override
		protected void onPostExecute(final ArrayList<ColumnBean> result) {
			if (columns != result) {
				// Keep the newly fetched columns
				columns = result;
			}
			Log.w("WARN", "FetchColume AsyncTask onPostExecute");
			display();
		}		
	}
		
	/**
	 * Grouped page load: fetches the columns, the group option and the next page on the worker
	 * thread, then updates the empty message at once and rebuilds the groups 300 ms later.
	 */
	private class ExpandableIssueAsyncTask extends AsyncTask<Void, Integer, BaseList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setEnabled(false);
		}
		
		@Override
		protected BaseList doInBackground(Void... voids) {
			
			// A projectId of -1 uses the site-wide /issues URL; any other value uses the project's
			// own. Both requests carry the saved query and set_filter=1.
			if(projectId == -1){
				columns = site.requestColumnRow(parentActivity, site.getSiteUrl()+"/issues"+queryStr+"&set_filter=1");
				group = site.requestGroup(parentActivity, site.getSiteUrl() +"/issues"+queryStr+"&set_filter=1");
			}else{
				columns = site.requestColumnRow(parentActivity, site.getSiteUrl()+"/projects/"+projectId+"/issues"+queryStr+"&set_filter=1");	
				group = site.requestGroup(parentActivity, site.getSiteUrl() +"/projects/"+projectId+"/issues"+queryStr+"&set_filter=1");
			}
			
				return issues.loadMore("issues");
			
		}
		
		@Override
		protected void onPostExecute(final BaseList result) {
			
			((ProgressBar)allView.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
			// The empty message appears only on a first load with no issues; an empty result on a
			// later load leaves the display as it was. If there are any issues, the message is
			// hidden and the list shown.
			if(issues.size() == 0){
				if (isFirstLoad) {
					((LinearLayout)allView.findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
					((LinearLayout)allView.findViewById(R.id.layout_empty_message)).bringToFront();
					expandableListView.setVisibility(View.GONE);
				}
			}else{
				((LinearLayout)allView.findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
				expandableListView.setVisibility(View.VISIBLE);
			
			}
			
			// Cleared here, before the delayed update, so a scroll during those 300 ms can start
			// another grouped load.
			isLoadingMore = false;
			isFirstLoad = false;

			listUpdateHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					// Only this page's result is sorted into childs, while headers are collected
					// from all of issues.
					prepareData(result);
					// The columns written by doInBackground are pushed before notifying. The host
					// must be an IssueActivity for the cast a few lines below.
					expandableAdapter.putColumns(columns);
					
					expandableAdapter.notifyDataSetChanged();
					
					progressBar.setVisibility(View.GONE);
					((IssueActivity)parentActivity).loadActivitiesAndNews();
					listView.setEnabled(true);
				}

			}, 300);
		}		
	}
	
	/**
	 * Shows either the empty message or the total for the flat list, then posts listUpdateRunnable
	 * after 500 ms in both cases. While detached from an activity it does nothing, so a late task
	 * result is dropped.
	 */
	private void display() {
		if (getActivity() != null) {
			if (issues.getSize() == 0) {				
				((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
				((LinearLayout)getView().findViewById(R.id.layout_empty_message)).bringToFront();
				totalCountText.setText("");
			} else {
				((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
				// The total text is the label followed by getTotal(); for a total of 42 it ends in
				// "42".
				totalCountText.setText(getString(R.string.label_total_time)+Integer.toString(issues.getTotal()));
				adapter.putColumns(columns);
			}
			
			listUpdateHandler.postDelayed(listUpdateRunnable, 500);
		}
	}

	/**
	 * Fetches one issue's edit-form settings for the flat list. The params are the edit URL and
	 * the issue id as a string, parsed back with Integer.parseInt. The list is disabled while the
	 * task runs.
	 */
	private class DownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean> >{
		private int position;
		private View view;
		private Issue issue = null;

		public DownloadEditForm(Issue issue, View v, int position){
			super();
			this.issue = issue;
			this.position = position;
			view = v;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setEnabled(false);
		}

		@Override
		protected ArrayList<SettingBean> doInBackground(String... params) {

			ArrayList<SettingBean> returnBeans = null;
			// Without an activity no request is made and null is returned, which onPostExecute
			// reports as a fetch failure.
			if(parentActivity != null)
				returnBeans = site.requestIssueEditForm(parentActivity, params[0], Integer.parseInt(params[1]) );

			return returnBeans;
		}

		@Override
		protected void onPostExecute(ArrayList<SettingBean> result) {

			// Nothing is touched once this fragment has left its activity.
			if(getActivity() != null){

				progressBar.setVisibility(View.GONE);
				// On success, editIssueStatus looks the issue up again by position in issues.
				if( result != null ){

					/*Update issue.settingBeans */
					if( issue.settingBeans != null){
						// The fetched settings replace the issue's previous ones, so the dialog
						// offers only the current options.
						issue.settingBeans.clear();
					}

					issue.settingBeans.addAll(result);

					/*show the status edit dialog*/
					editIssueStatus(view, position);
				}else{			
					Toast.makeText(getActivity(), "Can't fetch Status", Toast.LENGTH_LONG).show();
				}

				// Re-enabled on both outcomes, undoing onPreExecute.
				listView.setEnabled(true);
			}
		}		
	}
	
	/**
	 * Grouped-list counterpart of DownloadEditForm, keyed by group and child position; it does not
	 * disable the list while it runs.
	 */
	private class ExpandableDownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean> >{
		private int position;
		private int groupPosition;
		private View view;
		private Issue issue = null;

		public ExpandableDownloadEditForm(Issue issue, View v,int groupPosition ,int position){
			super();
			this.issue = issue;
			this.position = position;
			this.groupPosition = groupPosition;
			view = v;
		}

		@Override
		protected ArrayList<SettingBean> doInBackground(String... params) {

			ArrayList<SettingBean> returnBeans = null;
			if(parentActivity != null)
				returnBeans = site.requestIssueEditForm(parentActivity, params[0], Integer.parseInt(params[1]) );

			return returnBeans;
		}

		@Override
		protected void onPostExecute(ArrayList<SettingBean> result) {

			// On success the dialog opens for the child at the stored positions; on failure a
			// toast is shown only while attached.
			if( result != null ){

				/*Update issue.settingBeans */
				if( issue.settingBeans != null){
					issue.settingBeans.clear();
				}
				issue.settingBeans.addAll(result);

				progressBar.setVisibility(View.GONE);
				/*show the status edit dialog*/
				editIssueStatus(view, groupPosition, position);
			}else if(getActivity() != null){
				progressBar.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "Can't fetch Status", Toast.LENGTH_LONG).show();
			}
		}		
	}

	/**
	 * Opens the status dialog only if the edit form produced at least one setting; an empty or
	 * null set does nothing. The overload below does the same for a child taken from
	 * expandableAdapter.
	 */
	private void editIssueStatus(View view, int position){

		Issue editIssue = (Issue)issues.get(position);
		if(editIssue.settingBeans != null && editIssue.settingBeans.size() > 0){
			showEditDialog("status_id", editIssue.getStatus().getName(), view, editIssue);
		}
	}
	private void editIssueStatus(View view, int groupPosition, int position){

		Issue editIssue = (Issue) expandableAdapter.getChild(groupPosition, position);
		if(editIssue.settingBeans != null && editIssue.settingBeans.size() > 0){
			showEditDialog("status_id", editIssue.getStatus().getName(), view, editIssue);
		}
	}

	/**
	 * Sends the status chosen in the dialog. The content of the last status_id bean becomes the
	 * body: content "5" gives {"issue":{"status_id":"5"}}, sent for the issue's remote id. With no
	 * status_id bean, nothing is sent.
	 */
	private void editDetail(Issue issue){

		JSONObject sendJson = new JSONObject();
		JSONObject sendBodyJson = new JSONObject();

		try {

			String status = null;
			for(SettingBean settingBean : issue.settingBeans){

				if(settingBean.getKey().equals("status_id")){
					status = settingBean.getContent();
				}
			}

			if(status != null){
				sendBodyJson.put("status_id", status);
				sendJson.put("issue", sendBodyJson);
				new IssueUpdateAsyncTask(sendJson.toString()).execute(issue.getRemoteId());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a single-choice dialog for the first setting whose key matches key, with the issue's
	 * current status preselected. OK after a choice stores that option's value in the bean and
	 * sends it through editDetail; OK without a choice, or Cancel, sends nothing.
	 */
	private void showEditDialog(String key, String Value, final View v, final Issue issue ){

		try{
			// Nothing is shown without edit_issues on the issue's own project. Any exception here is
			// logged and dropped.
			if(site.isHasPermission(issue.getProjectId(), "edit_issues")){

				for(final SettingBean bean : issue.settingBeans){
					if(key.equals(bean.getKey()) ){
						// The names follow option order, so a dialog index maps straight back into
						// bean.getOptions().
						String[] listString = getListString(bean);
						// Preselects the last option whose name equals the current status, or 0 if
						// none does. Options New, In Progress, Closed with status In Progress give
						// 1.
						int selectPosition = 0;
						for(int i = 0 ; i < listString.length ; i++){
							if(listString[i].equals(issue.getStatus().getName())){
								selectPosition = i;
							}
						}
						// A choice left on the view by an earlier dialog is not this one's.
						v.setTag(null);

						Dialog dialog = new AlertDialog.Builder(parentActivity)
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
								// The tag holds the index tapped in this dialog. Tapping Closed in
								// the example above leaves 2, so option 2's value is written into
								// the bean.
								if(v.getTag() != null){
									bean.setContent(bean.getOptions().get((Integer) v.getTag()).getValue());
									editDetail(issue);
								}

								dialog.dismiss();
							} 
						}).setNegativeButton(getString(android.R.string.cancel), null).create(); 

						dialog.show();
						break;
					}
				}
			}
		}catch(Exception e){	
			e.printStackTrace();
		}

	}

	/**
	 * One entry per option, holding its display name.
	 */
	private String[] getListString(SettingBean bean){

		String[] listString = new String[bean.getOptions().size()];
		for(int i = 0 ; i < bean.getOptions().size() ; i++){
			listString[i] = bean.getOptions().get(i).getName();
		}
		return listString;
	}


	/**
	 * Sends the JSON body for one issue id and turns the server reply into an EDIT_SUCCESS or
	 * EDIT_FAIL message for issueEditMsgHandler.
	 */
	private class IssueUpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {
		String content;

		public IssueUpdateAsyncTask(String content){
			this.content = content;
		}

		@Override
		protected NetworkResult doInBackground(Integer... params) {
			return site.updateIssue(params[0], content);
		}

		@Override
		protected void onPostExecute(NetworkResult networkResult) {
			try{
				Message message = new Message();
				if(TextUtils.isEmpty(networkResult.response)){	// Success response shows no body.
					message.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(message);
				} else {
					// A non-empty body counts as success unless it is JSON with an errors entry.
					// Each error goes on its own line, so errors A and B give "A\nB". If parsing
					// fails, or networkResult is null, the exception is printed and no message is
					// sent, so no toast appears.
					JSONObject result = new JSONObject(networkResult.response);
					if(result.has("errors")){
						JSONArray array = new JSONArray(result.get("errors").toString());
						StringBuilder builder = new StringBuilder();
						for(int i=0;i<array.length();i++){
							if (i>0) builder.append("\n");
							builder.append(array.get(i).toString());
						}

						message.what = EDIT_FAIL;
						message.obj = builder.toString();
						issueEditMsgHandler.sendMessage(message);
					} else {
						message.what = EDIT_SUCCESS;
						issueEditMsgHandler.sendMessage(message);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
	
	// Collects group headers from the loaded issues, then sorts the result issues under each header.
	private void prepareData(BaseList result){
		
		// First phase: every loaded issue, not only this page's, adds its label for the selected
		// group key. An issue without that field adds the label_none header. done_ratio labels are
		// the ratio as a number string and never none. An unknown key adds nothing, and any
		// exception ends the scan.
		try{			
			for(int i=0; i < issues.size(); i++){
				
			    Issue issue = (Issue)issues.get(i);
				// With key status and issues New, Closed, New and one with no status, headers
				// become New, Closed, none in that order.
				if(group.getKeyOfSelectedOption().equals("fixed_version")){

					if(issue.getFixedVersion() != null ){
						if(!headers.contains(issue.getFixedVersion().getName())){
							headers.add(issue.getFixedVersion().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}


				}else if(group.getKeyOfSelectedOption().equals("project")){

					if(issue.getProject() != null ){
						if(!headers.contains(issue.getProject().getName())){
							headers.add(issue.getProject().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("tracker")){

					if(issue.getTracker() != null ){
						if(!headers.contains(issue.getTracker().getName())){
							headers.add(issue.getTracker().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("status")){

					if(issue.getStatus() != null ){
						if(!headers.contains(issue.getStatus().getName())){
							headers.add(issue.getStatus().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("priority")){

					if(issue.getPriority() != null ){
						if(!headers.contains(issue.getPriority().getName())){
							headers.add(issue.getPriority().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("author")){

					if(issue.getAuthor() != null ){
						if(!headers.contains(issue.getAuthor().getName())){
							headers.add(issue.getAuthor().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("assigned_to")){

					if(issue.getAssignedTo() != null ){
						if(!headers.contains(issue.getAssignedTo().getName())){
							headers.add(issue.getAssignedTo().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("category")){

					if(issue.getCategory() != null ){
						if(!headers.contains(issue.getCategory().getName())){
							headers.add(issue.getCategory().getName());
						}
					}else{
						if(!headers.contains(getString(R.string.label_none))){
							headers.add(getString(R.string.label_none));
						}
					}

				}else if(group.getKeyOfSelectedOption().equals("done_ratio")){
					if(!headers.contains(Integer.toString(issue.getDoneRatio()))){
						headers.add(Integer.toString(issue.getDoneRatio()));
					}						
				}				
			
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}

		
		
		// Second phase: only result, the newest page, is sorted under the headers.
		try{
			// With no headers, or with the none header alone, every result issue goes under none.
			if(headers.size() == 0 || (headers.size() == 1 && getString(R.string.label_none).equals(headers.get(0)) ) ){
				if(!headers.contains(getString(R.string.label_none))){
					headers.add(getString(R.string.label_none));
				}
				ArrayList<Object> tempArr = new ArrayList<Object>();
				for(int j = 0 ; j < result.size(); j ++){
					tempArr.add(result.get(j));
				}
	
				childs.put(getString(R.string.label_none), tempArr);
			}else{
				// Otherwise each result issue joins the list of the header equal to its label, and
				// issues lacking the field go into noneArray once, however many headers are
				// scanned.
				ArrayList<Object> noneArray = new ArrayList<Object>();
						
				for(int i=0 ; i<headers.size(); i++){
					ArrayList<Object> tempChilds = new ArrayList<Object>();
					for(int j = 0 ; j < result.size(); j ++){
	
						Issue issue = (Issue)result.get(j);
	
						if(group.getKeyOfSelectedOption().equals("fixed_version")){
	
							if(issue.getFixedVersion() != null ){
								if(headers.get(i).equals(issue.getFixedVersion().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
	
						}else if(group.getKeyOfSelectedOption().equals("project")){
	
							if(issue.getProject() != null ){
								if(headers.get(i).equals(issue.getProject().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("tracker")){
	
							if(issue.getTracker() != null ){
								if(headers.get(i).equals(issue.getTracker().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("status")){
	
							if(issue.getStatus() != null ){
								if(headers.get(i).equals(issue.getStatus().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("priority")){
	
							if(issue.getPriority() != null ){
								if(headers.get(i).equals(issue.getPriority().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("author")){
	
							if(issue.getAuthor() != null ){
								if(headers.get(i).equals(issue.getAuthor().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("assigned_to")){
	
							if(issue.getAssignedTo() != null ){
								if(headers.get(i).equals(issue.getAssignedTo().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("category")){
	
							if(issue.getCategory() != null ){
								if(headers.get(i).equals(issue.getCategory().getName())){
									tempChilds.add(result.get(j));
								}
							}else{
								if(!noneArray.contains(result.get(j))){
									noneArray.add(result.get(j));
								}
							}
	
						}else if(group.getKeyOfSelectedOption().equals("done_ratio")){
	
							if(headers.get(i).equals(Integer.toString(issue.getDoneRatio()))){
								tempChilds.add(result.get(j));
							}
	
						}
						
					}
									
					// In the example, New gets issues 1 and 3 and Closed gets 2. When the none
					// header's own turn puts an empty list, the noneArray put just after puts
					// issue 4 back under it.
					childs.put(headers.get(i), tempChilds);
					
					if(noneArray.size() > 0 ){
						childs.put(getString(R.string.label_none), noneArray);
					}
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		


	}
}
