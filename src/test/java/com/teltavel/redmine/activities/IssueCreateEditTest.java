/*
 * Drives the issue create and edit screens end to end against a live Redmine server under
 * Robolectric, then checks both what the screens show and what the server stored, read back
 * through its REST API. Each test reaches its form as a user does: projectScreen or detailScreen
 * logs in and opens the parent screen, and createScreen or editScreen presses its menu item and
 * builds the activity that was started. The form is then filled through the row helpers, which
 * click a row's button, work the dialog it opens and idle the main looper. Both default time zones
 * are moved east of UTC before each test and put back after it, so a day shifted through UTC shows
 * in the dates asserted.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltavel.redmine.Gallery;
import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J25 create an issue and J32 edit one, each through the screens that open them. */
@RunWith(RobolectricTestRunner.class)
public class IssueCreateEditTest extends RedmineTest {
	/**
	 * Set when JUnit builds the test instance, which happens before setUp runs, so these hold the
	 * zones from outside the test for tearDown to put back.
	 */
	private TimeZone zone = TimeZone.getDefault();
	private android.icu.util.TimeZone icuZone = android.icu.util.TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// East of UTC, where a local date formatted in UTC is the day before. The date pickers
		// work in ICU's zone, which follows the default zone on a device but not here.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// ICU keeps its own default, separate from java.util.TimeZone's, so both are set; with
		// only the first set, the pickers would still count days in the host's zone.
		android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void tearDown() throws Exception {
		Redmine.settle();
		// Both defaults are put back so the zone change does not leak into later tests in the same
		// JVM; this also undoes the java.util zone that datePickersStopAtTheSavedDates sets
		// itself.
		TimeZone.setDefault(zone);
		android.icu.util.TimeZone.setDefault(icuZone);
	}

