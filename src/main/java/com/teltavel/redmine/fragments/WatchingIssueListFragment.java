/*
 * Shows a paged list of the issues the current user watches in one project of one site, and lets
 * the user change an issue's status from that list. onCreateView reads the site and project from
 * the arguments and starts loading. Each page load runs IssueAsyncTask, which chains to
 * FetchColumnAsyncTask, which calls display after delays. A status edit runs DownloadEditForm,
 * then a choice dialog, then IssueUpdateAsyncTask, whose outcome reaches issueEditMsgHandler. The
 * tasks share the issues list, the columns and the isLoadingMore flag.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.controllers.IssueListAdapter;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.IssueListListener;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchingIssueListFragment extends BaseFragment {
	/**
	 * Paged list of watched issues; loadMore adds pages to it, and reloadList calls destroy on it
	 * before loading again.
	 */
	private BaseList issues;
	private Site site;
	private TextView totalCountText;
	private ProgressBar progressBar;
	private ListView listView;
	private View view;
	private IssueListAdapter adapter;
	private ArrayList<ColumnBean> columns;
	
	private int projectId;
	
	private FragmentActivity parentActivity;
	
	private IssueListListener issueListListener;
	
	/**
	 * Set in the background when a page load starts and cleared only when the column fetch that
	 * follows it finishes, so it spans both tasks.
	 */
	private boolean isLoadingMore = false;
	
	/**
	 * Receives update outcomes from IssueUpdateAsyncTask. On success it reloads the whole list so
	 * the new status shows. On failure it toasts the error text it was given.
	 */
	@SuppressLint("HandlerLeak") private Handler issueEditMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case EDIT_SUCCESS:
				reloadList();
				Toast.makeText(parentActivity, getString(R.string.notice_successful_update), Toast.LENGTH_SHORT).show();
				break;
			case EDIT_FAIL:
				Toast.makeText(parentActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * siteName and projectId go into the arguments bundle so onCreateView can read them.
	 * parentActivity is set directly on the instance and is not kept in that bundle.
	 */
	public static WatchingIssueListFragment getInstance(FragmentActivity act, String siteName, int projectId) {
		WatchingIssueListFragment myFragment = null;
		
		Bundle bundle = new Bundle();
		bundle.putString("siteName", siteName);
		bundle.putInt("projectId", projectId);
		myFragment = new WatchingIssueListFragment();
		myFragment.setArguments(bundle);
		myFragment.parentActivity = act;
		
		return myFragment;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Falls back to the attached activity when the factory's activity reference is not set.
		if(parentActivity == null) {
			parentActivity = getActivity();
		}
		site = Site.findSite(parentActivity, getArguments().getString("siteName"));
		projectId = getArguments().getInt("projectId");
		
		view = inflater.inflate(R.layout.fragment_issue_list, container, false);
		
		issues = site.allWatchingIssues(projectId);
		
		totalCountText = (TextView)view.findViewById(R.id.text_total_count);
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		listView = (ListView)view.findViewById(R.id.list_issue);
		
		// Tapping an issue's status first fetches that issue's edit form from <site
		// url>/issues/<id>/edit. The id is also passed as a string because DownloadEditForm parses
		// it back into an int.
		issueListListener = new IssueListListener() {
			@Override
			public void onClickStatus(int groupPosition, int position, View view) {
				progressBar.setVisibility(View.VISIBLE);
				if (position >= 0 && position <= issues.size()) {
					DownloadEditForm form;
					form = new DownloadEditForm((Issue)issues.get(position), view, position);
					form.execute(site.getSiteUrl() + "/issues/" + issues.get(position).getRemoteId() + "/edit", Integer.toString(issues.get(position).getRemoteId()));
				}
			}
		};
	    
		adapter = new IssueListAdapter(getActivity(), issueListListener);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row is visible. For example, with 20 rows,
				// first visible 12 and 8 visible, 20 - 12 = 8 <= 8, so getIssueList runs if more
				// pages remain.
				if (totalItemCount > 0 && totalItemCount - firstVisibleItem <= visibleItemCount && issues.moreAvailable()) {
					getIssueList();
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				try {
					// A failed lookup or cast is only printed, so the tap does nothing.
					Issue issue = (Issue)adapter.getItem(position);
					Intent intent = new Intent(getActivity(), IssueDetailActivity.class);
		    		intent.putExtra("siteName", site.getName());
		    		intent.putExtra("issue_id", issue.getRemoteId());
		    		intent.putExtra("projectId", projectId);
		    		startActivityForResult(intent , ISSUE_DETAIL);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// If no further page is reported, no issue request is made. Only the columns are fetched,
		// and display shows whatever issues already holds.
		if (issues.moreAvailable()) {
			getIssueList();
		} else {
			FetchColumnAsyncTask fetchColumnAsyncTask = new FetchColumnAsyncTask();
			fetchColumnAsyncTask.execute();
		}
		
		return view;
	}
	
	public void reloadList() {
		issues.destroy();
		getIssueList();
	}
	
	/**
	 * bringToFront keeps the bar drawn above the list while loading.
	 */
	private void getIssueList() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		IssueAsyncTask issueAsync = new IssueAsyncTask();
		issueAsync.execute();
	}
	
	private void display() {
		// Runs 400 ms later on a Handler of the calling thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {	
					// An empty list shows the empty message and blanks the count. Otherwise the
					// message is hidden, the total is shown and the columns are passed to the
					// adapter.
					if(issues.getSize() == 0) {
						((LinearLayout)view.findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
						((LinearLayout)view.findViewById(R.id.layout_empty_message)).bringToFront();
						totalCountText.setText("");
					} else {
						((LinearLayout)view.findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
						totalCountText.setText(getString(R.string.label_total_time) + Integer.toString(issues.getTotal()));
			    		adapter.putColumns(columns);
					}		    		
		    		// Items are set in both branches, so an empty result also replaces what the
		    		// adapter showed before.
		    		adapter.setItems(issues);
		    		progressBar.setVisibility(View.GONE);
				} catch(Exception e) {
					// Errors here, such as a missing view, are only printed.
					e.printStackTrace();
				}
			}
		}, 400);
	}
	
	private class FetchColumnAsyncTask extends AsyncTask<Void, Integer, ArrayList<ColumnBean>> {
		@Override
		protected ArrayList<ColumnBean> doInBackground(Void... params) {
			// Requests the column layout for the project's watched-issues page.
			return site.requestColumnRow(getActivity(), site.getSiteUrl() + "/projects/" + projectId + "/issues?watcher_id=me");
		}
		
		@Override
		protected void onPostExecute(ArrayList<ColumnBean> result) {
			// Skips the UI update when the fragment has no activity. Otherwise it waits another
			// 400 ms, so with display's own delay the list changes about 800 ms after the columns
			// arrive.
			if(getActivity() != null) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (columns != result) {
							columns = result; 
						}
						
						// Re-enables the list that IssueAsyncTask disabled and ends the loading
						// span.
						listView.setEnabled(true);
						isLoadingMore = false;
			    		display();
					}
				}, 400);
			}
		}
	}
	
	private class IssueAsyncTask extends AsyncTask<Void, Integer, BaseList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks row taps while a page is loading.
			listView.setEnabled(false);
		}
		
		@Override
		protected BaseList doInBackground(Void... params) {
			if(isLoadingMore) {
				cancel(true);
			}
			isLoadingMore = true;
			
			// Runs on the background thread and adds the next page to issues.
			return issues.loadMore("issues");
		}
		
		@Override
		protected void onPostExecute(BaseList result) {
			// Every page load is followed by a column fetch, and only that fetch leads to display.
			FetchColumnAsyncTask fetchColumnAsyncTask = new FetchColumnAsyncTask();
			fetchColumnAsyncTask.execute();
		}
	}
	
	private void editIssueStatus(View v, int position) {		
		Issue editIssue = (Issue)issues.get(position);
		
		// The dialog opens only if the downloaded edit form produced settings.
		if (editIssue.settingBeans != null && editIssue.settingBeans.size() > 0) {		
			showEditDialog("status_id", editIssue.getStatus().getName(), v, editIssue);
		}
	}
	
	/**
	 * Builds {"issue":{"status_id":<content>}} from the issue's status_id setting. If several
	 * beans match, the last one wins. If none matches, nothing is sent.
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
								
				IssueUpdateAsyncTask updateTsak = new IssueUpdateAsyncTask(sendJson.toString());
				updateTsak.execute(issue.getRemoteId());
			}

		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showEditDialog(String key, String Value, View v, Issue issue) {
		// Without the edit_issues permission for the project, no dialog appears.
		if (site.isHasPermission(projectId, "edit_issues")) {
			for (SettingBean bean : issue.settingBeans) {
				if (key.equals(bean.getKey())) {
					String[] listString = getListString(bean);
	
					// Preselects the option whose name equals the current status name. If none
					// matches, the first row is preselected. Only the first bean with the key is
					// used.
					int selectPosition = 0;
					for (int i = 0; i < listString.length; i++) {
						if (listString[i].equals(issue.getStatus().getName())) {
							selectPosition = i;
						}
					}
					// A choice left on the view by an earlier dialog is not this one's.
					v.setTag(null);
	
					final SettingBean tempBean = bean;
					final Issue tempIssue = issue;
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
								// Pressing OK without picking a row leaves the tag null, so no
								// update is sent.
								if (v.getTag() != null) {
									int statusTagNum = (Integer)((CustomTextView)v).getTag();
									
									// The tag is an index into the options, in the same order that
									// getListString used. For example, picking row 2 stores
									// options.get(2).getValue() as the new status.
									tempBean.setContent(tempBean.getOptions().get(statusTagNum).getValue());
									
									EditDetail(tempIssue);
									dialog.dismiss();
								}
							}
						}).setNegativeButton(getString(android.R.string.cancel), null).create();
					
					dialog.show();								
	
					break;
				}
			}
		}
	}
	
	/**
	 * Option names are kept in option order, so a dialog row index equals an option index.
	 */
	private String[] getListString(SettingBean bean) {
		String[] listString = new String[bean.getOptions().size()];
		for (int i = 0; i < bean.getOptions().size(); i++) {
			listString[i] = bean.getOptions().get(i).getName();
		} 
		return listString;
	}
	/**
	 * Its parameters are the edit-form URL and the issue id as a string. It keeps the tapped
	 * issue, view and position for the dialog that follows.
	 */
	private class DownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean>> {
		
		private Issue issue = null;
		private int position;
		private View view;
		
		public DownloadEditForm(Issue issue, View v, int position) {
			this.issue = issue;
			this.position = position;
			this.view = v;
		}
        @SuppressWarnings("unchecked")
		@Override
        protected ArrayList<SettingBean> doInBackground(String... params) {
        	// With no activity it returns null, and onPostExecute then skips the dialog.
        	if(parentActivity != null) {
        		return site.requestIssueEditForm(parentActivity, params[0], Integer.parseInt(params[1])); 
        	}
        	
        	return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<SettingBean> result) {
			if (result != null) {
	        	new Handler().postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
	    				// Replaces the earlier settings instead of appending, so repeated taps do
	    				// not duplicate beans.
	    				if (issue.settingBeans != null) issue.settingBeans.clear();
	    				
	    				issue.settingBeans.addAll(result);
	    				progressBar.setVisibility(View.GONE);
	    				
	    				editIssueStatus(view, position);
	    			}
	    		}, 400);		
			}
        }

    }
	
	private class IssueUpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {
		
		/**
		 * JSON body sent as the update for the issue id given to execute.
		 */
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
				
				// An empty response counts as success. Otherwise the response is parsed as JSON.
				if(TextUtils.isEmpty(networkResult.response) == true) {
					message.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(message);
				} else {
					JSONObject jsonObject = new JSONObject(networkResult.response);
					
					// An "errors" array fails the edit, with its entries joined by newlines. For
					// example, two entries produce "first\nsecond". JSON without "errors" counts
					// as success.
					if(jsonObject.has("errors")) {
						JSONArray jsonArray = new JSONArray(jsonObject.get("errors").toString());
						StringBuilder strBuilder = new StringBuilder();
						for(int i = 0; i < jsonArray.length(); i++) {
							if(i > 0) {
								strBuilder.append("\n");	
							}
							strBuilder.append(jsonArray.get(i).toString());
						}
						
						message.what = EDIT_FAIL;
						message.obj = strBuilder.toString();
						
						issueEditMsgHandler.sendMessage(message);
					} else {
						message.what = EDIT_SUCCESS;
						issueEditMsgHandler.sendMessage(message);
					}
				}
			} catch(Exception e) {
				// A parse failure or null result is only printed, so no message is sent and no
				// toast appears.
				e.printStackTrace();
			}
		}
	}
}
