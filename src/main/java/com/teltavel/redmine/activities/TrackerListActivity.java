/*
 * Lists the trackers of the site named by the siteName extra, each row painted with the color
 * saved for it by TrackerEditActivity. Rows come from the site's disk copy when one exists;
 * otherwise they come from a background fetch shown after a short delay behind a progress bar.
 * Tapping a row opens TrackerEditActivity for that tracker, and the reset menu item deletes every
 * saved color. A fresh adapter is set on every resume, so colors changed in the edit screen are
 * redrawn on return.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.Tracker;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.util.ArrayList;

public class TrackerListActivity extends BaseActivity {

	private ProgressBar progressBar;
  private Site site;

  /**
   * Shared by the adapter and the click handler; the list position equals the index here.
   */
  private ArrayList<Tracker> trackers = new ArrayList<Tracker>();
	private ListView trackerListView;
	private TrackerListAdapter trackerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.term_tracker_color));
		putContentView(R.layout.activity_view_setting_list);

		this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);

    this.site = Site.findSite(getApplicationContext(), getIntent().getStringExtra("siteName"));

    if (this.site == null) {
      Toast.makeText(getApplicationContext(),getString(R.string.label_none), Toast.LENGTH_LONG).show();
      finish();
    } else {
      trackerListView = (ListView)findViewById(R.id.list_view_setting);
      trackerAdapter = new TrackerListAdapter();
      trackerListView.setAdapter(trackerAdapter);

      trackerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker r_tracker = trackers.get(position);

            Intent intent = new Intent(TrackerListActivity.this, TrackerEditActivity.class);
            // Passes the remote id, which TrackerEditActivity looks up with findTracker, plus the
            // site name it needs to find the site.
            intent.putExtra("trackerId", r_tracker.getRemoteId());
            intent.putExtra("siteName", site.getName());
            startActivity(intent);
          }
      });

      fetchTracker();
    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_view_setting_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_init:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			// Removes the whole CELL_COLOR array, resetting the colors of all trackers at once;
			// the redraw then makes getView reread each color.
			editor.remove(TrackerEditActivity.CELL_COLOR);
			editor.commit();
			trackerAdapter.notifyDataSetChanged();
			handled = true;
			break;
		}
		// Any other item returns false, reporting it as not handled.
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the adapter makes every row read its color again after the edit screen
		// closes.
		trackerAdapter = new TrackerListAdapter();
		trackerListView.setAdapter(trackerAdapter);
    getActionBar().setDisplayShowHomeEnabled(true);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setHomeButtonEnabled(true);
	}

	private class TrackerAsyncTask extends AsyncTask<Void, Integer, ArrayList<Tracker>> {
		/**
		 * True when the list was already filled from disk; then onPreExecute and onPostExecute
		 * leave the list and the progress bar untouched.
		 */
		boolean usingCache = false;
		public TrackerAsyncTask(boolean usingCache){
			this.usingCache = usingCache;
		}
		protected void onPreExecute() {
			if(!usingCache){
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
				// The list is emptied before the fetch, so the progress bar shows over an empty
				// list.
				trackers.clear();
			}
		}
		@Override
		protected ArrayList<Tracker> doInBackground(Void... params) {
			return site.fetchTracker();
		}
		@Override
		protected void onPostExecute(ArrayList<Tracker> result) {
			if(!usingCache){
				// The result is added after a 400 ms delay, so the progress bar stays visible at
				// least that long after the fetch returns.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						trackers.addAll(result);
						trackerAdapter.notifyDataSetChanged();
						progressBar.setVisibility(View.GONE);
					}
				}, 400);
			}
		}
	} 
	
	/**
	 * ListViewデータの制御
	 */
	private class TrackerListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return trackers.size();
		}

		@Override
		public Object getItem(int position) {
			return trackers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and reads its color through ColorUtil, so a redraw
			// always picks up the latest saved colors.
			View view = LayoutInflater.from(TrackerListActivity.this).inflate(R.layout.view_tracker_list_item, null);
			CustomTextView title = (CustomTextView) view.findViewById(R.id.text_tracker);
			title.setText(trackers.get(position).getName());
			view.setBackgroundColor(ColorUtil.getTrackerColor(TrackerListActivity.this, TrackerEditActivity.CELL_COLOR, trackers.get(position).getRemoteId()));
			return view;
		}
	}

	private void fetchTracker(){
    // Uses the disk copy when it has at least one tracker; the task is still started, with
    // usingCache true.
    if(this.site != null && this.site.fetchTrackerInProjectInDisk() != null && this.site.fetchTrackerInProjectInDisk().size() > 0){
      trackers.clear();
      trackers.addAll(this.site.fetchTrackerInProjectInDisk());
      trackerAdapter.notifyDataSetChanged();
      new TrackerAsyncTask(true).execute();
    } else {
      new TrackerAsyncTask(false).execute();
    }
	}
}
