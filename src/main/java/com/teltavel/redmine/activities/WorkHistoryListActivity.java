package com.teltavel.redmine.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.controllers.WorkHistoryAdapter;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.WorkHistoryList;

/**
 * 작업 이력 목록 View
 * 최초 로드시 20건 이상이 될 때까지 로드, Scroll 시 추가 로딩
 */
public class WorkHistoryListActivity extends BaseActivity {

  /** The project id. */
  private int projectId;

  /** The workHistories. */
  private WorkHistoryList workHistories;

  /** The work hisotry adapter. */
  private WorkHistoryAdapter workHistoryAdapter;

  /** The list view. */
  private ListView listView;

  /** The site. */
  private static Site site = null;

  /** The async task. */
  private WorkHistoryAsyncTask activityAsyncTask;

  /** The site name. */
  private String siteName;

  private String selectedDate;

  private boolean isFirstLoad = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    putContentView(R.layout.fragment_activity_list);

    selectedDate = getIntent().getStringExtra("selectedDate");
    siteName = getIntent().getStringExtra("siteName");
    site = Site.findSite(this, siteName);

    // set site
    if (site == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.label_none),
          Toast.LENGTH_LONG).show();
      finish();
    } else {
      projectId = getIntent().getIntExtra("projectId", -1);

      // A negative projectId, including the -1 default for a missing extra, lists work history
      // across all projects.
      if (projectId < 0) {
        workHistories = site.allWorkHistoryListForAllProject(this);
      } else {
        workHistories = site.allWorkHistoryList(this, projectId);
      }

      listView = (ListView) findViewById(R.id.list_activity_list);
      workHistoryAdapter = new WorkHistoryAdapter(this, site);
      listView.setAdapter(workHistoryAdapter);

      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

          // Fires when the last row is visible. Example: 20 items, first visible 12, 8 visible
          // gives 20 - 12 = 8 <= 8. Loading stops once the list reports its end.
          if ((totalItemCount > 0)
              && ((totalItemCount - firstVisibleItem) <= visibleItemCount)
              && workHistories.getIsEnd() == false) {
            getWorkHistories();
          }
        }
      });

      getWorkHistories();
    }
  }

  /**
   * Loads the work histories.
   */
  private void getWorkHistories() {
    // The list stays disabled during a load and is enabled again in the delayed runnable.
    listView.setEnabled(false);

    // A new task starts only when none exists yet or the previous one has finished. While a task
    // is running, further calls start nothing.
    if ((activityAsyncTask != null)
        && (activityAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {

      if (activityAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
        activityAsyncTask = new WorkHistoryAsyncTask();
        activityAsyncTask.execute();
      }
    } else {
      activityAsyncTask = new WorkHistoryAsyncTask();
      activityAsyncTask.execute();
    }
  }

  /**
   * The Class WorkHistoryAsyncTask.
   */
  private class WorkHistoryAsyncTask extends
      AsyncTask<Void, Integer, WorkHistoryList> {

    /** The progress bar. */
    private ProgressBar progressBar;

    @Override
    protected void onPreExecute() {
      progressBar =
          (ProgressBar) WorkHistoryListActivity.this.findViewById(R.id.progress_activity);
      progressBar.bringToFront();
      progressBar.setVisibility(View.VISIBLE);

      listView.setEnabled(false);
    }

    @Override
    protected WorkHistoryList doInBackground(Void... params) {
      WorkHistoryList result;
      // The first load starts from selectedDate. Later loads continue from where the previous one
      // stopped.
      if (isFirstLoad == true) {
        result = workHistories.loadMore(selectedDate);        
      } else {
        workHistories.setContinuationLoad();
        result = workHistories.loadMore();
      }
      return result;
    }

    @Override
    protected void onPostExecute(WorkHistoryList workHsitoryList) {

      // latency
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);

          // The empty message appears only when the first load finds nothing.
          if (isFirstLoad == true && workHistories.size() == 0) {
            ((LinearLayout) findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.layout_empty_message)).bringToFront();
          } else {

            // 20개 미만일 경우 20개가 될 때까지
            if (workHistories.size() < 20 && !workHistories.getIsEnd()) {
              ((LinearLayout) findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);

              // The chained load continues before the oldest day held. The adapter is not updated
              // until at least 20 items are held or the history has ended.
              isFirstLoad = false;
              activityAsyncTask = new WorkHistoryAsyncTask();
              activityAsyncTask.execute();
              return;
            }
          }
          // Reached when the first load comes back empty, when at least 20 items are held, or
          // when the history has ended.
          workHistoryAdapter.setItem(workHistories);

          // From now on, scroll-triggered loads take the continuation path.
          isFirstLoad = false;
          
          listView.setEnabled(true);
        }
      }, 400);
    }
  }
}