	/** The row of the form whose title reads the given text. */
	private static View row(Activity activity, String title) {
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.layout_setting_view);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Required rows show their title with a leading "* ", so that mark is removed before
			// comparing; the first row that then matches is returned, and a title matching no row
			// fails the test through the AssertionError below.
			if (((TextView) row.findViewById(R.id.text_target)).getText().toString().replace("* ", "").equals(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Types into the form's text row through its dialog, as the user does. */
	private static void type(Activity activity, String title, String text) {
		row(activity, title).findViewById(R.id.btn_target).performClick();
		// The dialog the button opened is the latest one shown; its text field takes the text and
		// OK commits it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Redmine.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the OK press posted, so the row already shows the new value when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the date row's picker, moves it to the date unless that is null, and presses OK. */
	private static void pickDate(Activity activity, String title, int[] date) {
		row(activity, title).findViewById(R.id.btn_target).performClick();
		// Idled before the latest dialog is read, so the picker dialog that the click leads to has
		// been shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (date != null) {
			// DatePicker months count from zero, so {2031, 4, 20} selects 20 May 2031, which the
			// row shows as 2031-05-20. With null the picker keeps the day it opened on, so OK
			// re-commits the row's own value, and a picker that opened a day off would show up as
			// a changed date.
			Redmine.find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(date[0], date[1], date[2]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shown(Activity activity, String title) {
		return ((Button) row(activity, title).findViewById(R.id.btn_target)).getText().toString();
	}

	/** The subjects the project's issue list shows. */
	private static String titles(IssueActivity issues) {
		ListView list = (ListView) issues.findViewById(R.id.list_issue);
		StringBuilder titles = new StringBuilder();
		// Each position's view is built fresh from the adapter with no view to reuse, and its
		// subject is appended with a newline, so callers can search the result with contains; an
		// empty list gives an empty string.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_issue_title)).getText()).append('\n');
		}
		return titles.toString();
	}

	private IssueActivity projectScreen(String name, int projectId) throws Exception {
		// The project's permissions are fetched before the screen is built, so they are ready when
		// it starts.
		Redmine.loggedInSite(app, name).fetchPermission(projectId);
		IssueActivity issues = Robolectric.buildActivity(IssueActivity.class,
				new Intent(app, IssueActivity.class).putExtra("siteName", name).putExtra("projectId", projectId)).setup().get();
		Redmine.settle();
		return issues;
	}

	private IssueCreateActivity createScreen(IssueActivity issues) throws Exception {
		shadowOf(issues).clickMenuItem(R.id.menu_issue_create);
		// Peeked rather than taken, so the intent stays queued for the test to take later as the
		// request it answers with receiveResult.
		Intent next = shadowOf(issues).peekNextStartedActivity();
		assertEquals(IssueCreateActivity.class.getName(), next.getComponent().getClassName());
		final IssueCreateActivity create = Robolectric.buildActivity(IssueCreateActivity.class, next).setup().get();
		// The form's rows appear only after the screen has loaded, so this waits for the first row
		// before any row is looked up.
		Redmine.waitUntil(() -> ((LinearLayout) create.findViewById(R.id.layout_setting_view)).getChildCount() > 0);
		return create;
	}

	/** Picks the gallery's image through the screen's upload button and waits for the upload. */
	private static void uploadImage(final Activity activity) throws Exception {
		Gallery.holding(activity.getCacheDir(), "photo.png");
		activity.findViewById(R.id.btn_upload_file).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered with RESULT_OK and a media content URI, as a gallery app would
		// answer; the screen then uploads the file and shows its name, which the wait below
		// watches for.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Redmine.waitUntil(() -> ((TextView) activity.findViewById(R.id.text_file_name)).getText().toString().contains("photo.png"));
	}

	@Test
	public void createsIssue() throws Exception {
		String name = Redmine.unique("create");
		int projectId = Redmine.project(name);
		final int parentId = Redmine.issue(projectId, "parent " + name, null);
		// The project's default version, not the last of its versions, is preselected.
		int version = Redmine.api("POST", "/projects/" + projectId + "/versions.json", "{\"version\":{\"name\":\"a" + name + "\"}}")
				.getJSONObject("version").getInt("id");
		// The version created last is the one a screen picking the last version would show, so
		// selecting the "a" version proves the project's default is used.
		Redmine.api("POST", "/projects/" + projectId + "/versions.json", "{\"version\":{\"name\":\"b" + name + "\"}}");
		Redmine.api("PUT", "/projects/" + projectId + ".json", "{\"project\":{\"default_version_id\":" + version + "}}");
		final IssueActivity issues = projectScreen(name, projectId);
		final IssueCreateActivity create = createScreen(issues);
		// Takes the intent that createScreen only peeked, so it can be answered once the form
		// closes.
		Intent request = shadowOf(issues).getNextStartedActivity();

		// The start date is prefilled with today in the default zone, Tokyo; from 00:00 to 09:00
		// there, the UTC date is still the day before, so a date derived through UTC would fail
		// here during those hours.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), shown(create, app.getString(R.string.field_start_date)));
		String due = app.getString(R.string.field_due_date);
		pickDate(create, due, new int[] {2031, 4, 20});
		// Reopening the picker without moving it and pressing OK must leave 2031-05-20, so the
		// picker has to open on the chosen day and not on the day before.
		pickDate(create, due, null);
		assertEquals("2031-05-20", shown(create, due));
		assertEquals(View.VISIBLE, row(create, app.getString(R.string.field_priority)).findViewById(R.id.spinner_target).getVisibility());
		assertEquals(View.VISIBLE, row(create, app.getString(R.string.field_done_ratio)).findViewById(R.id.seek_bar_layout).getVisibility());
		assertEquals("a" + name, ((Spinner) row(create, app.getString(R.string.field_fixed_version))
				.findViewById(R.id.spinner_target)).getSelectedItem());
		type(create, app.getString(R.string.field_subject), "made " + name);
		// A parent found and then one not found: the issue is saved without a parent.
		final String parent = app.getString(R.string.field_parent_issue);
		type(create, parent, Integer.toString(parentId));
		Redmine.waitUntil(() -> shown(create, parent).equals("#" + parentId + " parent " + name));
		type(create, parent, "999999");
		// After an unknown id the row clears, and the save must then send no parent, as the
		// server's copy confirms below.
		Redmine.waitUntil(() -> shown(create, parent).isEmpty());
		uploadImage(create);
		shadowOf(create).clickMenuItem(R.id.save);
		Redmine.waitUntil(() -> create.isFinishing());
		assertEquals(app.getString(R.string.notice_successful_create), ShadowToast.getTextOfLatestToast());

		// The create screen's result code is handed to the list screen as Android would deliver
		// it; that makes the list load again and show the new subject.
		shadowOf(issues).receiveResult(request, shadowOf(create).getResultCode(), null);
		Redmine.await(() -> titles(issues).contains("made " + name));
		// The first issue of the project's list is taken as the one just made; the parent issue is
		// the only other issue in the project.
		JSONObject issue = Redmine.api("GET", "/projects/" + projectId + "/issues.json", null).getJSONArray("issues").getJSONObject(0);
		assertEquals("2031-05-20", issue.getString("due_date"));
		assertFalse(issue.has("parent"));
		// Attachments are listed only with include=attachments, so the issue is fetched again on
		// its own.
		JSONArray attachments = Redmine.api("GET", "/issues/" + issue.getInt("id") + ".json?include=attachments", null)
				.getJSONObject("issue").getJSONArray("attachments");
		assertEquals("photo.png", attachments.getJSONObject(0).getString("filename"));
	}

	@Test
	public void refusedSubjectCreatesNothing() throws Exception {
		String name = Redmine.unique("refused");
		int projectId = Redmine.project(name);
		final IssueCreateActivity create = createScreen(projectScreen(name, projectId));

		// With the subject empty, the save is refused on the device: the toast names the blank
		// rule, marked "* " like a required row's title.
		shadowOf(create).clickMenuItem(R.id.save);
		assertEquals("* " + app.getString(R.string.activerecord_errors_messages_blank), ShadowToast.getTextOfLatestToast());
		// new char[256] holds 256 NUL characters, each replaced by 'x', which gives a
		// 256-character subject; it passes the device's check, and the server refuses it with a
		// message that is shown as the toast.
		type(create, app.getString(R.string.field_subject), new String(new char[256]).replace('\0', 'x'));
		shadowOf(create).clickMenuItem(R.id.save);
		Redmine.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Subject is too long"));
		assertFalse(create.isFinishing());
		// Neither refusal left an issue on the server.
		assertEquals(0, Redmine.api("GET", "/projects/" + projectId + "/issues.json", null).getInt("total_count"));
	}

	private IssueDetailActivity detailScreen(String name, int projectId, int issueId, final String subject) throws Exception {
		Redmine.loggedInSite(app, name).fetchPermission(projectId);
		final IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class,
				new Intent(app, IssueDetailActivity.class).putExtra("siteName", name).putExtra("issue_id", issueId)).setup().get();
		// The screen counts as loaded once its title shows the subject.
		Redmine.waitUntil(() -> ((TextView) detail.findViewById(R.id.text_issue_title)).getText().toString().equals(subject));
		Redmine.settle();
		return detail;
	}

	private IssueEditActivity editScreen(IssueDetailActivity detail) throws Exception {
		shadowOf(detail).clickMenuItem(R.id.menu_issue_edit);
		// Peeked, as in createScreen, so editsIssue can still take the intent as the request to
		// answer.
		Intent next = shadowOf(detail).peekNextStartedActivity();
		assertEquals(IssueEditActivity.class.getName(), next.getComponent().getClassName());
		final IssueEditActivity edit = Robolectric.buildActivity(IssueEditActivity.class, next).setup().get();
		Redmine.waitUntil(() -> ((LinearLayout) edit.findViewById(R.id.layout_setting_view)).getChildCount() > 0);
		return edit;
	}

	@Test
	public void editsIssue() throws Exception {
		String name = Redmine.unique("edit");
		int projectId = Redmine.project(name);
		int parentId = Redmine.issue(projectId, "parent " + name, null);
		final int issueId = Redmine.issue(projectId, "old " + name,
				new JSONObject().put("start_date", "2030-01-01").put("due_date", "2030-01-15").put("estimated_hours", 3.5));
		final IssueDetailActivity detail = detailScreen(name, projectId, issueId, "old " + name);
		final IssueEditActivity edit = editScreen(detail);
		Intent request = shadowOf(detail).getNextStartedActivity();

		assertEquals("old " + name, shown(edit, app.getString(R.string.field_subject)));
		// The server's 3.5 hours shows as hours and minutes, since 0.5 h is 30 minutes, hence
		// "3:30"; after the save the server must still hold 3.5.
		assertEquals("3:30", shown(edit, app.getString(R.string.field_estimated_hours)));
		type(edit, app.getString(R.string.field_subject), "new " + name);
		final String parent = app.getString(R.string.field_parent_issue);
		type(edit, parent, Integer.toString(parentId));
		Redmine.waitUntil(() -> shown(edit, parent).equals("#" + parentId + " parent " + name));
		// Reopening the due-date picker and pressing OK unchanged must keep 2030-01-15.
		pickDate(edit, app.getString(R.string.field_due_date), null);
		assertEquals("2030-01-15", shown(edit, app.getString(R.string.field_due_date)));
		shadowOf(edit).clickMenuItem(R.id.save);
		Redmine.waitUntil(() -> edit.isFinishing());
		assertEquals(app.getString(R.string.notice_successful_update), ShadowToast.getTextOfLatestToast());

		// Handing back the edit screen's result makes the detail screen reload, which shows the
		// new subject and the kept due date.
		shadowOf(detail).receiveResult(request, shadowOf(edit).getResultCode(), null);
		Redmine.waitUntil(() -> ((TextView) detail.findViewById(R.id.text_issue_title)).getText().toString().equals("new " + name));
		assertEquals("2030-01-15", ((TextView) detail.findViewById(R.id.text_due_date)).getText().toString());
		JSONObject issue = Redmine.api("GET", "/issues/" + issueId + ".json", null).getJSONObject("issue");
		assertEquals(parentId, issue.getJSONObject("parent").getInt("id"));
		assertEquals("2030-01-15", issue.getString("due_date"));
		assertEquals(3.5, issue.getDouble("estimated_hours"), 0);
	}

	/** The local day of the bound that the date row's picker opens with, read as the picker shows it; the picker is cancelled. */
	private static String bound(Activity activity, String title, boolean min) {
		row(activity, title).findViewById(R.id.btn_target).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = Redmine.find(dialog.getWindow().getDecorView(), DatePicker.class);
		// The picker is read before it is cancelled, and cancelling commits nothing, so the row
		// keeps its date.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The bound is held in milliseconds and formatted in the default zone; a bound at midnight
		// UTC on the 15th reads as the 14th in New York, which is five hours behind UTC in
		// January.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(min ? picker.getMinDate() : picker.getMaxDate()));
	}

	@Test
	public void datePickersStopAtTheSavedDates() throws Exception {
		// West of UTC, where midnight UTC is still the day before.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		String name = Redmine.unique("bounds");
		int projectId = Redmine.project(name);
		int issueId = Redmine.issue(projectId, "dated " + name, new JSONObject().put("start_date", "2030-01-01").put("due_date", "2030-01-15"));
		// Only java.util's zone moves here; ICU's stays at Tokyo from setUp, so the pickers and
		// bound's formatting work in different zones.
		IssueEditActivity edit = editScreen(detailScreen(name, projectId, issueId, "dated " + name));
		// The start date's picker must stop at the saved due date, and the due date's picker must
		// start at the saved start date.
		assertEquals("2030-01-15", bound(edit, app.getString(R.string.field_start_date), false));
		assertEquals("2030-01-01", bound(edit, app.getString(R.string.field_due_date), true));
	}

	@Test
	public void refusedEditChangesNothing() throws Exception {
		String name = Redmine.unique("noedit");
		int projectId = Redmine.project(name);
		int issueId = Redmine.issue(projectId, "kept " + name, null);
		final IssueEditActivity edit = editScreen(detailScreen(name, projectId, issueId, "kept " + name));

		// Setting an issue as its own parent is refused at once, with a toast that joins the field
		// name and the invalid rule.
		type(edit, app.getString(R.string.field_parent_issue), Integer.toString(issueId));
		assertEquals(app.getString(R.string.field_parent_issue) + app.getString(R.string.activerecord_errors_messages_invalid),
				ShadowToast.getTextOfLatestToast());
		type(edit, app.getString(R.string.field_subject), "");
		shadowOf(edit).clickMenuItem(R.id.save);
		assertEquals("* " + app.getString(R.string.activerecord_errors_messages_blank), ShadowToast.getTextOfLatestToast());
		type(edit, app.getString(R.string.field_subject), new String(new char[256]).replace('\0', 'x'));
		shadowOf(edit).clickMenuItem(R.id.save);
		Redmine.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Subject is too long"));
		assertFalse(edit.isFinishing());
		// After all three refusals the server still holds the old subject.
		assertEquals("kept " + name, Redmine.api("GET", "/issues/" + issueId + ".json", null).getJSONObject("issue").getString("subject"));
	}
}
