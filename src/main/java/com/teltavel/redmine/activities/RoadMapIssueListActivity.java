/*
 * Hosts a fragment listing the issues of one Redmine version and fills a header summarising that
 * version once the fragment reports its download. onCreate closes the screen when no site is
 * selected. Otherwise it reads the project and version ids from the intent and adds the fragment,
 * handing it the callback held in onRequestEndRoadmapIssue. That callback counts closed and open
 * issues and caches the counts in a per-version file. It then computes the days left to the due
 * date and wires three buttons that switch the fragment's list mode.
 */
package com.teltavel.redmine.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.RedmineVersion;
import com.teltavel.redmine.fragments.RoadMapIssueListFragment;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class RoadMapIssueListActivity extends BaseActivity {
	private String versionName;
	private int projectId, versionId;
	private RoadMapIssueListFragment roadmapIssueListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		putContentView(R.layout.activity_roadmap_issue);
		// Without a site there is nothing to query, so the screen is closed before any fragment is
		// added; the early return keeps getSite().getName() below from being called on null.
		if (getSite() == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.label_none),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Missing extras fall back to -1 for both ids.
		projectId = getIntent().getIntExtra("projectId", -1);
		versionId = getIntent().getIntExtra("versionId", -1);

		((CustomTextView)findViewById(R.id.text_left_parentheses)).setText(" ( ");
		((CustomTextView)findViewById(R.id.text_hypen)).setText("-");
		((CustomTextView)findViewById(R.id.text_right_parentheses)).setText(" ) ");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		roadmapIssueListFragment = RoadMapIssueListFragment.getInstance(this, getSite().getName(), projectId, versionId);
		// The callback is attached before the fragment is committed, so the download result
		// reaches this activity's header.
		roadmapIssueListFragment.setOnRequestEndRoadmapIssue(onRequestEndRoadmapIssue);
		
		fragmentTransaction.add(R.id.list_roadmap_issue, roadmapIssueListFragment);
		fragmentTransaction.commit();
	}

	/**
	 * These are fields kept across callbacks; diffDays is only shown when the version has a due
	 * date.
	 */
	private long diff, diffDays;
	private OnRequestEndRoadmapIssue onRequestEndRoadmapIssue = new OnRequestEndRoadmapIssue() {
		
		@Override
		public void onDownload(RedmineVersion version, BaseList objList) {
			versionName = version.getName();
			// An empty issue list hides the whole version header instead of showing zero counts.
			if (objList.getSize() != 0) {
				// 마일스톤의 이슈 진척도 구하기 위한 카운팅
				int completeSize = 0;
				int notCompleteSize = 0;
				int progress = 0;
				// Each issue adds up to 100 to progress: closed issues count as fully done and
				// open ones add their done ratio. Example: two closed issues and one open at 50
				// give completeSize 2, notCompleteSize 1 and progress 250.
				for (BaseObject obj : objList) {
					Issue issue = (Issue) obj;
					if(issue.isClosed()) {
						completeSize++;
						progress += 100;
					}else{
						notCompleteSize++;
						progress += issue.getDoneRatio();
					}
				}
				setTitle(version.getName());
				try {
					JSONObject json = new JSONObject();
					json.put("completeSize", completeSize);
					json.put("notCompleteSize", notCompleteSize);
					json.put("progress", progress);
					// The counts are cached in a file named after the version id. A write failure
					// is only logged and does not stop the header update.
					getSite().writeFile("roadmap_" + versionId, json.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				SimpleDateFormat dateFormat = DateUtil.getSimpleForamtOnlyDate();

				try {
					// Formatting and reparsing today with the date-only format drops the time of
					// day, so the difference to the due date is a whole number of days. Example: a
					// due date two days ahead gives 172800000 ms, and dividing by 86400000 yields
					// diffDays 2.
					Date currentDate = dateFormat.parse(dateFormat
							.format(Calendar.getInstance().getTime()));
					if (!TextUtils.isEmpty(version.getDueDate())) {
						diff = dateFormat.parse(version.getDueDate()).getTime()
								- currentDate.getTime();
					}

					diffDays = diff / (24 * 60 * 60 * 1000);

					// Past due dates are clamped to zero, which makes the branch below show the
					// bare due date instead of a negative count.
					if (diffDays < 0) {
						diffDays = 0;
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

				((LinearLayout) findViewById(R.id.layout_version_info))
						.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(version.getDueDate())) {
					if (diffDays > 0) {
						((CustomTextView) findViewById(R.id.text_version_date)).setText(getString(R.string.label_roadmap_due_in) 
									+ " " + diffDays + " "
									+ getString(R.string.label_day_plural) +
									(TextUtils.isEmpty(version.getDueDate()) ? "" : "(" + version.getDueDate() + ")"));
					} else {
						((CustomTextView) findViewById(R.id.text_version_date)).setText(version.getDueDate());
					}
				}else{
					((CustomTextView) findViewById(R.id.text_version_date)).setVisibility(View.GONE);
				}

				((CustomTextView) findViewById(R.id.text_version_status)).setText(version.getStatus());
				((CustomTextView) findViewById(R.id.text_version_description)).setText(version.getDescription());
				((CustomTextView) findViewById(R.id.btn_show_whole)).setText(objList.size() + " " + getString(R.string.label_issue_plural));
				((CustomTextView) findViewById(R.id.btn_show_whole)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each of the three buttons hands the fragment one mode string: "all",
						// "closed" or "open".
						roadmapIssueListFragment.setListMode("all");
					}
				});
				((CustomTextView) findViewById(R.id.btn_show_closed)).setText(completeSize + " " + getString(R.string.label_closed_issues));
				((CustomTextView) findViewById(R.id.btn_show_closed)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						roadmapIssueListFragment.setListMode("closed");
					}
				});
				((CustomTextView) findViewById(R.id.btn_show_open)).setText(notCompleteSize + " " + getString(R.string.label_open_issues));
				((CustomTextView) findViewById(R.id.btn_show_open)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						roadmapIssueListFragment.setListMode("open");
					}
				});
				((ProgressBar) RoadMapIssueListActivity.this.findViewById(R.id.progress_done_ratio)).setMax(objList.size() * 100);
				((ProgressBar) RoadMapIssueListActivity.this.findViewById(R.id.progress_done_ratio)).setProgress(completeSize * 100);
				((ProgressBar) RoadMapIssueListActivity.this.findViewById(R.id.progress_done_ratio)).setSecondaryProgress(progress);
				
				// The label shows the mean per-issue percentage, progress divided by the issue
				// count. For the example above, 250 / 3 gives 83% by integer division. The bar set
				// just above allows 100 per issue, with closed issues as primary progress and the
				// summed progress as secondary.
				if(objList.size() > 0) {
					((CustomTextView) findViewById(R.id.text_done_ratio)).setText((progress / objList.size()) + "%");
				}else{
					((CustomTextView) findViewById(R.id.text_done_ratio)).setVisibility(View.GONE);
				}

			} else {
				((LinearLayout) findViewById(R.id.layout_version_info))
						.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * The fragment is given this callback in onCreate. onDownload receives the version and its
	 * issues, each of which the activity casts to Issue.
	 */
	public interface OnRequestEndRoadmapIssue {
		void onDownload(RedmineVersion version, BaseList objList);
	}
	
}
