/*
 * Shows the issues matched by a saved query as an expandable list whose groups follow the grouping
 * field the server reports for that query. onCreate reads the site, query and optional project id,
 * builds the issue list and wires the list view and adapter. Each load runs IssueAsyncTask, which
 * fetches the columns, the grouping and the next page in the background. prepareData then fills
 * the headers and childs collections that the adapter shares, and listUpdateRunnable hands the
 * columns over after a delay. Tapping a status runs a chain: DownloadEditForm fetches the edit
 * options, a single-choice dialog collects a choice, and IssueUpdateAsyncTask sends it, with the
 * outcome reported through issueEditMsgHandler.
 */
package com.teltavel.redmine.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.beans.GroupBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.controllers.ExpandableIssueListAdapter;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.IssueListListener;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueListActivity extends BaseActivity {
	/**
	 * Values for Message.what that IssueUpdateAsyncTask posts to issueEditMsgHandler: success
	 * reloads the list, failure shows the server's error text.
	 */
	public static final int EDIT_SUCCESS = 0;
	public static final int EDIT_FAIL = 1;
	/**
	 * onActivityResult compares this value against the resultCode it receives.
	 */
	private static final int EDIT_ISSUE = 2001;

	/**
	 * Static flag that onResume clears and onDestroy sets, so it tracks whether the latest
	 * instance has been destroyed.
	 */
	public static boolean isFinish = false;

	private Site site;
	/**
	 * Paged issue list created in onCreate; loadMore fetches the next page and destroy is called
	 * before a full reload.
	 */
	private BaseList issues;
	private String query;
	private int projectId;
	private ArrayList<ColumnBean> columns;
	private GroupBean group;

	/**
	 * isFirstLoad limits the empty-list message to the first completed load. isLoadingMore stops
	 * the scroll listener from starting another load until IssueAsyncTask.onPostExecute clears it.
	 */
	private boolean isFirstLoad = true;
	private boolean isLoadingMore = false;

	private ProgressBar progressBar;
	private ExpandableListView listView;
	private ExpandableIssueListAdapter adapter;

	/**
	 * Both collections are passed by reference to the adapter at construction, so prepareData's
	 * changes to them are what the list displays.
	 */
	private List<String> headers = new ArrayList<String>();
	private HashMap<String, ArrayList<Object>> childs = new HashMap<String, ArrayList<Object>>();

	private IssueListListener issueListListener;
	private Handler listUpdateHandler = new Handler();
	/**
	 * Posted 500 ms after prepareData runs. It gives the adapter the columns fetched in the
	 * background, hides the progress bar and re-enables the list that IssueAsyncTask.onPreExecute
	 * disabled.
	 */
	Runnable listUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.putColumns(columns);
			progressBar.setVisibility(View.GONE);
			listView.setEnabled(true);
		}
	};

	/**
	 * Sentinel for a missing projectId or issue_id extra; a projectId equal to it selects
	 * site-wide URLs instead of project URLs.
	 */
	private static final int EMPTY_VALUE = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sends an analytics event named for this screen each time the activity is created.
		SplunkMintManager.getInstance(this).sendEvent("load_issue_list");

		putContentView(R.layout.fragment_expand_issue_list);

		this.site = getSite();
		// Without a site nothing below can run, so the activity shows a toast and finishes; the
		// return keeps the view setup from running.
		if (this.site == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		this.query = getIntent().getStringExtra("query");
		this.projectId = getIntent().getIntExtra("projectId", EMPTY_VALUE);
		// A projectId extra scopes the query to one project; without it the query covers the whole
		// site. Both calls pass 100 as their last argument.
		if (this.projectId != EMPTY_VALUE) {
			this.issues = site.allQueryIssues(this.projectId, this.query, 100);
		} else {
			this.issues = site.allQueryIssues(this.query, 100);
		}
		// The screen title comes from the queryName extra, and the separate query title view is
		// hidden.
		putTitle(getIntent().getStringExtra("queryName"));
		((CustomTextView) findViewById(R.id.query_title)).setVisibility(View.GONE);

		// Retrieve progress bar
		this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Retrieve issue list view
		this.listView = (ExpandableListView) findViewById(R.id.list_issue_ex);
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row reaches the end of the data. For example, with
				// 50 items, the first visible at 40 and 10 visible, 50 - 40 = 10 <= 10, so a load
				// starts if more pages exist. Requiring totalItemCount > 0 skips the call made
				// while the list is still empty.
				if ((totalItemCount - firstVisibleItem) <= visibleItemCount) {
					if (issues.moreAvailable()) {
						if (isLoadingMore == false && totalItemCount > 0) {
							isLoadingMore = true;
							getIssueList();
						}
					}
				}
			}
		});

		// A status tap shows progress and fetches the issue's edit form from
		// "<siteUrl>/issues/<id>/edit". The id is also passed as a string, which DownloadEditForm
		// parses back to an int.
		this.issueListListener = new IssueListListener() {

			@Override
			public void onClickStatus(int groupPosition, int position, View view) {
				progressBar.setVisibility(View.VISIBLE);
				new DownloadEditForm((Issue) adapter.getChild(groupPosition, position), view, groupPosition, position).execute(site.getSiteUrl() + "/issues/" + ((Issue) adapter.getChild(groupPosition, position)).getRemoteId() + "/edit", Integer
						.toString(((Issue) adapter.getChild(groupPosition, position)).getRemoteId()));
			}
		};
		this.adapter = new ExpandableIssueListAdapter(this, this.headers, this.childs, this.issueListListener);
		this.listView.setAdapter(adapter);
		// Opens the detail screen with the site name, the issue's remote id and the projectId.
		// Returning false leaves the click unconsumed.
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(getBaseContext(), IssueDetailActivity.class);
				intent.putExtra("siteName", site.getName());
				intent.putExtra("issue_id", ((Issue) adapter.getChild(groupPosition, childPosition)).getRemoteId());
				intent.putExtra("projectId", projectId);
				startActivityForResult(intent, 0);
				return false;
			}
		});
		// The first page loads only when the list reports more data available; later pages are
		// loaded by the scroll listener.
		if (this.issues.moreAvailable()) {
			getIssueList();
		}
	}

	protected void onResume() {
		super.onResume();
		isFinish = false;
	}

	protected void onDestroy() {
		super.onDestroy();
		isFinish = true;
	}

	/**
	 * When resultCode matches EDIT_ISSUE and the returned issue_id is in the list, the list is
	 * cleared and loaded again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == EDIT_ISSUE) {
			int issueId = data.getIntExtra("issue_id", EMPTY_VALUE);
			for (int i = 0; i < issues.size(); ++i) {
				if (issues.get(i).getRemoteId() == issueId) {
					issues.destroy();
					getIssueList();
				}
			}
		}
	}

	/**
	 * Clears the list and loads it again from the first page; issueEditMsgHandler calls this after
	 * a successful edit.
	 */
	public void reloadList() {
		issues.destroy();
		getIssueList();
	}

	/**
	 * Each call starts a new IssueAsyncTask. The progress bar is brought to the front so it shows
	 * above the list or the empty-message layout.
	 */
	private synchronized void getIssueList() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		new IssueAsyncTask().execute();
	}

	/**
	 * The issue is looked up through the adapter again by its group and child positions. The
	 * dialog opens only once DownloadEditForm has filled settingBeans; the status_id key and the
	 * current status name choose the preselected option.
	 */
	private void editIssueStatus(View v, int groupPosition, int position) {
		Issue editIssue = (Issue) this.adapter.getChild(groupPosition, position);
		if (editIssue.settingBeans != null && editIssue.settingBeans.size() > 0) {
			this.showEditDialog("status_id", editIssue.getStatus().getName(), v, editIssue);
		}
	}

	/**
	 * First collects one header per distinct value of the grouping field, then fills childs for
	 * each header. Headers are collected from every issue held in issues, while group membership
	 * below is taken from result. An issue whose field is null adds the label_none header, except
	 * for done_ratio, which is always an int.
	 */
	private void prepareData(BaseList result) {
		for (int i = 0; i < issues.size(); ++i) {
			com.teltavel.redmine.core.beans.Issue issue = (com.teltavel.redmine.core.beans.Issue) this.issues.get(i);
			if (issue == null) {
				continue;
			}

			if (this.group.getKeyOfSelectedOption().equals("fixed_version")) {
				if (issue.getFixedVersion() != null) {
					if (this.headers.contains(issue.getFixedVersion().getName()) == false) {
						this.headers.add(issue.getFixedVersion().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("project")) {
				if (issue.getProject() != null) {
					if (this.headers.contains(issue.getProject().getName()) == false) {
						this.headers.add(issue.getProject().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("tracker")) {
				if (issue.getTracker() != null) {
					if (this.headers.contains(issue.getTracker().getName()) == false) {
						this.headers.add(issue.getTracker().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("status")) {
				if (issue.getStatus() != null) {
					if (this.headers.contains(issue.getStatus().getName()) == false) {
						this.headers.add(issue.getStatus().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("priority")) {
				if (issue.getPriority() != null) {
					if (this.headers.contains(issue.getPriority().getName()) == false) {
						this.headers.add(issue.getPriority().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("author")) {
				if (issue.getAuthor() != null) {
					if (this.headers.contains(issue.getAuthor().getName()) == false) {
						this.headers.add(issue.getAuthor().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("assigned_to")) {
				if (issue.getAssignedTo() != null) {
					if (this.headers.contains(issue.getAssignedTo().getName()) == false) {
						this.headers.add(issue.getAssignedTo().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("category")) {
				if (issue.getCategory() != null) {
					if (this.headers.contains(issue.getCategory().getName()) == false) {
						this.headers.add(issue.getCategory().getName());
					}
				} else {
					if (this.headers.contains(getString(R.string.label_none)) == false) {
						this.headers.add(getString(R.string.label_none));
					}
				}
			} else if (this.group.getKeyOfSelectedOption().equals("done_ratio")) {
				// done_ratio groups by its number as text, so issues at 30 percent fall under the
				// header "30".
				if (this.headers.contains(Integer.toString(issue.getDoneRatio())) == false) {
					this.headers.add(Integer.toString(issue.getDoneRatio()));
				}
			}
		}

		// When no header was found, or label_none is the only one, every issue in result goes into
		// a single label_none group. An unrecognised grouping key leaves headers empty and so
		// takes this path.
		if ((this.headers.size() == 0) || (this.headers.size() == 1 && getString(R.string.label_none).equals(this.headers.get(0)))) {
			if (this.headers.contains(getString(R.string.label_none)) == false) {
				this.headers.add(getString(R.string.label_none));
			}
			ArrayList<Object> tempArr = new ArrayList<Object>();
			for (int j = 0; j < result.size(); ++j) {
				tempArr.add(result.get(j));
			}
			this.childs.put(getString(R.string.label_none), tempArr);
		} else {
			// noneArray collects issues whose grouping field is null. Because result is scanned
			// once per header, the contains check keeps each such issue from being added again.
			ArrayList<Object> noneArray = new ArrayList<Object>();
			for (int i = 0; i < this.headers.size(); ++i) {
				ArrayList<Object> tempChilds = new ArrayList<Object>();
				for (int j = 0; j < result.size(); ++j) {
					com.teltavel.redmine.core.beans.Issue issue = (com.teltavel.redmine.core.beans.Issue) result.get(j);
					if (issue == null) {
						continue;
					}

					if (this.group.getKeyOfSelectedOption().equals("fixed_version")) {
						if (issue.getFixedVersion() != null) {
							if (this.headers.get(i).equals(issue.getFixedVersion().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("project")) {
						// Grouping by project also requires a non-empty project name for an issue
						// to be matched. A null project or null name sends the issue to noneArray.
						if (issue.getProject() != null && issue.getProject().getName() != null) {
							if (!TextUtils.isEmpty(issue.getProject().getName()) && this.headers.get(i).equals(issue.getProject().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("tracker")) {
						if (issue.getTracker() != null) {
							if (this.headers.get(i).equals(issue.getTracker().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("status")) {
						if (issue.getStatus() != null) {
							if (this.headers.get(i).equals(issue.getStatus().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("priority")) {
						if (issue.getPriority() != null) {
							if (this.headers.get(i).equals(issue.getPriority().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("author")) {
						if (issue.getAuthor() != null) {
							if (this.headers.get(i).equals(issue.getAuthor().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("assigned_to")) {
						if (issue.getAssignedTo() != null) {
							if (this.headers.get(i).equals(issue.getAssignedTo().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("category")) {
						if (issue.getCategory() != null) {
							if (this.headers.get(i).equals(issue.getCategory().getName())) {
								tempChilds.add(result.get(j));
							}
						} else {
							if (noneArray.contains(result.get(j)) == false) {
								noneArray.add(result.get(j));
							}
						}
					} else if (this.group.getKeyOfSelectedOption().equals("done_ratio")) {
						if (this.headers.get(i).equals(Integer.toString(issue.getDoneRatio()))) {
							tempChilds.add(result.get(j));
						}
					}
				}
				// put replaces whatever list this header held before, so only issues from the
				// current result are listed under it.
				this.childs.put(this.headers.get(i), tempChilds);
				// The same noneArray is stored under label_none on every header pass once it is
				// non-empty, so the stored entry ends up holding the complete set.
				if (noneArray.size() > 0) {
					this.childs.put(getString(R.string.label_none), noneArray);
				}
			}
		}
	}

	/**
	 * Builds {"issue":{"status_id":<content>}} from the status_id setting; when several settings
	 * match, the last one wins. Nothing is sent when no status_id setting exists.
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
			} else {
				return;
			}
			sendJson.put("issue", sendBodyJson);
			new IssueUpdateAsyncTask(sendJson.toString()).execute(issue.getRemoteId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showEditDialog(String aKey, String aValue, final View v, final Issue editIssue) {
		// The dialog appears only if the site grants edit_issues for the issue's own project.
		if (this.site.isHasPermission(editIssue.getProjectId(), "edit_issues")) {
			SettingBean settingBeanTemp = null;
			for (SettingBean settingBean : editIssue.settingBeans) {
				if (aKey.equals(settingBean.getKey())) {
					settingBeanTemp = settingBean;
					break;
				}
			}
			if (settingBeanTemp == null) {
				return;
			}
			final SettingBean settingBean = settingBeanTemp;
			String listString[] = getListString(settingBean);
			// The preselected index defaults to 0 and becomes the last option whose name equals
			// the current status name.
			int selectPosition = 0;
			for (int i = 0; i < listString.length; ++i) {
				if (listString[i].equals(editIssue.getStatus().getName())) {
					selectPosition = i;
				}
			}
			// The view's tag carries the chosen index between the single-choice clicks and the OK
			// handler, starting at the preselected position.
			v.setTag(selectPosition);

			Dialog dialog = new AlertDialog.Builder(this).setTitle(settingBean.getTitle()).setSingleChoiceItems(listString, selectPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((CustomTextView) v).setTag(which);
				}
			}).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The tag index selects an option, and its value is written into the setting's
					// content, which EditDetail then reads as the new status_id.
					settingBean.setContent(settingBean.getOptions().get((Integer) v.getTag()).getValue());
					EditDetail(editIssue);
					dialog.dismiss();
				}
			}).setNegativeButton(getString(android.R.string.cancel), null).create();
			dialog.show();
		}
	}

	/**
	 * Names are kept in option order, so a dialog index maps straight back to
	 * getOptions().get(index).
	 */
	private String[] getListString(SettingBean settingBean) {
		String[] listString = new String[settingBean.getOptions().size()];
		for (int i = 0; i < settingBean.getOptions().size(); ++i) {
			listString[i] = settingBean.getOptions().get(i).getName();
		}
		return listString;
	}

	/**
	 * Runs on the thread that created it, the activity's main thread, so results from
	 * IssueUpdateAsyncTask can reload the list and show toasts. A failure message carries the
	 * server's joined error text in obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler issueEditMsgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case EDIT_SUCCESS:
				reloadList();
				Toast.makeText(IssueListActivity.this, getString(R.string.notice_successful_update), Toast.LENGTH_SHORT).show();
				break;
			case EDIT_FAIL:
				Toast.makeText(IssueListActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Sends the JSON body built by EditDetail to site.updateIssue for the issue id given to
	 * execute. The list stays disabled until the result is handled.
	 */
	private class IssueUpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {
		String content;

		public IssueUpdateAsyncTask(String content) {
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setEnabled(false);
		}

		@Override
		protected NetworkResult doInBackground(Integer... params) {
			return site.updateIssue(params[0], content);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
				Message message = new Message();
				// An empty response body counts as success. Its early return skips re-enabling the
				// list here, because the reload that follows re-enables it through
				// listUpdateRunnable.
				if (TextUtils.isEmpty(result.response) == true) {
					message.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(message);
					return;
				}
				// A response with an "errors" entry is read as an array and its items joined with
				// newlines. For example, two errors give "a\nb", shown as a failure toast. Any
				// other JSON body is a success, and parse errors are printed and swallowed.
				JSONObject responseJson = new JSONObject(result.response);
				if (responseJson.has("errors")) {
					JSONArray errorsArr = new JSONArray(responseJson.get("errors").toString());
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < errorsArr.length(); ++i) {
						if (i > 0) {
							sb.append("\n");
						}
						sb.append(errorsArr.get(i).toString());
					}
					message.what = EDIT_FAIL;
					message.obj = sb.toString();
					issueEditMsgHandler.sendMessage(message);
				} else {
					message.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			listView.setEnabled(true);
		}
	}

	/**
	 * Keeps the tapped issue, view and positions so that onPostExecute can open the status dialog
	 * for the same row once the edit form arrives.
	 */
	private class DownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean>> {
		private Issue issue = null;
		private int position;
		private int groupPosition;
		private View view;

		public DownloadEditForm(Issue mIssue, View v, int groupPosition, int pos) {
			this.issue = mIssue;
			this.position = pos;
			this.groupPosition = groupPosition;
			this.view = v;
		}

		@Override
		protected ArrayList<SettingBean> doInBackground(String... params) {
			return IssueListActivity.this != null ? site.requestIssueEditForm(IssueListActivity.this, params[0], Integer.parseInt(params[1])) : null;
		}

		@Override
		protected void onPostExecute(ArrayList<SettingBean> result) {
			// A successful download replaces the issue's settingBeans with the fetched options,
			// hides the progress bar and opens the status dialog. A null result does nothing
			// further.
			if (result != null) {
				if (this.issue.settingBeans != null) {
					this.issue.settingBeans.clear();
				}
				this.issue.settingBeans.addAll(result);
				progressBar.setVisibility(View.GONE);
				IssueListActivity.this.editIssueStatus(this.view, this.groupPosition, this.position);
			}
		}
	}

	/**
	 * Loads one page in the background. The same filter URL is used twice: once to fetch the
	 * column definitions and once to fetch the grouping choice. query is appended as-is before
	 * "&set_filter=1", and columns and group are set here, then read on the main thread by
	 * prepareData and listUpdateRunnable.
	 */
	private class IssueAsyncTask extends AsyncTask<Void, Integer, com.teltavel.redmine.core.beans.BaseList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setEnabled(false);
		}

		@Override
		protected com.teltavel.redmine.core.beans.BaseList doInBackground(Void... params) {
			if (projectId == EMPTY_VALUE) {
				columns = site.requestColumnRow(getApplicationContext(), site.getSiteUrl() + "/issues" + query + "&set_filter=1");
			} else {
				columns = site.requestColumnRow(getApplicationContext(), site.getSiteUrl() + "/projects/" + projectId + "/issues" + query + "&set_filter=1");
			}

			if (projectId == EMPTY_VALUE) {
				group = site.requestGroup(getApplicationContext(), site.getSiteUrl() + "/issues" + query + "&set_filter=1");
			} else {
				group = site.requestGroup(getApplicationContext(), site.getSiteUrl() + "/projects/" + projectId + "/issues" + query + "&set_filter=1");
			}

			// Fetches the next page of issues; the returned list becomes aResult and feeds
			// prepareData.
			return issues.loadMore("issues");
		}

		@Override
		protected void onPostExecute(com.teltavel.redmine.core.beans.BaseList aResult) {
			// A null result shows a retry toast and skips prepareData.
			if (aResult != null) {
				((ProgressBar) findViewById(R.id.progress_bar)).setVisibility(View.GONE);
				// An empty list after the first load shows the empty-message layout instead of the
				// list. Once anything has loaded, later empty results leave the views as they are.
				if (issues.size() == 0) {
					if (isFirstLoad) {
						((LinearLayout) findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
						((LinearLayout) findViewById(R.id.layout_empty_message)).bringToFront();
						listView.setVisibility(View.GONE);
					}
				} else {
					((LinearLayout) findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				// Clearing isLoadingMore lets the scroll listener request the next page again.
				isLoadingMore = false;
				isFirstLoad = false;

				// The delay gives the adapter its columns only after prepareData has filled
				// headers and childs for this page.
				prepareData(aResult);
				listUpdateHandler.postDelayed(listUpdateRunnable, 500);
			} else {
				Toast.makeText(IssueListActivity.this, "please retry again", Toast.LENGTH_LONG).show();
			}
		}
	}
}
