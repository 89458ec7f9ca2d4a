/*
 * Checks the settings screens against a live site with Robolectric. Status and tracker colour
 * choices must change the badges and rows in their own lists and in a project's issue list.
 * Unticked tabs must disappear from the project screen, though the last ticked one cannot be
 * unticked. The font-size seek bar scales text and makes an open project list recreate. Each
 * screen is built from an intent naming the site, rows are found by waiting until a list has drawn
 * the wanted text, and menu_init on a settings screen restores the defaults.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.views.CheckBoxItemView;
import com.teltavel.redmine.views.CustomTextView;
import com.teltavel.redmine.views.TextileTextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends RedmineTest {

	/**
	 * Every settings screen and the issue screen read the site from the siteName extra.
	 */
	private Intent intent(Class<?> screen, String siteName) {
		return new Intent(app, screen).putExtra("siteName", siteName);
	}

	/** IssueActivity for the project, as a tap in the project list opens it once the permissions are read. */
	private IssueActivity openProject(Site site, int projectId) {
		// Permissions are read before the screen is built, as the project list does before opening
		// a project.
		site.fetchPermission(projectId);
		return Robolectric.buildActivity(IssueActivity.class,
				intent(IssueActivity.class, site.getName()).putExtra("projectId", projectId)).setup().get();
	}

	/** The list's row whose text view shows the text, once the list has drawn it. */
	private static View row(ListView list, final int textId, final String text) throws Exception {
		// A one-element array lets the lambda store the match; if several rows show the text, the
		// last one drawn wins.
		final View[] found = new View[1];
		Redmine.await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView view = (TextView) list.getChildAt(i).findViewById(textId);
				if (view != null && text.equals(view.getText().toString())) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static int color(View view) {
		// Row and badge colours are read from a plain colour background; any other drawable fails
		// the cast.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Taps the row in a settings list and starts the screen the tap asked for. */
	private <T extends android.app.Activity> T openRow(android.app.Activity list, View row, Class<T> screen) {
		ListView listView = (ListView) list.findViewById(R.id.list_view_setting);
		// Taking the position from the row makes the item click reach the list's listener as a
		// real tap would.
		int position = listView.getPositionForView(row);
		listView.performItemClick(row, position, position);
		Intent next = shadowOf(list).getNextStartedActivity();
		// The tap must have asked for exactly the expected screen, which is then built from its
		// intent.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void chosenStatusAndTrackerColoursShowInIssueList() throws Exception {
		String name = Redmine.unique("colour");
		// A new project and a site named after it per run, so colours and tabs saved by other runs
		// do not apply.
		int projectId = Redmine.project(name);
		int issueId = Redmine.issue(projectId, "coloured", null);
		Site site = Redmine.loggedInSite(app, name);

		ActivityController<StatusListActivity> statuses = Robolectric.buildActivity(StatusListActivity.class,
				intent(StatusListActivity.class, name)).setup();
		ListView statusList = (ListView) statuses.get().findViewById(R.id.list_view_setting);
		View newRow = row(statusList, R.id.badge_status, "New");
		// The New badge starts in the default colour, the one selected by the second radio button.
		assertEquals(Color.parseColor("#DF3A01"), color(newRow.findViewById(R.id.badge_status)));
		StatusEditActivity statusEdit = openRow(statuses.get(), newRow, StatusEditActivity.class);
		assertEquals("New", statusEdit.getTitle().toString());
		assertTrue(((RadioButton) statusEdit.findViewById(R.id.radio_badge_color_2)).isChecked());
		statusEdit.findViewById(R.id.radio_badge_color_7).performClick();
		// Picking a colour unchecks the old one.
		assertFalse(((RadioButton) statusEdit.findViewById(R.id.radio_badge_color_2)).isChecked());
		// Pausing and resuming makes the list redraw with the colour picked.
		statuses.pause().resume();
		assertEquals(Color.parseColor("#0489B1"),
				color(row(statusList, R.id.badge_status, "New").findViewById(R.id.badge_status)));

		ActivityController<TrackerListActivity> trackers = Robolectric.buildActivity(TrackerListActivity.class,
				intent(TrackerListActivity.class, name)).setup();
		ListView trackerList = (ListView) trackers.get().findViewById(R.id.list_view_setting);
		TrackerEditActivity trackerEdit = openRow(trackers.get(), row(trackerList, R.id.text_tracker, "Bug"),
				TrackerEditActivity.class);
		assertTrue(((RadioButton) trackerEdit.findViewById(R.id.radio_cell_color_2)).isChecked());
		trackerEdit.findViewById(R.id.radio_cell_color_10).performClick();
		trackers.pause().resume();
		// A tracker's colour fills the whole row background, not a badge.
		assertEquals(Color.parseColor("#CED8F6"), color(row(trackerList, R.id.text_tracker, "Bug")));

		IssueActivity issues = openProject(site, projectId);
		ListView issueList = (ListView) issues.findViewById(R.id.list_issue);
		// Issue rows show the number as " #" followed by the id.
		View issueRow = row(issueList, R.id.text_issue_number, " #" + issueId);
		// The issue row takes its tracker's colour and its status badge takes the status colour,
		// both as picked above.
		assertEquals(Color.parseColor("#CED8F6"), color(issueRow));
		assertEquals(Color.parseColor("#0489B1"), color(issueRow.findViewById(R.id.text_issue_status)));

		// Resetting both lists brings back the default status badge and tracker row colours.
		shadowOf(statuses.get()).clickMenuItem(R.id.menu_init);
		shadowOf(trackers.get()).clickMenuItem(R.id.menu_init);
		assertEquals(Color.parseColor("#DF3A01"),
				color(row(statusList, R.id.badge_status, "New").findViewById(R.id.badge_status)));
		assertEquals(Color.parseColor("#F7F8E0"), color(row(trackerList, R.id.text_tracker, "Bug")));
	}

	@Test
	public void onlyTickedTabsShowAndLastOneStays() throws Exception {
		String name = Redmine.unique("tabs");
		int projectId = Redmine.project(name);
		Site site = Redmine.loggedInSite(app, name);
		// With nothing changed the project screen has six tabs.
		assertEquals(6, openProject(site, projectId).getActionBar().getTabCount());

		TabSettingActivity tabs = Robolectric.buildActivity(TabSettingActivity.class,
				intent(TabSettingActivity.class, name)).setup().get();
		ViewGroup rows = (ViewGroup) tabs.findViewById(R.id.layout_setting_view);
		assertEquals(6, rows.getChildCount());
		// Unticks every tab except All issues.
		for (int i = 0; i < rows.getChildCount(); i++) {
			CheckBoxItemView row = (CheckBoxItemView) rows.getChildAt(i);
			if (!row.getLabelText().equals(tabs.getString(R.string.label_issues_visibility_all))) {
				row.getChildAt(0).performClick();
			}
		}
		CheckBoxItemView allIssues = (CheckBoxItemView) rows.getChildAt(2);
		// The row at index 2 is expected to be All issues, which is now the only ticked row.
		// Unticking it is refused with a toast, and it stays ticked.
		allIssues.getChildAt(0).performClick();
		assertEquals(tabs.getString(R.string.msg_tab_setting), ShadowToast.getTextOfLatestToast());
		assertTrue(allIssues.isChecked());

		IssueActivity project = openProject(site, projectId);
		// The project screen now shows only the All issues tab.
		assertEquals(1, project.getActionBar().getTabCount());
		assertEquals(tabs.getString(R.string.label_issues_visibility_all), project.getActionBar().getTabAt(0).getText());

		shadowOf(tabs).clickMenuItem(R.id.menu_init);
		// After a reset the first row is ticked again and all six tabs are back.
		assertTrue(((CheckBoxItemView) rows.getChildAt(0)).isChecked());
		assertEquals(6, openProject(site, projectId).getActionBar().getTabCount());
	}

	@Test
	public void fontSizeChangesTextAndRedrawsProjectList() throws Exception {
		String name = Redmine.unique("font");
		Robolectric.buildActivity(SiteListActivity.class).setup();
		Redmine.loggedInSite(app, name);
		ActivityController<ProjectListActivity> projects = Robolectric.buildActivity(ProjectListActivity.class,
				intent(ProjectListActivity.class, name)).setup();
		ProjectListActivity before = projects.get();

		ActivityController<FontSettingActivity> font = Robolectric.buildActivity(FontSettingActivity.class,
				intent(FontSettingActivity.class, name)).setup();
		CustomTextView small = (CustomTextView) font.get().findViewById(R.id.text_small);
		CustomTextView large = (CustomTextView) font.get().findViewById(R.id.text_large);
		((SeekBar) font.get().findViewById(R.id.seekbar_font_size)).setProgress(50);
		assertEquals(40f, small.getTextSize(), 0.01f);
		assertEquals(60f, large.getTextSize(), 0.01f);
		TextileTextView textile = new TextileTextView(font.get());
		textile.setMarkDownText("h1. Heading", null);
		assertEquals(70f, ((TextView) textile.getChildAt(0)).getTextSize(), 0.01f);

		// Closing the font screen and running the posted work is expected to leave the controller
		// holding a new project-list activity, so the list was recreated for the new size.
		font.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, projects.get());
	}
}
