/*
 * Robolectric tests that drive ProjectListActivity and the screens it opens against a live Redmine
 * server, reached through the Redmine helper. Each test first creates its server data over REST,
 * or through the web forms with Jsoup for forum messages, using names from Redmine.unique that its
 * lookups then match on. It then registers the site "home" with loggedInSite, builds the activity,
 * waits for a list to fill and settle, and asserts on the rendered rows and the intents the
 * activity starts. The rows, position and loaded helpers are shared by every list check.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.teltavel.redmine.Redmine.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The site home (ProjectListActivity): its tabs, menus and drawer, against the real Redmine. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest extends RedmineTest {

	/** A project with the given fields; admin becomes its Manager only when member is true. */
	private static int project(String name, JSONObject fields, boolean member) throws Exception {
		// The given object is filled in place rather than copied, so a caller's JSONObject comes
		// back holding name and identifier; the name doubles as the identifier.
		JSONObject project = (fields == null ? new JSONObject() : fields).put("name", name).put("identifier", name);
		// The created project's id is read from the POST response, so later calls such as the
		// membership request and the parent_id of a subproject can refer to it.
		int id = Redmine.api("POST", "/projects.json", new JSONObject().put("project", project).toString())
				.getJSONObject("project").getInt("id");
		// Membership is what the first test relies on: its projects created with member false must
		// not appear in the home list.
		if (member) {
			JSONObject membership = new JSONObject().put("user_id", 1).put("role_ids", new JSONArray().put(3));
			Redmine.api("POST", "/projects/" + id + "/memberships.json", new JSONObject().put("membership", membership).toString());
		}
		return id;
	}

	/** The home screen of a logged-in site for admin. */
	private ProjectListActivity home() {
		// The site must be registered before the activity is built, because setup reads the
		// siteName extra; closesWithoutCrashForUnknownSite shows an unregistered name makes the
		// activity finish instead.
		Redmine.loggedInSite(app, "home");
		return Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", "home")).setup().get();
	}

	/** The rows a list shows, as its adapter builds them for the screen. */
	private static List<View> rows(ListView list) {
		// Passing a null convertView makes the adapter inflate a fresh view for every position, so
		// off-screen rows are included and no two entries share one recycled view.
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/**
	 * Returns the index of the first row whose view with the given id shows exactly the text, else
	 * -1; with rows [header, entry] and the entry's title it returns 1.
	 */
	private static int position(List<View> rows, int id, String text) {
		for (int i = 0; i < rows.size(); i++) {
			if (text.equals(text(rows.get(i), id))) {
				return i;
			}
		}
		return -1;
	}

	/** The rows a list shows once it has some and the screen's loads are done. */
	private static List<View> loaded(final ListView list) throws Exception {
		// Waits only for a first row. The settle call and one second of main-looper time then let
		// posted and delayed work run, so rows appended after the first ones are also read.
		Redmine.await(() -> list.getAdapter().getCount() > 0);
		Redmine.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return rows(list);
	}

	@Test
	public void listsPermittedProjectsWithSubprojectsAndOpensOne() throws Exception {
		// Four projects: a with a description, b as a's subproject, and c and d without admin's
		// membership, which must stay hidden.
		String base = Redmine.unique("0p");
		int parent = project(base + "a", new JSONObject().put("description", "about " + base), true);
		project(base + "b", new JSONObject().put("parent_id", parent), true);
		project(base + "c", null, false);
		project(base + "d", null, false);

		final ProjectListActivity activity = home();
		ListView list = (ListView) activity.findViewById(R.id.list_project_list);
		List<View> rows = loaded(list);
		int a = position(rows, R.id.project_title, base + "a");
		assertTrue(a >= 0);
		// A subproject follows its parent directly, its title indented by four spaces.
		assertEquals(a + 1, position(rows, R.id.project_title, "    " + base + "b"));
		assertEquals(-1, position(rows, R.id.project_title, base + "c"));
		assertEquals(-1, position(rows, R.id.project_title, base + "d"));

		View row = rows.get(a);
		// The description stays collapsed until the row's button is clicked.
		assertEquals(View.GONE, row.findViewById(R.id.project_description).getVisibility());
		row.findViewById(R.id.btn_show_description).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.project_description).getVisibility());
		assertEquals("about " + base, text(row, R.id.project_description));

		list.performItemClick(row, a, a);
		// The IssueActivity start is awaited rather than read at once, since it may come after the
		// click returns.
		Redmine.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(parent, next.getIntExtra("projectId", -1));
		assertEquals("home", next.getStringExtra("siteName"));
	}

	@Test
	public void activityTabShowsDatedEntriesAndOpensIssue() throws Exception {
		String base = Redmine.unique("0w");
		int issue = Redmine.issue(Redmine.project(base), base + " first",
				new JSONObject().put("description", "Fails when count < 10"));
		// Issues #1-#9 open as well: one of them gets a note, which tops the feed.
		int low = issue;
		// Only when the new issue's id is above 9 can issues 1 to 9 exist; the loop stops at the
		// first PUT that succeeds, because low then drops to at most 9. For issue 42, if issue 1
		// fails and issue 2 takes the note, low becomes 2. For issue 5 the loop never runs and low
		// stays 5.
		for (int n = 1; n <= 9 && low > 9; n++) {
			try {
				Redmine.api("PUT", "/issues/" + n + ".json", new JSONObject().put("issue",
						new JSONObject().put("notes", base + " note")).toString());
				low = n;
			} catch (IllegalStateException e) {
				// gone, or in a closed project
			}
		}

		final ProjectListActivity activity = home();
		List<View> rows = loaded((ListView) activity.findViewById(R.id.list_activity_list));
		// The feed opens with a date header in yyyy-MM-dd form, a plain TextView row.
		assertTrue(((TextView) rows.get(0)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
		String title = base + " - Bug #" + issue + " (New): " + base + " first";
		int first = position(rows, R.id.text_title, title);
		// Above zero because row 0 is always the date header.
		assertTrue(first > 0);
		// Each entry once, under one header a date, though the feed sends the same page again.
		Set<String> dates = new HashSet<String>();
		for (int i = 0; i < rows.size(); i++) {
			// The title may only match at the first index found, and each header row's date must
			// be new to the set, so a repeated page would fail here.
			assertTrue(i == first || !title.equals(text(rows.get(i), R.id.text_title)));
			assertTrue(!(rows.get(i) instanceof TextView) || dates.add(((TextView) rows.get(i)).getText().toString()));
		}
		// Its description's "<" makes the entry's HTML unparsable; the author and issue stay.
		assertEquals("Redmine Admin", text(rows.get(first), R.id.text_author_name));
		// A click on the entry starts a screen carrying its issue id.
		rows.get(first).performClick();
		assertEquals(issue, shadowOf(activity).getNextStartedActivity().getIntExtra("issue_id", -1));
		// If no older issue took the note (low equals issue), the fresh entry is clicked again;
		// otherwise the row whose content is the note text is clicked, so low is the id expected
		// either way.
		rows.get(issue == low ? first : position(rows, R.id.text_content, base + " note")).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(low, next.getIntExtra("issue_id", -1));
		assertEquals("home", next.getStringExtra("siteName"));
	}

	@Test
	public void newsTabListsNewsWithAuthorAndPagesOnAfterPause() throws Exception {
		String base = Redmine.unique("0n");
		int projectId = Redmine.project(base);
		// More than the server's page of 25, the two checked ones newest.
		for (int i = 0; i < 26; i++) {
			String title = i < 24 ? " old" : i == 24 ? " one" : " two";
			// Each POST is run through IssueActivityTest.retry.
			IssueActivityTest.retry(() -> Redmine.api("POST", "/projects/" + projectId + "/news.json", new JSONObject().put("news",
					new JSONObject().put("title", base + title).put("description", "text" + title)).toString()));
		}

		Redmine.loggedInSite(app, "home");
		ActivityController<ProjectListActivity> home = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", "home")).setup();
		ListView list = (ListView) home.get().findViewById(R.id.list_news);
		List<View> rows = loaded(list);
		for (String title : new String[] { " one", " two" }) {
			// A news row's title reads as the project name, a colon, then the news title, and its
			// updated line names the author.
			View row = rows.get(position(rows, R.id.text_news_title, base + ": " + base + title));
			assertTrue(text(row, R.id.text_news_updated).contains("Redmine Admin"));
			assertEquals("text" + title, text(row, R.id.text_news_description));
		}

		// Paused while the next page loads on a scroll to the end, the list goes on paging on resume.
		while (list.getLastVisiblePosition() < rows.size() - 1) {
			list.scrollListBy(list.getHeight() / 2);
		}
		home.pause().resume();
		// Paging counts as done only once rows grow past the first page and the list is enabled
		// again.
		Redmine.await(() -> list.getAdapter().getCount() > rows.size() && list.isEnabled());
	}

	@Test
	public void queriesTabOpensPublicQueryWithItsColumnsAndGroups() throws Exception {
		// .ci/seed made the queries over the issues whose subject holds "issue3q".
		String base = Redmine.unique("issue3q");
		// Each issue gets its own fresh project; the third one, in another project, is the
		// site-wide check at the end.
		int projectId = Redmine.project(Redmine.unique("0q"));
		Redmine.issue(projectId, base + " new", null);
		int started = Redmine.issue(projectId, base + " started", null);
		// Status 2 is the one the later assertions see as the "In Progress" group and expect
		// unchanged after the dialog.
		Redmine.api("PUT", "/issues/" + started + ".json", new JSONObject().put("issue", new JSONObject().put("status_id", 2)).toString());
		Redmine.issue(Redmine.project(Redmine.unique("0q")), base + " elsewhere", null);

		ProjectListActivity activity = home();
		final LinearLayout queries = (LinearLayout) activity.findViewById(R.id.container_query);
		Redmine.await(() -> queries.getChildCount() > 0);
		Redmine.settle();
		View byStatus = null;
		// The private and project-scoped queries must not be offered on the site home; the one
		// named "by status" is kept for the click.
		for (int i = 0; i < queries.getChildCount(); i++) {
			String name = text(queries.getChildAt(i), R.id.item_title);
			assertFalse(name.equals("0issue3 private") || name.equals("0issue3 project"));
			byStatus = name.equals("0issue3 by status") ? queries.getChildAt(i) : byStatus;
		}
		((ViewGroup) byStatus).getChildAt(0).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueListActivity.class.getName(), next.getComponent().getClassName());

		IssueListActivity issues = Robolectric.buildActivity(IssueListActivity.class, next).setup().get();
		assertEquals("0issue3 by status", issues.getTitle().toString());
		final ExpandableListView list = (ExpandableListView) issues.findViewById(R.id.list_issue_ex);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// More than one group is awaited because the two issues of this run sort into New and In
		// Progress.
		Redmine.await(() -> adapter.getGroupCount() > 1);
		Redmine.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Map<String, String> groupOf = new HashMap<String, String>();
		View badge = null;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			String group = text(adapter.getGroupView(g, true, null, list), R.id.title);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				groupOf.put(text(row, R.id.text_issue_title), group);
				// The query's columns drive row layout: priority shown with a leading space, the
				// updated block hidden.
				assertEquals(" Normal", text(row, R.id.text_issue_priority));
				assertEquals(View.VISIBLE, row.findViewById(R.id.text_issue_priority).getVisibility());
				assertEquals(View.GONE, row.findViewById(R.id.updated_container).getVisibility());
				// The query shows the status column, though not the tracker.
				assertEquals(View.VISIBLE, row.findViewById(R.id.text_issue_status).getVisibility());
				// The status badge shows the same name as the group title, since grouping is by
				// status.
				assertEquals(group, text(row, R.id.text_issue_status));
				badge = text(row, R.id.text_issue_title).equals(base + " started") ? row.findViewById(R.id.text_issue_status) : badge;
			}
		}
		assertEquals("New", groupOf.get(base + " new"));
		assertEquals("In Progress", groupOf.get(base + " started"));

		// Tapping the badge opens a single-choice dialog with the current status checked.
		badge.performClick();
		Redmine.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals("In Progress", choices.getAdapter().getItem(choices.getCheckedItemPosition()));
		// OK without a tap keeps the status shown.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Redmine.await(() -> app.getString(R.string.notice_successful_update).equals(ShadowToast.getTextOfLatestToast()));
		// Confirming without choosing leaves the server's status id at 2.
		assertEquals(2, Redmine.api("GET", "/issues/" + started + ".json", null).getJSONObject("issue").getJSONObject("status").getInt("id"));

		// The list stays site-wide after the status change: an issue of another project opens without the first one's id.
		Redmine.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The group is expanded first so the child has a flat list position to click; the lookup
		// runs over the adapter, not the visible rows.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (text(adapter.getChildView(g, c, false, null, list), R.id.text_issue_title).equals(base + " elsewhere")) {
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
			}
		}
		next = shadowOf(issues).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
		// Reading with a default of 0 tells an absent extra apart from an explicit -1, which is
		// what a site-wide list passes.
		assertEquals(-1, next.getIntExtra("projectId", 0));
	}

	@Test
	public void closesWithoutCrashForUnknownSite() throws Exception {
		ActivityController<ProjectListActivity> controller = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", Redmine.unique("gone"))).setup();
		assertTrue(controller.get().isFinishing());
		assertEquals(SiteListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// Running the finishing activity through pause, stop and destroy checks that teardown does
		// not throw either.
		controller.pause().stop().destroy();
	}

	@Test
	public void calendarOpensActivityOfChosenDate() throws Exception {
		String base = Redmine.unique("0c");
		// Created today, this issue must not show in the history of an earlier day.
		int fresh = Redmine.issue(Redmine.project(base), base + " fresh", null);
		// .ci/seed dates this issue three days back.
		JSONObject dated = Redmine.api("GET", "/projects/issue3seed/issues.json?subject=~Issue18", null).getJSONArray("issues").getJSONObject(0);
		// The first ten characters of created_on are its yyyy-MM-dd day.
		String day = dated.getString("created_on").substring(0, 10);
		ProjectListActivity activity = home();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The calendar item stays hidden until the first tab, the activity feed, is selected.
		assertFalse(menu.findItem(R.id.menu_set_activity_cal).isVisible());
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
		assertTrue(menu.findItem(R.id.menu_set_activity_cal).isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_set_activity_cal);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The maximum date must reach the present, with a minute of slack for the time the test
		// takes.
		assertTrue(picker.getDatePicker().getMaxDate() >= System.currentTimeMillis() - 60000);
		String[] ymd = day.split("-");
		// DatePicker months count from 0, so a day of month 03 is set as month 2.
		picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's callback start the history screen before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkHistoryListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(day, next.getStringExtra("selectedDate"));
		Redmine.settle();

		// The chosen day's issue is listed once under that day's header, and no entry of a later day is.
		WorkHistoryListActivity history = Robolectric.buildActivity(WorkHistoryListActivity.class, next).setup().get();
		List<View> rows = loaded((ListView) history.findViewById(R.id.list_activity_list));
		String header = null;
		int listed = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) instanceof TextView) {
				header = text(rows.get(i)).trim();
				// Plain string order works for yyyy-MM-dd headers: no header may come after the
				// chosen day.
				assertTrue(header + " after " + day, header.compareTo(day) <= 0);
			} else if (text(rows.get(i), R.id.text_title).equals("issue3seed - Bug #" + dated.getInt("id") + " (New): Issue18 three days back")) {
				assertEquals(day, header);
				assertEquals(-1, listed);
				listed = i;
			}
		}
		assertTrue(listed > 0);
		assertEquals(-1, position(rows, R.id.text_title, base + " - Bug #" + fresh + " (New): " + base + " fresh"));
	}

	@Test
	public void searchOpensIssueByNumberOrListsIssuesByWords() throws Exception {
		String base = Redmine.unique("0s");
		int projectId = Redmine.project(base);
		int first = Redmine.issue(projectId, base + " alpha", null);
		Redmine.issue(projectId, base + " beta", null);
		ProjectListActivity activity = home();
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();

		// A query of digits only opens that issue directly.
		search.setQuery(Integer.toString(first), true);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(first, next.getIntExtra("issue_id", -1));

		// A number with no issue gives an error toast and starts nothing.
		search.setQuery("99999999999", true);
		assertEquals(activity.getString(R.string.msg_issue_search_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// Any other query opens the subject list with the words as its subject extra.
		search.setQuery(base, true);
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueBySubjectListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(base, next.getStringExtra("subject"));
		Redmine.settle();
		IssueBySubjectListActivity found = Robolectric.buildActivity(IssueBySubjectListActivity.class, next).setup().get();
		ListView list = (ListView) found.findViewById(R.id.list_issue);
		List<View> rows = loaded(list);
		assertEquals(2, rows.size());
		// The total line is the label followed by the hit count, here 2.
		assertEquals(activity.getString(R.string.label_total_time) + 2, ((TextView) found.findViewById(R.id.text_total_count)).getText().toString());
		int alpha = position(rows, R.id.text_issue_title, "Bug #" + first + " (New): " + base + " alpha");
		assertEquals(base, text(rows.get(alpha), R.id.text_project_name));
		list.performItemClick(rows.get(alpha), alpha, alpha);
		Redmine.waitUntil(() -> shadowOf(found).peekNextStartedActivity() != null);
		assertEquals(first, shadowOf(found).getNextStartedActivity().getIntExtra("issue_id", -1));

		// A search with no hits shows the empty message and hides the list.
		search.setQuery(base + "nothing", true);
		IssueBySubjectListActivity none = Robolectric.buildActivity(IssueBySubjectListActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		Redmine.waitUntil(() -> none.findViewById(R.id.layout_empty_message).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.list_issue).getVisibility());
	}

	@Test
	public void searchListsEveryHitOnceWithForumHitsAndPercentSigns() throws Exception {
		String base = Redmine.unique("0f");
		int projectId = Redmine.project(base);
		// Ten issues plus one forum message give eleven hits, so the second page holds just one.
		for (int i = 0; i < 10; i++) {
			Redmine.issue(projectId, base + " hit " + i, null);
		}
		forumMessage(base, base + " hit in the forum");
		int percent = Redmine.issue(projectId, base + " at 50% done", null);
		ProjectListActivity activity = home();
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();

		// Redmine pages its hits ten at a time; the list reads the second page at its end.
		search.setQuery(base + " hit", true);
		final ListView list = (ListView) Robolectric.buildActivity(IssueBySubjectListActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(R.id.list_issue);
		Redmine.await(() -> list.getAdapter().getCount() >= 10);
		// Selecting the last row reaches the list's end, which reads the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		Redmine.await(() -> list.getAdapter().getCount() == 11);
		Redmine.settle();
		Set<String> titles = new HashSet<String>();
		for (View row : rows(list)) {
			titles.add(text(row, R.id.text_issue_title));
		}
		// Eleven distinct titles over exactly eleven rows means no hit was listed twice.
		assertEquals(11, titles.size());
		assertTrue(titles.toString(), titles.contains("Forum: " + base + " hit in the forum"));

		// The percent sign must pass through the search unharmed.
		search.setQuery(base + " 50%", true);
		final ListView found = (ListView) Robolectric.buildActivity(IssueBySubjectListActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(R.id.list_issue);
		assertEquals("Bug #" + percent + " (New): " + base + " at 50% done", text(loaded(found).get(0), R.id.text_issue_title));
	}

	/** A forum message in the project, posted through Redmine's web forms as admin: REST makes none. */
	private static void forumMessage(String project, String subject) throws Exception {
		// Issue tracking is listed again because the PUT replaces the project's whole set of
		// enabled modules.
		Redmine.api("PUT", "/projects/" + project + ".json", "{\"project\":{\"enabled_module_names\":[\"issue_tracking\",\"boards\"]}}");
		// The session keeps cookies across requests, so the login applies to the board and message
		// posts.
		Connection session = Jsoup.newSession();
		post(session, "/login", "username", "admin", "password", "admin");
		post(session, "/projects/" + project + "/boards", "board[name]", "Forum", "board[description]", "Forum");
		// The first link ending in /topics/new gives the new board's topic form path, which post
		// then fetches for its token.
		String board = session.newRequest(Redmine.URL + "/projects/" + project + "/boards").get().selectFirst("a[href$=/topics/new]").attr("href");
		post(session, board, "message[subject]", subject, "message[content]", subject);
	}

	/** Posts a form with the authenticity token of the page at the same path. */
	private static void post(Connection session, String path, String... data) throws Exception {
		// Redmine's Rails forms reject posts without the page's authenticity token, so the form
		// page is fetched with GET first and its csrf-token meta value is sent with the data.
		String token = session.newRequest(Redmine.URL + path).get().selectFirst("meta[name=csrf-token]").attr("content");
		session.newRequest(Redmine.URL + path).data(data).data("authenticity_token", token).post();
	}

	@Test
	public void asksForRatingOnFourthResumeOnly() throws Exception {
		Redmine.loggedInSite(app, "home");
		ActivityController<ProjectListActivity> controller = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", "home")).setup();
		// setup already counts as the first resume, so these two cycles bring it to three and no
		// dialog may show yet.
		controller.pause().resume().pause().resume();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		// The fourth resume shows the review request.
		controller.pause().resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_review), shadowOf(dialog).getMessage().toString());
		// Accepting opens the app's store page through an ACTION_VIEW market intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.teltavel.redmine", market.getDataString());
		// A later resume adds no dialog: the count stays at one.
		controller.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void drawerOpensFromHomeAndStartsEachSettingsScreen() throws Exception {
		ProjectListActivity activity = home();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.menu_view);
		assertFalse(drawer.isDrawerOpen(menu));
		// The home button in the action bar opens the drawer.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// One second of looper time lets the slide animation run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll(); // the frame that ends the slide
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.isDrawerOpen(menu));

		int[] buttons = { R.id.btn_menu_status_color, R.id.btn_menu_tracker_color, R.id.btn_menu_tab,
				R.id.btn_menu_notification, R.id.btn_menu_font_size, R.id.btn_menu_app_info };
		Class<?>[] screens = { StatusListActivity.class, TrackerListActivity.class, TabSettingActivity.class,
				NotificationSettingActivity.class, FontSettingActivity.class, CreditTitleActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The first five settings screens get the site name; the app info screen gets none.
			assertEquals(i < 5 ? "home" : null, next.getStringExtra("siteName"));
		}
	}
}
