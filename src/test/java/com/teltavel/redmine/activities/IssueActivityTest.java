/*
 * Drives IssueActivity against a live Redmine. setUp builds a fresh project with an open and a
 * closed version and three issues in the open version. open() logs a site in, loads the project
 * list and the project's permissions, then builds the screen. A test selects a tab through the
 * action bar and waits on the main looper until the tab's list holds what the server has. Status
 * changes go through the badge on a row: the tap opens a single-choice dialog, a status is picked
 * by name and a button is pressed, and the stored status id is then read back through the REST
 * API.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teltavel.redmine.Redmine.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.controllers.IssueViewPagerAdapter;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.Site;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The project screen (IssueActivity) and its tabs, against the real Redmine. */
@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest extends RedmineTest {
	/**
	 * Set in setUp; loadsProjectDataAndRefreshesItOnResume points it at a second project before
	 * opening that one.
	 */
	private int projectId;
	/**
	 * No issue is put in closedVersion; a PUT at the end of setUp closes it after creation.
	 */
	private int openVersion, closedVersion;
	/**
	 * All three are in openVersion: alpha keeps the default status, which the tests read as 1,
	 * beta gets 2 and gamma 5, and gamma is the one the screens count and show as closed.
	 */
	private int alpha, beta, gamma;

	@Before
	public void setUp() throws Exception {
		// Each run takes a unique name because the server is shared.
		projectId = retry(() -> Redmine.project(Redmine.unique("pj")));
		openVersion = version("v-open", "2099-01-01");
		// A null due date goes out as JSONObject.NULL, because org.json's put with a plain null
		// removes the key instead.
		closedVersion = version("v-closed", null);
		alpha = issue("alpha", openVersion, 0);
		beta = issue("beta", openVersion, 2);
		gamma = issue("gamma", openVersion, 5);
		// Every write in setUp goes through retry, because a locked database may make the server
		// answer 500.
		retry(() -> Redmine.api("PUT", "/versions/" + closedVersion + ".json", "{\"version\":{\"status\":\"closed\"}}"));
	}

	private int version(String name, String dueDate) throws Exception {
		// Creates the version in the current projectId and returns the id from the answer's
		// "version" object.
		JSONObject version = new JSONObject().put("name", name).put("due_date", dueDate == null ? JSONObject.NULL : dueDate);
		return retry(() -> Redmine.api("POST", "/projects/" + projectId + "/versions.json",
				new JSONObject().put("version", version).toString()).getJSONObject("version").getInt("id"));
	}

	/** An issue in the project; a status other than 0 is set afterwards, as Redmine ignores it on creation. */
	private int issue(String subject, int versionId, int statusId) throws Exception {
		// With versionId 0, no field beyond project_id and subject is sent.
		JSONObject fields = versionId == 0 ? null : new JSONObject().put("fixed_version_id", versionId);
		int id = retry(() -> Redmine.issue(projectId, subject, fields));
		if (statusId != 0) {
			retry(() -> Redmine.api("PUT", "/issues/" + id + ".json", "{\"issue\":{\"status_id\":" + statusId + "}}"));
		}
		return id;
	}

	/** The server is shared and on SQLite: a write may meet a locked database and answer 500. */
	static <T> T retry(Callable<T> call) throws Exception {
		// Allows six tries in all: i runs from 0 to 5, and the sixth IllegalStateException, which
		// Redmine.api throws for codes of 400 and up, is rethrown after about five seconds of
		// one-second pauses. Other exceptions are not retried and pass straight out.
		for (int i = 0;; i++) {
			try {
				return call.call();
			} catch (IllegalStateException e) {
				if (i == 5) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	/** Opens the project as a tap on it in the project list does: disk caches, permissions, then IssueActivity. */
	private ActivityController<IssueActivity> open() throws Exception {
		// The site is always named "local", which the intents built in open(site) rely on.
		Site site = Redmine.addSite(RuntimeEnvironment.getApplication(), "local", Redmine.URL, "admin", "admin");
		// Logs in with up to six tries, one second apart, then rethrows as an AssertionError.
		for (int i = 0; site.login() != 200; i++) {
			if (i == 5) {
				throw new AssertionError("login failed");
			}
			Thread.sleep(1000);
		}
		BaseList projects = site.allProject();
		// Loads the project list page by page, so that findProject can reach the new project among
		// all the server's projects; 100 loads at most.
		for (int i = 0; projects.moreAvailable() && i < 100; i++) {
			projects.loadAllProject();
		}
		return open(site);
	}

	/** Opens the project from the site's loaded project list. */
	private ActivityController<IssueActivity> open(Site site) throws Exception {
		// The disk caches and permissions are set up before the activity is built, the same order
		// as a tap in the project list.
		site.prepare(site.findProject(projectId));
		site.fetchPermission(projectId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueActivity.class)
				.putExtra("siteName", "local").putExtra("projectId", projectId);
		// setup takes the activity through create, start and resume, so the screen has already
		// begun loading when it is returned.
		return Robolectric.buildActivity(IssueActivity.class, intent).setup();
	}

	/** Selects the tab with that title and returns its page. */
	private static View tab(IssueActivity activity, int title) {
		// Finds the tab's index by its title among the adapter's names, selects it through the
		// action bar, and requires the pager to follow to the same page; the page is that
		// fragment's view.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		IssueViewPagerAdapter adapter = (IssueViewPagerAdapter) pager.getAdapter();
		int position = adapter.getNames().indexOf(activity.getString(title));
		activity.getActionBar().setSelectedNavigationItem(position);
		assertEquals(position, pager.getCurrentItem());
		return adapter.getItem(position).getView();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of taking an on-screen child, so rows
		// outside the visible part can be read too.
		return list.getAdapter().getView(position, null, list);
	}

	/** The subjects that the issue list shows, in order, joined with commas. */
	private static String subjects(ListView list) {
		// Rows beta then alpha give "beta,alpha".
		StringBuilder subjects = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			subjects.append(i == 0 ? "" : ",").append(text(row(list, i), R.id.text_issue_title));
		}
		return subjects.toString();
	}

	private static int status(int issueId) throws Exception {
		// Reads the issue's stored status id straight from the server, with retry.
		return retry(() -> Redmine.api("GET", "/issues/" + issueId + ".json", null)).getJSONObject("issue").getJSONObject("status").getInt("id");
	}

	private static void changeStatus(ListView list, int position, String statusName) throws Exception {
		// Confirms with OK.
		changeStatus(list, position, statusName, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the status badge of the row the list shows, waits for the status dialog, picks a status by name (null: picks none), then the button. */
	private static void changeStatus(ListView list, int position, String statusName, int button) throws Exception {
		// Takes the subject from a fresh row, then waits until the on-screen child at that
		// position shows the same subject, since only a real child can be tapped. The child's
		// index is the position minus the first visible position: with first visible 3, position 5
		// is child 2.
		String subject = text(row(list, position), R.id.text_issue_title);
		Redmine.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null
				&& subject.equals(text(list.getChildAt(position - list.getFirstVisiblePosition()), R.id.text_issue_title)));
		changeStatus(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.text_issue_status), statusName, button);
	}

	private static void changeStatus(View badge, String statusName, int button) throws Exception {
		// Keeps the latest dialog from before the tap, so the wait below only ends on the dialog
		// that this tap opens.
		final AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		badge.performClick();
		Redmine.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		// The dialog must open with the badge's current status checked.
		assertEquals(((TextView) badge).getText().toString(), choices.getAdapter().getItem(choices.getCheckedItemPosition()));
		if (statusName != null) {
			for (int i = 0; i < choices.getAdapter().getCount(); i++) {
				if (statusName.equals(choices.getAdapter().getItem(i))) {
					// Clicking the matching item checks it; with a null name nothing is clicked,
					// and the button then confirms whatever the dialog holds.
					choices.performItemClick(choices.getChildAt(i), i, i);
				}
			}
		}
		// Idling runs the button's handlers before the caller goes on.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsProjectDataAndRefreshesItOnResume() throws Exception {
		// Adds a category, and a second project with its own version and category, so that opening
		// the second project later shows whether the loaded data is kept per project.
		retry(() -> Redmine.api("POST", "/projects/" + projectId + "/issue_categories.json", "{\"issue_category\":{\"name\":\"cat\"}}"));
		int second = retry(() -> Redmine.project(Redmine.unique("pj")));
		retry(() -> Redmine.api("POST", "/projects/" + second + "/versions.json", "{\"version\":{\"name\":\"v-second\",\"due_date\":\"2097-01-01\"}}"));
		retry(() -> Redmine.api("POST", "/projects/" + second + "/issue_categories.json", "{\"issue_category\":{\"name\":\"cat2\"}}"));
		ActivityController<IssueActivity> controller = open();
		IssueActivity activity = controller.get();
		Site site = Site.findSite(activity, "local");
		ListView versions = (ListView) tab(activity, R.string.label_roadmap).findViewById(R.id.list_roadmap_version);
		// Only v-open is listed at first; the closed version stays hidden until the roadmap's
		// checkbox is ticked.
		Redmine.await(() -> versions.getAdapter() != null && versions.getAdapter().getCount() == 1);
		int trackers = retry(() -> Redmine.api("GET", "/trackers.json", null)).getJSONArray("trackers").length();
		// Statuses and trackers must match the server's full lists in size, and the category and
		// the admin user must also have been loaded.
		assertEquals(retry(() -> Redmine.api("GET", "/issue_statuses.json", null)).getJSONArray("issue_statuses").length(), site.status.size());
		assertEquals(trackers, site.trackers.size());
		assertEquals("cat", site.categories.get(projectId).get(0).getName());
		assertTrue(site.findUser("Redmine Admin") != null);

		// Back on the screen, the data is fetched again 7 s later and the roadmap shows it.
		version("v-new", "2098-01-01");
		// await moves the main looper's clock 100 ms per round, so the delayed refresh posted on
		// resume fires within the 60 s limit.
		controller.pause().resume();
		Redmine.await(() -> versions.getAdapter().getCount() == 2);
		// v-new, due 2098, is row 0, ahead of v-open, due 2099.
		assertEquals("v-new", text(row(versions, 0), R.id.text_version_title));
		// The refresh must leave the tracker list at the same size and not add the trackers a
		// second time.
		assertEquals(trackers, site.trackers.size());

		// Back in the list, a second project opens with its own versions and categories.
		controller.pause().stop().destroy();
		// The second project was created before open() loaded the site's project list, so
		// open(site) finds it without a new login or load.
		projectId = second;
		ListView secondVersions = (ListView) tab(open(site).get(), R.string.label_roadmap).findViewById(R.id.list_roadmap_version);
		Redmine.waitUntil(() -> secondVersions.getAdapter() != null && secondVersions.getAdapter().getCount() == 1);
		assertEquals("v-second", text(row(secondVersions, 0), R.id.text_version_title));
		assertEquals("cat2", site.categories.get(second).get(0).getName());
	}

	@Test
	public void menuWaitsForLoginBeforeTheTabsAreBuilt() throws Exception {
		// The site is saved but never logged in, so the tabs are not built yet: the wiki-version
		// item shows, but a click on it opens no dialog.
		Redmine.addSite(RuntimeEnvironment.getApplication(), "local", Redmine.URL, "admin", "admin");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueActivity.class)
				.putExtra("siteName", "local").putExtra("projectId", projectId);
		IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_wiki_version).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_wiki_version);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void listsAllIssuesPageByPageAndOpensOne() throws Exception {
		// The 24 new issues plus alpha and beta make 26 open issues, and closed gamma is not
		// listed. The first page holds 25, and scrolling to row 24 loads the 26th, alpha, which is
		// the oldest and so comes last.
		for (int i = 0; i < 24; i++) {
			issue("more" + i, 0, 0);
		}
		IssueActivity activity = open().get();
		View page = tab(activity, R.string.label_issues_visibility_all);
		ListView list = (ListView) page.findViewById(R.id.list_issue);
		Redmine.await(() -> list.getAdapter().getCount() == 25);
		assertEquals("Total: 26", text(page, R.id.text_total_count));

		list.setSelection(24);
		Redmine.await(() -> list.getAdapter().getCount() == 26);
		assertEquals("alpha", text(row(list, 25), R.id.text_issue_title));
		// The tapped issue's id goes to IssueDetailActivity in the "issue_id" extra.
		list.performItemClick(row(list, 25), 25, list.getAdapter().getItemId(25));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(alpha, next.getIntExtra("issue_id", 0));
	}

	@Test
	public void watchedTabListsWatchedIssuesAndChangesTheirStatus() throws Exception {
		// Redmine makes admin watch the issues he changed (beta, gamma), not those he only created.
		retry(() -> Redmine.api("POST", "/issues/" + alpha + "/watchers.json", "{\"user_id\":1}"));
		// Only alpha is listed: beta is no longer watched, and gamma is still watched but has the
		// closed status.
		retry(() -> Redmine.api("DELETE", "/issues/" + beta + "/watchers/1.json", null));
		IssueActivity activity = open().get();
		View page = tab(activity, R.string.label_watched_issues);
		ListView list = (ListView) page.findViewById(R.id.list_issue);
		Redmine.await(() -> list.getAdapter().getCount() > 0);
		assertEquals("alpha", subjects(list));
		assertEquals("Total: 1", text(page, R.id.text_total_count));

		// A choice cancelled before is not sent by OK without a choice.
		changeStatus(list, 0, "Resolved", DialogInterface.BUTTON_NEGATIVE);
		// Cancel after picking, then OK with no pick; settle waits for any request before the
		// read, and alpha must still have status 1.
		changeStatus(list, 0, null);
		Redmine.settle();
		assertEquals(1, status(alpha));
		changeStatus(list, 0, "Feedback");
		// The row must show the new status once the list has reloaded with its single row.
		Redmine.await(() -> "Feedback".equals(list.getAdapter().getCount() == 1 ? text(row(list, 0), R.id.text_issue_status) : null));
		assertEquals(4, status(alpha));
	}

	@Test
	public void statusBadgeChangesTheStatus() throws Exception {
		IssueActivity activity = open().get();
		// A query list opened and closed before does not stop the quick change here (F5).
		Intent query = new Intent(activity, IssueListActivity.class).putExtra("siteName", "local")
				.putExtra("query", "?query_id=0").putExtra("queryName", "none");
		// Its background work is settled and the toasts are cleared, so nothing it leaves behind
		// can pass the checks below.
		Robolectric.buildActivity(IssueListActivity.class, query).setup().pause().stop().destroy();
		Redmine.settle();
		ShadowToast.reset();

		ListView list = (ListView) tab(activity, R.string.label_issues_visibility_all).findViewById(R.id.list_issue);
		Redmine.await(() -> list.getAdapter().getCount() == 2);
		// Closed gamma is not listed, and the list runs newest first, so alpha is row 1.
		assertEquals("beta,alpha", subjects(list));
		changeStatus(list, 1, "Resolved", DialogInterface.BUTTON_NEGATIVE);
		changeStatus(list, 1, null);
		Redmine.settle();
		// With no toast, no update was reported for the OK that came without a pick.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1, status(alpha));

		changeStatus(list, 1, "Resolved");
		Redmine.await(() -> activity.getString(R.string.notice_successful_update).equals(ShadowToast.getTextOfLatestToast()));
		Redmine.await(() -> "Resolved".equals(list.getAdapter().getCount() == 2 ? text(row(list, 1), R.id.text_issue_status) : null));
		assertEquals(3, status(alpha));
	}

	@Test
	public void queryListChangesASubprojectIssuesStatus() throws Exception {
		// An urgent issue of a subproject, which the shared urgent-issues query lists in the project.
		String name = Redmine.unique("sub");
		// Admin gets role 3 on the subproject too, as Redmine.project does for projects, so the
		// change is allowed there.
		JSONObject sub = new JSONObject().put("name", name).put("identifier", name).put("parent_id", projectId);
		int subId = retry(() -> Redmine.api("POST", "/projects.json", new JSONObject().put("project", sub).toString()))
				.getJSONObject("project").getInt("id");
		JSONObject membership = new JSONObject().put("user_id", 1).put("role_ids", new JSONArray().put(3));
		retry(() -> Redmine.api("POST", "/projects/" + subId + "/memberships.json", new JSONObject().put("membership", membership).toString()));
		// Created with priority 4, so that the shared urgent-issues query lists it.
		int urgent = retry(() -> Redmine.issue(subId, "urgent", new JSONObject().put("priority_id", 4)));
		IssueActivity activity = open().get();
		tab(activity, R.string.label_issues_visibility_all);
		QueryChoiceListActivity choice = QueryChoiceListActivityTest.chooseQuery(activity);
		QueryChoiceListActivityTest.row(choice, R.id.container_query, "All projects' urgent issues").performClick();
		QueryChoiceListActivityTest.returnResult(choice, activity);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list_issue_ex);
		// Waits until a group lists the subproject's issue, then settles so the load ends before
		// the badge is tapped.
		Redmine.await(() -> QueryChoiceListActivityTest.groups(activity).toString().contains("|urgent"));
		Redmine.settle();

		// The list stays on the project's query after the change, and shows the new status.
		changeStatus(list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.text_issue_status),
				"Resolved", DialogInterface.BUTTON_POSITIVE);
		// Reads the Issue behind that child, which must carry the new status once the list has
		// reloaded.
		Redmine.await(() -> list.getExpandableListAdapter().getGroupCount() > 0
				&& "Resolved".equals(((Issue) list.getExpandableListAdapter().getChild(0, 0)).getStatus().getName()));
		assertEquals(3, status(urgent));
	}

	@Test
	public void roadmapShowsVersionsAndTheirIssues() throws Exception {
		IssueActivity activity = open().get();
		View page = tab(activity, R.string.label_roadmap);
		ListView versions = (ListView) page.findViewById(R.id.list_roadmap_version);
		// Of the three issues in v-open, gamma counts as closed and alpha and beta as open; the
		// page's own line counts the project's versions, one open and one closed.
		Redmine.await(() -> versions.getAdapter() != null && versions.getChildCount() == 1
				&& "3 Issues (1 closed - 2 open)".equals(text(versions.getChildAt(0), R.id.text_issue_description)));
		assertEquals("v-open", text(versions.getChildAt(0), R.id.text_version_title));
		assertEquals("open(1), closed(1)", text(page, R.id.text_version_description));
		((CheckBox) page.findViewById(R.id.checkbox_show_version)).performClick();
		// Ticking the checkbox lists the closed version as well, as row 1.
		Redmine.await(() -> versions.getAdapter().getCount() == 2);
		assertEquals("v-closed", text(row(versions, 1), R.id.text_version_title));

		// The screen's refresh on resume empties the cached versions until its request returns.
		Redmine.settle();
		// Tapping the version starts RoadMapIssueListActivity with its id in "versionId".
		versions.performItemClick(row(versions, 0), 0, versions.getAdapter().getItemId(0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(openVersion, next.getIntExtra("versionId", 0));
		RoadMapIssueListActivity roadmap = Robolectric.buildActivity(RoadMapIssueListActivity.class, next).setup().get();
		ListView issues = (ListView) roadmap.findViewById(R.id.list_issue);
		Redmine.await(() -> issues.getAdapter().getCount() == 3);
		// The whole view lists all three issues, newest first.
		assertEquals("gamma,beta,alpha", subjects(issues));
		assertEquals("3 Issues", text(roadmap.getWindow().getDecorView(), R.id.btn_show_whole));
		// A choice cancelled before is not sent: OK without a choice keeps beta's status.
		changeStatus(issues, 1, "Resolved", DialogInterface.BUTTON_NEGATIVE);
		changeStatus(issues, 1, null);
		// Here OK with no pick still reports an update, but beta keeps status 2.
		Redmine.await(() -> roadmap.getString(R.string.notice_successful_update).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, status(beta));
		Redmine.settle();
		// Waits for the list to be enabled again with all three rows, then clears the toasts so
		// the next wait sees only a new one.
		Redmine.await(() -> issues.isEnabled() && issues.getAdapter().getCount() == 3);
		ShadowToast.reset();
		// The closed view lists only gamma, and the open view beta and alpha.
		roadmap.findViewById(R.id.btn_show_closed).performClick();
		Redmine.await(() -> "gamma".equals(subjects(issues)));
		roadmap.findViewById(R.id.btn_show_open).performClick();
		Redmine.await(() -> "beta,alpha".equals(subjects(issues)));

		// In the open view the second row is alpha, and alpha is the issue edited (F12).
		changeStatus(issues, 1, "Feedback");
		Redmine.await(() -> roadmap.getString(R.string.notice_successful_update).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, status(alpha));
		assertEquals(2, status(beta));

		// Redmine refuses to reopen an issue of a closed version, and the screen shows its message.
		retry(() -> Redmine.api("PUT", "/versions/" + openVersion + ".json", "{\"version\":{\"status\":\"closed\"}}"));
		roadmap.findViewById(R.id.btn_show_closed).performClick();
		Redmine.await(() -> "gamma".equals(subjects(issues)));
		// Setting gamma to New in a closed version is refused: the toast carries the server's
		// message and gamma keeps status 5.
		changeStatus(issues, 0, "New");
		Redmine.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("closed version"));
		assertEquals(5, status(gamma));
	}

	@Test
	public void newsAndActivityTabsListTheProjectsNewsAndActivity() throws Exception {
		// The news runs newest first, so follow-up is row 0.
		for (String title : new String[] {"headline", "follow-up"}) {
			retry(() -> Redmine.api("POST", "/projects/" + projectId + "/news.json",
					"{\"news\":{\"title\":\"" + title + "\",\"summary\":\"about " + title + "\",\"description\":\"text\"}}"));
		}
		ActivityController<IssueActivity> controller = open();
		IssueActivity activity = controller.get();
		View page = tab(activity, R.string.project_module_news);
		ListView news = (ListView) page.findViewById(R.id.list_news);
		Redmine.await(() -> news.getAdapter().getCount() == 2);
		assertEquals("follow-up", text(row(news, 0), R.id.text_news_title));
		assertEquals("about headline", text(row(news, 1), R.id.text_news_summary));
		assertTrue(text(row(news, 1), R.id.text_news_updated).contains("Redmine Admin"));
		// A pause after the load is done does not reload the news on resume.
		controller.pause().resume();
		// A hidden progress bar after resume shows that no reload has started.
		assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());

		ListView history = (ListView) tab(activity, R.string.label_activity).findViewById(R.id.list_activity_list);
		Redmine.await(() -> history.getAdapter().getCount() > 0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < history.getAdapter().getCount(); i++) {
			View row = row(history, i);
			// Rows that are a plain TextView have no title and are skipped; every other row adds
			// its title and a bar.
			titles.append(row instanceof TextView ? "" : text(row, R.id.text_title) + "|");
		}
		// Every issue and news item created here must show in the project's activity.
		for (String title : new String[] {"alpha", "beta", "gamma", "headline", "follow-up"}) {
			assertTrue(titles.toString(), titles.toString().contains(title));
		}
	}
}
