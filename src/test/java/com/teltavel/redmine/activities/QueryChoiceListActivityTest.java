/*
 * Drives the project's query menu with Robolectric against a live Redmine site that already holds
 * saved queries. A project is opened on its issue list, and the sort menu item starts the
 * query-choice screen, which is built by hand from the recorded intent. That screen's finish is
 * handed back to the issue list, which then reloads under the chosen query or, after a reset,
 * under all issues. Every read waits with Redmine.await for the asynchronous loads first. The
 * static helpers are also used by the app-query test, and a second test checks the screen's empty
 * state when the site cannot be reached.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.core.beans.Issue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the project's query menu, against the queries that .ci/seed saves. */
@RunWith(RobolectricTestRunner.class)
public class QueryChoiceListActivityTest extends RedmineTest {

	/**
	 * The seeded project "issue5queries" opened on its All-issues tab (the only tab left on), by a
	 * site logged in as admin that knows its permissions, as the project list leaves it.
	 */
	static IssueActivity openProject(int projectId) throws Exception {
		// Permissions are read before the screen is built, as the project list does before opening
		// a project, so the screen starts with them known.
		Redmine.loggedInSite(RuntimeEnvironment.getApplication(), "local").fetchPermission(projectId);
		// Turns every other tab off so All issues is the only tab and the screen opens on it;
		// commit writes synchronously, before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_activity_visible", false).putBoolean("key_roadmap_visible", false)
				.putBoolean("key_watching_issue_visible", false).putBoolean("key_news_visible", false)
				.putBoolean("key_wiki_visible", false).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueActivity.class)
				.putExtra("siteName", "local").putExtra("projectId", projectId);
		final IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
		// The total-count text stays empty until the first issue load ends, so a non-empty count
		// marks the list as loaded.
		Redmine.await(() -> ((TextView) activity.findViewById(R.id.text_total_count)).getText().length() > 0);
		return activity;
	}

	static int seededProject() throws Exception {
		// The tests need the numeric id, so it is read through the REST API from the project's
		// identifier.
		return Redmine.api("GET", "/projects/issue5queries.json", null).getJSONObject("project").getInt("id");
	}

	/** The sort menu's screen, started with the intent the menu put, once its lists are shown. */
	static QueryChoiceListActivity chooseQuery(IssueActivity issues) throws Exception {
		// Under Robolectric the click only records the intent to start a screen; nothing is
		// launched until it is built from that intent below.
		shadowOf(issues).clickMenuItem(R.id.menu_sort_list);
		Intent intent = shadowOf(issues).getNextStartedActivity();
		assertEquals(QueryChoiceListActivity.class.getName(), intent.getComponent().getClassName());
		final QueryChoiceListActivity activity = Robolectric.buildActivity(QueryChoiceListActivity.class, intent).setup().get();
		// The progress view is hidden once loading ends, whether the fetch worked or failed (the
		// no-data test relies on the failure case).
		Redmine.await(() -> activity.findViewById(R.id.progress_of_quries).getVisibility() == View.GONE);
		return activity;
	}

	/** Hands the finished screen's result back to the one that started it. */
	static void returnResult(Activity from, Activity to) {
		// receiveResult is given the finished screen's own starting intent so Robolectric can
		// match it to the request that started it, with its result code and no data intent.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
	}

	/** The names listed in a section of the query list. */
	static List<String> names(Activity activity, int container) {
		List<String> names = new ArrayList<String>();
		ViewGroup group = (ViewGroup) activity.findViewById(container);
		// Each child of the section is one row whose item_title holds a query name, so the list
		// keeps the section's on-screen order.
		for (int i = 0; i < group.getChildCount(); i++) {
			names.add(((TextView) group.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return names;
	}

	/** The row of the named query in a section. */
	static View row(Activity activity, int container, String name) {
		ViewGroup group = (ViewGroup) activity.findViewById(container);
		// The row is found by the index of its name, and its first child is the view the tests
		// click.
		return ((ViewGroup) group.getChildAt(names(activity, container).indexOf(name))).getChildAt(0);
	}

	/** The grouped list: each header with the subjects under it. */
	static List<String> groups(IssueActivity activity) {
		// Reads the expandable list's adapter rather than the drawn views, so groups and children
		// are counted whether or not they are shown.
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.list_issue_ex)).getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			StringBuilder group = new StringBuilder(adapter.getGroup(i).toString());
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				// A header "Bug" with one issue "bug-x" gives the entry "Bug|bug-x"; the tests
				// check an entry with startsWith or contains.
				group.append("|").append(((Issue) adapter.getChild(i, j)).getSubject());
			}
			groups.add(group.toString());
		}
		return groups;
	}

	@Test
	public void choosesProjectQueryAndResetsToAllIssues() throws Exception {
		int projectId = seededProject();
		// Unique subjects keep these issues apart from those left by earlier runs on the same
		// seeded project.
		String bug = Redmine.unique("bug"), feature = Redmine.unique("feature"), support = Redmine.unique("support");
		// One issue on each of three trackers: the chosen query must show the first two and leave
		// out the third.
		Redmine.issue(projectId, bug, new JSONObject().put("tracker_id", 1));
		Redmine.issue(projectId, feature, new JSONObject().put("tracker_id", 2));
		Redmine.issue(projectId, support, new JSONObject().put("tracker_id", 3));
		final IssueActivity issues = openProject(projectId);

		QueryChoiceListActivity choice = chooseQuery(issues);
		// The shared section must list this project's and cross-project public queries but not
		// another project's. The admin's private query must show in the custom section, and the
		// app-query title stays hidden while no app query is kept.
		List<String> shared = names(choice, R.id.container_query);
		assertTrue(shared.toString(), shared.contains("Bugs and features by tracker"));
		assertTrue(shared.toString(), shared.contains("All projects' urgent issues"));
		assertFalse(shared.contains("Other project's issues"));
		assertTrue(names(choice, R.id.container_custom_query).contains("Admin's private issues"));
		assertEquals(View.GONE, choice.findViewById(R.id.title_my_app_query).getVisibility());

		row(choice, R.id.container_query, "Bugs and features by tracker").performClick();
		returnResult(choice, issues);
		// Wait until any group is drawn, then demand exactly two, so a slow load is not mistaken
		// for a wrong count.
		Redmine.await(() -> groups(issues).size() > 0);
		assertEquals(groups(issues).toString(), 2, groups(issues).size());
		assertEquals(View.VISIBLE, issues.findViewById(R.id.container_expandable).getVisibility());
		assertEquals("Bugs and features by tracker", ((TextView) issues.findViewById(R.id.query_title)).getText().toString());
		assertTrue(groups(issues).get(0), groups(issues).get(0).startsWith("Bug|" + bug));
		assertTrue(groups(issues).get(1), groups(issues).get(1).startsWith("Feature|" + feature));
		assertFalse(groups(issues).toString().contains(support));

		choice = chooseQuery(issues);
		// The reset button sends the list back to all issues. It is checked by the issue created
		// last coming first in the plain list, which replaces the grouped one.
		choice.findViewById(R.id.btn_init).performClick();
		returnResult(choice, issues);
		final ListView list = (ListView) issues.findViewById(R.id.list_issue);
		Redmine.await(() -> list.getAdapter().getCount() > 0 && ((Issue) list.getAdapter().getItem(0)).getSubject().equals(support));
		assertEquals(View.VISIBLE, issues.findViewById(R.id.container_issue).getVisibility());
		assertEquals(View.GONE, issues.findViewById(R.id.container_expandable).getVisibility());
	}

	@Test
	public void showsNoDataWhenQueriesCannotBeFetched() throws Exception {
		// A site whose URL cannot be reached, so the query fetch fails.
		Redmine.addSite(RuntimeEnvironment.getApplication(), "nowhere", "http://localhost:1", "admin", "admin");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryChoiceListActivity.class)
				.putExtra("siteName", "nowhere").putExtra("projectId", 1);
		final QueryChoiceListActivity activity = Robolectric.buildActivity(QueryChoiceListActivity.class, intent).setup().get();
		// After the failed fetch the progress view is hidden, the empty message is shown and the
		// query lists are not.
		Redmine.await(() -> activity.findViewById(R.id.progress_of_quries).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_message).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_all_view).getVisibility());
	}
}
