/*
 * Tests the project wiki tab, the separate wiki page screen and the page editor against a live
 * server. Each test starts with a new project of its own and writes pages to it over REST as
 * admin. The test then opens the tab the way the project list would, or follows a wiki link
 * through the URI-scheme relay screen. Later screens are built from the intents that earlier ones
 * start, and their results are passed back by hand. That manual chain drives link following,
 * breadcrumbs, back navigation, the version history, editing and creating pages, Textile
 * rendering, and pages that are missing or deleted.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teltavel.redmine.Redmine.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.core.beans.Site;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WikiTest extends RedmineTest {
	/**
	 * A unique project name per test, also used as the site name, so runs do not share pages.
	 */
	private String name;
	private int projectId;

	@Before
	public void setUp() throws Exception {
		name = Redmine.unique("wiki");
		projectId = Redmine.project(name);
	}

	/** Saves a wiki page over REST as admin. */
	private void page(String title, String text, String parent) throws Exception {
		// Each call adds a new version of the page, so two calls on one title give it two versions
		// in the history.
		JSONObject page = new JSONObject().put("text", text);
		if (parent != null) {
			page.put("parent_title", parent);
		}
		Redmine.api("PUT", "/projects/" + projectId + "/wiki/" + title + ".json",
				new JSONObject().put("wiki_page", page).toString());
	}

	/** The project screen on its Wiki tab, as a tap in the project list opens it. */
	private ActivityController<IssueActivity> openWikiTab() {
		// The site must be logged in and know its rights on the project before the screen is
		// built.
		Site site = Redmine.loggedInSite(RuntimeEnvironment.getApplication(), name);
		site.fetchPermission(projectId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueActivity.class)
				.putExtra("siteName", name).putExtra("projectId", projectId);
		ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class, intent).setup();
		ActionBar bar = controller.get().getActionBar();
		// Selects the tab whose label is the wiki label; if no tab matches, the screen stays on
		// its first tab.
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (controller.get().getString(R.string.label_wiki).equals(bar.getTabAt(i).getText())) {
				bar.selectTab(bar.getTabAt(i));
			}
		}
		return controller;
	}

	/** All text a view shows, its children's joined by new lines. */
	/** The version spinner, which the action bar holds. */
	private static Spinner spinner(View view) {
		// Searches depth first and returns the first spinner found in child order, or null if the
		// tree has none.
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner spinner = spinner(((ViewGroup) view).getChildAt(i));
			if (spinner != null) {
				return spinner;
			}
		}
		return null;
	}

	private static View childWith(ViewGroup group, String text) {
		// Returns the first child whose text contains the given text, or fails with the text of
		// the whole group.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (text(group.getChildAt(i)).contains(text)) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("no " + text + " in " + text(group));
	}

	private static void waitForText(final View view, final String text) throws Exception {
		// Reads the view's text again on each check, so it sees content that arrives later.
		Redmine.waitUntil(() -> text(view).contains(text));
	}

	@Test
	public void wikiTabFollowsLinksGoesBackShowsHistoryAndEdits() throws Exception {
		page("Wiki", "Old start", null);
		page("Wiki", "Start page\nSee [[Child]] now", null);
		page("Child", "Child text", "Wiki");
		ActivityController<IssueActivity> controller = openWikiTab();
		IssueActivity activity = controller.get();
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.text_wiki_content);
		View crumbs = activity.findViewById(R.id.layout_breadcrumb);
		// The link markup [[Child]] is shown as the page title alone.
		waitForText(content, "See Child now");
		assertEquals("Wiki\n", text(crumbs));

		childWith(content, "Child").performClick();
		// A tapped link starts the relay screen, which has to be built from that intent before the
		// tab can move to the linked page.
		Intent link = shadowOf(activity).getNextStartedActivity();
		Robolectric.buildActivity(SchemePassangerActivity.class, link).setup();
		// The pause and resume lets the tab pick up the page that the relay asked for.
		controller.pause().resume();
		shadowOf(activity).clickMenuItem(R.id.menu_wiki_version);
		assertEquals(activity.getString(R.string.label_no_data), ShadowToast.getTextOfLatestToast());
		waitForText(content, "Child text");
		// On the child page the breadcrumb adds » and the child title after the parent.
		assertEquals("Wiki\n \u00BB \nChild\n", text(crumbs));

		// The back key is consumed while a parent page exists and takes the tab back to it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitForText(content, "Start page");
		assertEquals("Wiki\n", text(crumbs));

		shadowOf(activity).clickMenuItem(R.id.menu_wiki_version);
		AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, history.getListView().getCount());
		// Item 0 is the older version, so choosing it and confirming shows Old start.
		shadowOf(history.getListView()).performItemClick(0);
		history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForText(content, "Old start");

		shadowOf(activity).clickMenuItem(R.id.menu_wiki_edit);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		WikiCreateAndEditActivity editor = Robolectric.buildActivity(WikiCreateAndEditActivity.class, edit.intent).setup().get();
		EditText contents = (EditText) editor.findViewById(R.id.edit_wiki_contents);
		// The editor loads the page's current text, not the older version on screen.
		waitForText(contents, "Start page");
		contents.setText("Saved text");
		editor.findViewById(R.id.btn_wiki_create_edit).performClick();
		Redmine.waitUntil(editor::isFinishing);
		// Passes the editor's result to the tab, as returning to it would, and the tab then shows
		// the saved text.
		shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
		waitForText(content, "Saved text");

		// Back from creating another page, the tab reads its page again, with a change made meanwhile.
		page("Wiki", "Changed meanwhile", null);
		shadowOf(activity).clickMenuItem(R.id.menu_issue_create);
		ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
		WikiCreateAndEditActivity creator = Robolectric.buildActivity(WikiCreateAndEditActivity.class, create.intent).setup().get();
		((EditText) creator.findViewById(R.id.edit_wiki_title)).setText("Other");
		((EditText) creator.findViewById(R.id.edit_wiki_contents)).setText("Other text");
		creator.findViewById(R.id.btn_wiki_create_edit).performClick();
		Redmine.waitUntil(creator::isFinishing);
		shadowOf(activity).receiveResult(create.intent, shadowOf(creator).getResultCode(), null);
		// Returning from the page creator reloads the current page, so a change made over REST
		// meanwhile appears.
		waitForText(content, "Changed meanwhile");
	}

	@Test
	public void wikiTabShowsTextileLinesAsWritten() throws Exception {
		page("Wiki", "Old text", null);
		// Mixes Textile markup with three pre blocks, the last one never closed, to check both the
		// text and the code blocks.
		page("Wiki", "done (-_done_-)\n* first\n** nested\nSee [[Child]] and [[Other]]\n"
				+ "<pre>\n# step\n* item\n50% #1\nend</pre>\n<pre>one line</pre>\nAfter\n<pre>\nunclosed", null);
		IssueActivity activity = openWikiTab().get();
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.text_wiki_content);
		waitForText(content, "After");
		String shown = text(content);
		// Deleted-text markup is dropped, * lines get a bullet and ** lines get a smaller square
		// mark.
		assertTrue(shown, shown.startsWith("done (done)\n \u2022 \nfirst\n \uffed \nnested\n"));
		assertTrue(shown, shown.contains("See Child and Other\n"));
		// Text inside pre blocks goes into web views and not into the plain text.
		assertFalse(shown, shown.contains("step") || shown.contains("item"));
		StringBuilder blocks = new StringBuilder();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				String html = shadowOf((WebView) content.getChildAt(i)).getLastLoadDataWithBaseURL().data;
				// What a browser shows, which reads </br> as <br>.
				blocks.append(Html.fromHtml(html.replace("</br>", "<br>")).toString().replace('\u00a0', ' ')).append("|");
			}
		}
		// Each web view's HTML is converted back to text and the blocks are joined with a bar, so
		// the expected value lists them in order: the multi-line block first, then the single-line
		// one.
		assertEquals("\n# step\n* item\n50% #1\nend|\none line|", blocks.toString());

		// A page left in an open <pre> block does not swallow the next page shown.
		shadowOf(activity).clickMenuItem(R.id.menu_wiki_version);
		AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(history.getListView()).performItemClick(0);
		history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForText(content, "Old text");
	}

	@Test
	public void createsPageFromWikiTabOfProjectWithoutWiki() throws Exception {
		IssueActivity activity = openWikiTab().get();
		final View empty = activity.findViewById(R.id.layout_empty_message);
		Redmine.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		// A project without a wiki shows the empty message and a not-found toast.
		assertEquals(activity.getString(R.string.notice_file_not_found), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.menu_wiki_version);
		assertEquals(activity.getString(R.string.label_no_data), ShadowToast.getTextOfLatestToast());
		// Clears the toasts so the next assertion sees only the one that the edit menu shows.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.menu_wiki_edit);
		assertEquals(activity.getString(R.string.label_no_data), ShadowToast.getTextOfLatestToast());
		// With no page, edit starts nothing, while create still opens the editor.
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.menu_issue_create);
		ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
		WikiCreateAndEditActivity editor = Robolectric.buildActivity(WikiCreateAndEditActivity.class, create.intent).setup().get();
		EditText title = (EditText) editor.findViewById(R.id.edit_wiki_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		((EditText) editor.findViewById(R.id.edit_wiki_contents)).setText("Created text");
		final View save = editor.findViewById(R.id.btn_wiki_create_edit);
		save.performClick();
		// Saving without a title leaves the editor open and enables the button again.
		Redmine.waitUntil(save::isEnabled);
		assertFalse(editor.isFinishing());

		title.setText("Nice page");
		save.performClick();
		Redmine.waitUntil(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		Intent open = new Intent(activity, WikiDetailActivity.class).putExtra("siteName", name)
				.putExtra("projectId", projectId).putExtra("wikiTitle", "Nice_page");
		WikiDetailActivity detail = Robolectric.buildActivity(WikiDetailActivity.class, open).setup().get();
		waitForText(detail.findViewById(R.id.text_wiki_content), "Created text");
	}

	@Test
	public void wikiLinkOutsideProjectOpensWikiDetailWithVersions() throws Exception {
		page("Wiki", "Old start", null);
		page("Wiki", "Start page", null);
		Redmine.loggedInSite(RuntimeEnvironment.getApplication(), name);
		WikiDetailActivity missing = followLink("Nowhere");
		// A link to a missing page closes the detail screen with a not-found toast.
		Redmine.waitUntil(missing::isFinishing);
		assertEquals(missing.getString(R.string.notice_file_not_found), ShadowToast.getTextOfLatestToast());

		WikiDetailActivity detail = followLink("Wiki");
		View content = detail.findViewById(R.id.text_wiki_content);
		waitForText(content, "Start page");
		Spinner versions = spinner(detail.getWindow().getDecorView());
		// The version spinner lists both versions, and item 0 is the older one.
		assertEquals(2, versions.getCount());
		versions.setSelection(0);
		waitForText(content, "Old start");

		// Saved unchanged, the page gets no new version; the screen stays on the page and says so.
		shadowOf(detail).clickMenuItem(R.id.menu_issue_edit);
		ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		WikiCreateAndEditActivity editor = Robolectric.buildActivity(WikiCreateAndEditActivity.class, edit.intent).setup().get();
		waitForText(editor.findViewById(R.id.edit_wiki_contents), "Start page");
		editor.findViewById(R.id.btn_wiki_create_edit).performClick();
		Redmine.waitUntil(editor::isFinishing);
		ShadowToast.reset();
		shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
		// Saving unchanged text gives no new version, and the screen then shows the not-found
		// toast instead of finishing.
		Redmine.waitUntil(() -> detail.getString(R.string.notice_file_not_found).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		// The screen keeps showing the older version that was selected before the edit.
		assertTrue(text(content).contains("Old start"));

		// Deleted meanwhile, the page opens no editor.
		ShadowToast.reset();
		Redmine.api("DELETE", "/projects/" + projectId + "/wiki/Wiki.json", null);
		shadowOf(detail).clickMenuItem(R.id.menu_issue_edit);
		WikiCreateAndEditActivity gone = Robolectric.buildActivity(WikiCreateAndEditActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		// With the page deleted on the server, the editor finishes with a not-found toast instead
		// of opening.
		Redmine.waitUntil(gone::isFinishing);
		assertEquals(detail.getString(R.string.notice_file_not_found), ShadowToast.getTextOfLatestToast());
	}

	/** A wiki link tapped in a screen other than the project's, through SchemePassangerActivity. */
	private WikiDetailActivity followLink(String title) {
		// The query names the calling screen, the site, the project and the page title for the
		// relay screen to pass on.
		Uri link = Uri.parse("mintredmine-passanger://query?type=wiki&callActivity=" + IssueDetailActivity.class.getName()
				+ "&siteName=" + name + "&projectId=" + projectId + "&wikiTitle=" + title);
		SchemePassangerActivity passanger = Robolectric.buildActivity(SchemePassangerActivity.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		// The relay finishes at once after starting the wiki page screen, whose intent is then
		// used to build it.
		assertTrue(passanger.isFinishing());
		Intent open = shadowOf(passanger).getNextStartedActivity();
		return Robolectric.buildActivity(WikiDetailActivity.class, open).setup().get();
	}
}
