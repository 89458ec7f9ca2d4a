/*
 * Lets the user pick the app-wide font size with a seek bar and shows the effect live. The seek
 * bar position is the stored font size: each change writes it through PreferenceUtil and rebuilds
 * a sample issue row plus three sample text views. initSize and changeSize hold the value on entry
 * and the latest value, and onDestroy sends a refresh broadcast only when they differ. The menu's
 * reset item puts the size back to 31 through the same seek bar path.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.views.CustomTextView;

public class FontSettingActivity extends BaseActivity {

	private LinearLayout issuePreviewContainer;
	private SeekBar editSeekBar;
	private CustomTextView largeTextView;
	private CustomTextView normalTextView;
	private CustomTextView smallTextView;

	/**
	 * initSize holds the size read on entry and changeSize the latest seek bar value; onDestroy
	 * compares the two.
	 */
	private int initSize = 0;
	private int changeSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		putContentView(R.layout.activity_font_setting);
		putTitle(getString(R.string.term_font_size));

		// PreferenceUtil is given this context before getFontSize and setFontSize are called
		// below.
		PreferenceUtil.setContext(this);

		editSeekBar = (SeekBar) findViewById(R.id.seekbar_font_size);
		largeTextView = (CustomTextView) findViewById(R.id.text_large);
		normalTextView = (CustomTextView) findViewById(R.id.text_normal);
		smallTextView = (CustomTextView) findViewById(R.id.text_small);
		issuePreviewContainer = (LinearLayout) findViewById(R.id.preview_issue_list);

		// The progress is set before the listener is attached, so this first value is not written
		// back or counted as a change.
		editSeekBar.setProgress(PreferenceUtil.getFontSize());
		displayIssuePreview();

		// Both fields start equal, so leaving without moving the bar sends no broadcast.
		initSize = PreferenceUtil.getFontSize();
		changeSize = initSize;

		editSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every step of the bar, including a programmatic one from the reset item, stores
				// the size at once and redraws the preview.
				changeSize = editSeekBar.getProgress();
				PreferenceUtil.setFontSize(editSeekBar.getProgress());
				displayIssuePreview();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Example: entering at 31 and leaving at 40 broadcasts the refresh action; moving to 40
		// and back to 31 does not, because only the end value is compared.
		if (initSize != changeSize) {
			sendBroadcast(new Intent("mintRedmine.project.refresh"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_view_setting_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_init) {
			// The size is stored here and the bar moved to match; when the bar actually moves, its
			// listener also updates changeSize and the preview.
			PreferenceUtil.setFontSize(31);
			editSeekBar.setProgress(31);
		}
		return true;
	}



	/**
	 * Rebuilds the preview from scratch: the three sample views are refreshed, the container is
	 * emptied so only one sample row remains, and a new issue row is filled with fixed text.
	 */
	private void displayIssuePreview() {
		largeTextView.refreshView(this);
		normalTextView.refreshView(this);
		smallTextView.refreshView(this);
		issuePreviewContainer.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		View customLayout = inflater.inflate(R.layout.view_issue_list_item, null);

		CustomTextView title = (CustomTextView) customLayout.findViewById(R.id.text_issue_title);
		CustomTextView number = (CustomTextView) customLayout.findViewById(R.id.text_issue_number);
		CustomTextView tracker = (CustomTextView) customLayout.findViewById(R.id.text_issue_tracker);
		CustomTextView status = (CustomTextView) customLayout.findViewById(R.id.text_issue_status);
		CustomTextView priority = (CustomTextView) customLayout.findViewById(R.id.text_issue_priority);
		CustomTextView assignee = (CustomTextView) customLayout.findViewById(R.id.text_issue_assignee);
		CustomTextView author = (CustomTextView) customLayout.findViewById(R.id.text_issue_author);
		CustomTextView dueDate = (CustomTextView) customLayout.findViewById(R.id.text_issue_due_date);
		LinearLayout authorContainer = (LinearLayout) customLayout.findViewById(R.id.author_container);
		LinearLayout assigneeContainer = (LinearLayout) customLayout.findViewById(R.id.assignee_container);
		LinearLayout doneRatioContainer = (LinearLayout) customLayout.findViewById(R.id.progress_container);
		LinearLayout dueDateContainer = (LinearLayout) customLayout.findViewById(R.id.due_date_container);

		// All optional parts of the row are forced visible so every text in the list item is
		// previewed at the chosen size.
		doneRatioContainer.setVisibility(View.VISIBLE);
		priority.setVisibility(View.VISIBLE);
		authorContainer.setVisibility(View.VISIBLE);
		assigneeContainer.setVisibility(View.VISIBLE);
		dueDateContainer.setVisibility(View.VISIBLE);

		title.setText("FONT Size preview");
		number.setText(" #1");
		tracker.setText("Design");
		status.setText("New");
		priority.setText("normal");
		assignee.setText("Jordan Lee");
		author.setText("Chris");
		dueDate.setText("2014-01-27");

		// Colors come from ColorUtil using index 1 for both the status badge and the row
		// background.
		status.setBackgroundColor(ColorUtil.getColor(this, "badge_color", 1));
		customLayout.setBackgroundColor(ColorUtil.getTrackerColor(
				this, "cell_color", 1));

		issuePreviewContainer.addView(customLayout);
	}

}
