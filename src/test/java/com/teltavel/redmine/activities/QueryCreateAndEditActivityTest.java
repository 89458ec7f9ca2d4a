/*
 * Tests queries kept in the app rather than on the server. The create screen loads the project's
 * issue page in GetQueryConditionWebView and fills the login form if the login page comes back. It
 * then injects a script that logs the page's form markup, and builds its own form from that
 * console message. Robolectric's WebView runs no script, so consoleMessage rebuilds that logged
 * text from the page fetched over HTTP. The test drives the form's dialogs, pickers and save menu,
 * reads the stored app_query file, and follows the query through use, edit, a refused duplicate
 * name and delete. The click helpers idle the main looper each time so that dialogs and toasts
 * exist when they are read.
 */
package com.teltavel.redmine.activities;

import static com.teltavel.redmine.activities.QueryChoiceListActivityTest.chooseQuery;
import static com.teltavel.redmine.activities.QueryChoiceListActivityTest.groups;
import static com.teltavel.redmine.activities.QueryChoiceListActivityTest.names;
import static com.teltavel.redmine.activities.QueryChoiceListActivityTest.openProject;
import static com.teltavel.redmine.activities.QueryChoiceListActivityTest.returnResult;
import static com.teltavel.redmine.activities.QueryChoiceListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.views.GetQueryConditionWebView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20: a query kept in the app, made from the conditions of the project's issue page. */
@RunWith(RobolectricTestRunner.class)
public class QueryCreateAndEditActivityTest extends RedmineTest {

	/**
	 * Escapes a value for a double-quoted HTML attribute. The & is replaced first so the entities
	 * added next are not escaped again: A & "B" becomes A &amp; &quot;B&quot;.
	 */
	private static String attribute(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;");
	}

	/**
	 * Escapes element text the same way, with & first: a<b becomes a&lt;b.
	 */
	private static String text(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * What the WebView's script logs once the page at url has loaded: the innerHTML of #group_by,
	 * #selected_c and #available_c as Redmine serves them, and that of #filters-table with the rows
	 * that Redmine's own script (buildFilterRow in application.js) builds for the page's addFilter
	 * calls from its availableFilters; filters whose values come later by XHR have no row yet.
	 */
	static String consoleMessage(Site site, String url) throws Exception {
		// The issue URL carries f[] and v[...][] parameters; the brackets are percent-encoded as
		// %5B and %5D for this request.
		String html = UsingSessionCookieUtil.getInstance(site.getContext(), site)
				.getHtmlForm(url.replace("[", "%5B").replace("]", "%5D")).response;
		Document page = Jsoup.parse(html);
		// With pretty printing off, html() returns the inner markup as served, with no added
		// indentation or line breaks.
		page.outputSettings().prettyPrint(false);
		// The three JSON objects come by regex from the page's inline script; find fails the test
		// if any of them is missing.
		JSONObject filters = new JSONObject(find(html, "var availableFilters = (\\{.*\\});"));
		JSONObject operators = new JSONObject(find(html, "var operatorByType = (\\{.*\\});"));
		JSONObject labels = new JSONObject(find(html, "var operatorLabels = (\\{.*\\});"));
		StringBuilder rows = new StringBuilder("\n");
		// Each addFilter(...) call's arguments are parsed as one JSON array; the lazy .*? ends
		// each call at its first ");".
		Matcher call = Pattern.compile("addFilter\\((.*?)\\);").matcher(html);
		while (call.find()) {
			JSONArray args = new JSONArray("[" + call.group(1) + "]");
			// Dots in the field name become underscores in the element ids, so field a.b gets
			// tr_a_b, cb_a_b and operators_a_b.
			String field = args.getString(0), id = field.replace('.', '_');
			JSONObject filter = filters.optJSONObject(field);
			// Since && binds tighter than ||, a filter is skipped when it is unknown, or when it
			// is remote and the page holds no values for it.
			if (filter == null || filter.optBoolean("remote") && !filter.has("values")) {
				continue;
			}
			// The value inputs share one array name; for status_id it is v[status_id][].
			String type = filter.getString("type"), name = "v[" + field + "][]";
			rows.append("<tr class=\"filter\" id=\"tr_" + id + "\"><td class=\"field\"><input checked=\"checked\" id=\"cb_" + id
					+ "\" name=\"f[]\" value=\"" + field + "\" type=\"checkbox\"><label for=\"cb_" + id + "\"> "
					+ text(filter.getString("name")) + "</label></td><td class=\"operator\"><select id=\"operators_" + id
					+ "\" name=\"op[" + field + "]\">");
			// Operators are listed per filter type, and each label is looked up in operatorLabels
			// by the operator's key.
			JSONArray ops = operators.getJSONArray(type);
			for (int i = 0; i < ops.length(); i++) {
				rows.append("<option value=\"" + attribute(ops.getString(i)) + "\">" + text(labels.getString(ops.getString(i))) + "</option>");
			}
			rows.append("</select></td><td class=\"values\">");
			// List-type filters get a hidden select of their values.
			if (type.startsWith("list")) {
				rows.append("<span style=\"display:none;\"><select class=\"value\" id=\"values_" + id + "_1\" name=\"" + name + "\">");
				JSONArray values = filter.getJSONArray("values");
				for (int i = 0; i < values.length(); i++) {
					JSONArray value = values.optJSONArray(i);
					// A value is either a plain string, used as both value and label, or a [label,
					// value] pair, so ["Label","v"] gives <option value="v">Label</option>.
					String option = value == null ? values.getString(i) : value.getString(1);
					String label = value == null ? option : value.getString(0);
					rows.append("<option value=\"" + attribute(option) + "\">" + text(label) + "</option>");
				}
				rows.append("</select> <span class=\"toggle-multiselect icon-only icon-toggle-plus\">&nbsp;</span></span>");
			} else if (type.startsWith("date")) {
				rows.append("<span style=\"display:none;\"><input type=\"date\" name=\"" + name + "\" id=\"values_" + id
						+ "_1\" size=\"10\" class=\"value date_value\"></span> <span style=\"display:none;\"><input type=\"date\" name=\""
						+ name + "\" id=\"values_" + id + "_2\" size=\"10\" class=\"value date_value\"></span> <span style=\"display:none;\">"
						+ "<input type=\"text\" name=\"" + name + "\" id=\"values_" + id + "\" size=\"3\" class=\"value\"> days</span>");
			} else if (type.equals("string") || type.equals("text")) {
				rows.append("<span style=\"display:none;\"><input type=\"text\" name=\"" + name + "\" id=\"values_" + id
						+ "\" size=\"30\" class=\"value\"></span>");
			} else {
				// Any other type gets two text inputs, _1 and _2.
				rows.append("<span style=\"display:none;\"><input type=\"text\" name=\"" + name + "\" id=\"values_" + id
						+ "_1\" size=\"14\" class=\"value\"></span> <span style=\"display:none;\"><input type=\"text\" name=\"" + name
						+ "\" id=\"values_" + id + "_2\" size=\"14\" class=\"value\"></span>");
			}
			rows.append("</td></tr>");
		}
		// The text starts with the HTMLBODY marker. The served group_by, selected_c and
		// available_c contents are rewrapped under the ids group_by, selected_columns (named c[])
		// and available_columns, and the built rows go inside a filter element.
		return "HTMLBODY<select id=\"group_by\" name=\"group_by\">" + page.getElementById("group_by").html() + "</select>"
				+ "<select id=\"selected_columns\" name=\"c[]\">" + page.getElementById("selected_c").html() + "</select>"
				+ "<select id=\"available_columns\" name=\"available_columns[]\" >" + page.getElementById("available_c").html()
				+ "</select><filter>" + rows + "</filter>";
	}

	/**
	 * Returns the first capture group; the regex itself is the failure message when nothing
	 * matches.
	 */
	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Idling the main looper runs the work the click posted, such as showing a dialog, before the
	 * next read.
	 */
	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that a dialog shown by posted work is already the latest one.
	 */
	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Checks the named items of a multi-choice dialog and presses OK. */
	private static void choose(String... items) {
		click(check(items).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Checks the named items of a multi-choice dialog; the dialog. */
	private static AlertDialog check(String... items) {
		// In a multi-choice list an item click toggles the item, so each name is clicked once; a
		// name not in the list checks nothing.
		AlertDialog dialog = dialog();
		ListView list = dialog.getListView();
		for (String item : items) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (item.equals(list.getAdapter().getItem(i))) {
					list.performItemClick(null, i, i);
				}
			}
		}
		return dialog;
	}

	/** Sets a date in the picker that the button opens (-1: leave it as it opens) and presses OK. */
	private static void pickDate(Button button, int year, int month, int day) {
		click(button);
		AlertDialog dialog = dialog();
		if (year > 0) {
			((DatePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).updateDate(year, month, day);
		}
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** The filter row for the given title. */
	private static View filter(Activity activity, String title) {
		// Rows are matched by their text_query_title; a missing title throws AssertionError so the
		// test fails naming it.
		ViewGroup options = (ViewGroup) activity.findViewById(R.id.layout_options);
		for (int i = 0; i < options.getChildCount(); i++) {
			View row = options.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.text_query_title)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no filter " + title);
	}

	private static QueryCreateAndEditActivity start(Activity from) {
		// Reads the intent that the given screen recorded and checks it targets the
		// create-and-edit screen before building that screen from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(QueryCreateAndEditActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(QueryCreateAndEditActivity.class, intent).setup().get();
	}

	private static void save(Activity activity) {
		// Idles after the menu click so a toast or a finish caused by saving has happened before
		// the test checks it.
		shadowOf(activity).clickMenuItem(R.id.save);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createsEditsAndDeletesAppQuery() throws Exception {
		int projectId = QueryChoiceListActivityTest.seededProject();
		String bug = Redmine.unique("bug"), feature = Redmine.unique("feature");
		Redmine.issue(projectId, bug, new JSONObject().put("tracker_id", 1));
		Redmine.issue(projectId, feature, new JSONObject().put("tracker_id", 2));
		final IssueActivity issues = openProject(projectId);
		QueryChoiceListActivity choice = chooseQuery(issues);
		Site site = Site.findSite(choice, "local");

		click(choice.findViewById(R.id.btn_create_query));
		final QueryCreateAndEditActivity create = start(choice);
		final GetQueryConditionWebView web = (GetQueryConditionWebView) create.findViewById(R.id.webview_condition);
		Redmine.await(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		// A new query's page is the project's issue list with set_filter=0 and status, tracker and
		// priority filters given with empty values.
		assertTrue(url, url.startsWith(Redmine.URL + "/projects/" + projectId + "/issues?set_filter=0&f[]=status_id&op[status_id]==&v[status_id][]=&"));
		assertTrue(url, url.contains("&f[]=tracker_id&op[tracker_id]==&v[tracker_id][]=&f[]=priority_id"));
		// A login page makes the client load a script filling the username with the site's user.
		web.getWebViewClient().onPageFinished(web, Redmine.URL + "/login?back_url=x");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.getElementById('username').value = \"admin\";"));
		// The issue page itself makes the client load the script that reads the form's markup.
		web.getWebViewClient().onPageFinished(web, url);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.getElementById('selected_c').innerHTML"));
		// The form stays hidden until that script's message arrives.
		assertEquals(View.GONE, create.findViewById(R.id.layout_all_view).getVisibility());

		save(create);
		// Saving before the conditions arrive does not finish the screen.
		assertFalse(create.isFinishing());
		// A message without the HTMLBODY marker is not consumed and leaves the form hidden.
		assertFalse(web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("other", url, 1, ConsoleMessage.MessageLevel.LOG)));
		assertEquals(View.GONE, create.findViewById(R.id.layout_all_view).getVisibility());
		// Robolectric's WebView runs no script: the message it would log comes from the page itself.
		web.getWebChromeClient().onConsoleMessage(new ConsoleMessage(consoleMessage(site, url), url, 1, ConsoleMessage.MessageLevel.LOG));
		assertEquals(View.VISIBLE, create.findViewById(R.id.layout_all_view).getVisibility());
		// The column button lists the selected columns one per line; the defaults begin with
		// tracker, status, priority and subject.
		assertTrue(((Button) create.findViewById(R.id.btn_column)).getText().toString().startsWith("Tracker\nStatus\nPriority\nSubject"));
		assertEquals("none", ((Spinner) create.findViewById(R.id.spinner_group)).getSelectedItem());
		assertEquals(1, ((ViewGroup) create.findViewById(R.id.layout_sort)).getChildCount());
		// A column checked and then cancelled stays out of the query.
		click(create.findViewById(R.id.btn_column));
		// Author is checked and the dialog cancelled; the saved query is later checked to hold
		// subject but not author.
		check("Author").cancel();

		save(create);
		// A save with no name is refused with this toast.
		assertEquals("* cannot be blank", ShadowToast.getTextOfLatestToast());
		String name = Redmine.unique("Bugs since 2000 ");
		((EditText) create.findViewById(R.id.edit_query_name)).setText(name);
		click(create.findViewById(R.id.btn_add));
		String titles = Arrays.toString(shadowOf(dialog()).getItems());
		// The add-filter dialog also lists the issue relation filters.
		assertTrue(titles, titles.contains("Is duplicate of, Has duplicate, Blocks, Blocked by, Precedes, Follows"));
		choose("Tracker", "Created");
		View tracker = filter(create, "Tracker"), created = filter(create, "Created");
		click(tracker.findViewById(R.id.btn_multi_value));
		choose("Bug");
		assertEquals("Bug", ((Button) tracker.findViewById(R.id.btn_multi_value)).getText().toString());
		((Spinner) created.findViewById(R.id.spinner_query_operator)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("between", ((Spinner) created.findViewById(R.id.spinner_query_operator)).getSelectedItem());
		Button from = (Button) created.findViewById(R.id.btn_multi_1), to = (Button) created.findViewById(R.id.btn_multi_2);
		// The following year is used so the second date lies after today.
		int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
		TimeZone zone = TimeZone.getDefault();
		// West of UTC too, each picker's bound is the other date itself.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// From is 2000-01-02. Picking 2000-01-01 for to, which is before from, is expected to
			// leave to equal to from, 2000-01-02.
			pickDate(from, 2000, 0, 2);
			pickDate(to, 2000, 0, 1);
			assertEquals("2000-01-02", to.getText().toString());
			// With to at the last day of next year, picking January 1 of the year after for from
			// is expected to leave from at to's date.
			pickDate(to, next, 11, 31);
			pickDate(from, next + 1, 0, 1);
			assertEquals(next + "-12-31", from.getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
		pickDate(from, 2000, 0, 2);
		// Opening the from picker and pressing OK unchanged must keep 2000-01-02, so the picker
		// opens on the date already shown.
		pickDate(from, -1, 0, 0);
		assertEquals("2000-01-02", from.getText().toString());
		assertEquals(next + "-12-31", to.getText().toString());

		save(create);
		assertEquals("Created", ShadowToast.getTextOfLatestToast());
		String saved = site.getFileContent("app_query");
		// The stored query string is percent-encoded: tracker_id=%3D1 is "=1" and created_on is
		// "><2000-01-02|<next>-12-31". The backslash required right after the tracker value ends
		// the match there, so "=1|2" would not pass.
		assertTrue(saved, saved.contains("tracker_id=%3D1\\") && saved.contains("created_on=%3E%3C2000-01-02%7C" + next + "-12-31"));
		assertTrue(saved, saved.contains("c%5B%5D=subject") && !saved.contains("c%5B%5D=author"));
		returnResult(create, choice);
		// Back in the choice list, the new query is the only entry in the app section, and that
		// section's title is now shown.
		assertEquals(Arrays.asList(name), names(choice, R.id.container_my_app_query));
		assertEquals(View.VISIBLE, choice.findViewById(R.id.title_my_app_query).getVisibility());

		row(choice, R.id.container_my_app_query, name).performClick();
		returnResult(choice, issues);
		// Using the app query groups the issue list: one group holding the bug issue and not the
		// feature issue.
		Redmine.await(() -> groups(issues).size() == 1 && groups(issues).get(0).contains(bug));
		assertFalse(groups(issues).toString().contains(feature));
		assertEquals(name, ((TextView) issues.findViewById(R.id.query_title)).getText().toString());

		// Edit: the form opens on the saved conditions, read at once from the page cached last time.
		choice = chooseQuery(issues);
		// A long click opens the query's dialog; its negative button leads to the edit screen.
		row(choice, R.id.container_my_app_query, name).performLongClick();
		click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		QueryCreateAndEditActivity edit = start(choice);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_all_view).getVisibility());
		assertEquals(name, ((EditText) edit.findViewById(R.id.edit_query_name)).getText().toString());
		// The name cannot be changed while editing.
		assertFalse(edit.findViewById(R.id.edit_query_name).isEnabled());
		tracker = filter(edit, "Tracker");
		assertEquals("Bug", ((Button) tracker.findViewById(R.id.btn_multi_value)).getText().toString());
		assertEquals("2000-01-02", ((Button) filter(edit, "Created").findViewById(R.id.btn_multi_1)).getText().toString());
		click(tracker.findViewById(R.id.btn_multi_value));
		choose("Feature");
		save(edit);
		assertEquals("Edit", ShadowToast.getTextOfLatestToast());
		// Adding Feature to the tracker filter stores "=1|2" in place of "=1".
		assertTrue(site.getFileContent("app_query").contains("tracker_id=%3D1%7C2\\"));
		returnResult(edit, choice);
		// Editing replaces the entry rather than adding a second one.
		assertEquals(Arrays.asList(name), names(choice, R.id.container_my_app_query));

		click(choice.findViewById(R.id.btn_create_query));
		QueryCreateAndEditActivity again = start(choice);
		((EditText) again.findViewById(R.id.edit_query_name)).setText(name);
		save(again);
		// A new query with a name already kept is refused, and the screen stays open.
		assertEquals("A query with this name already exists.", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		// Refused credentials bring the login page back: they are not submitted again.
		final GetQueryConditionWebView web2 = (GetQueryConditionWebView) again.findViewById(R.id.webview_condition);
		Redmine.await(() -> shadowOf(web2).getLastLoadedUrl() != null);
		web2.getWebViewClient().onPageFinished(web2, Redmine.URL + "/login?back_url=x");
		web2.loadUrl(Redmine.URL + "/login");
		web2.getWebViewClient().onPageFinished(web2, Redmine.URL + "/login");
		// The URL loaded last is still the test's own plain login URL, so the client loaded
		// nothing when the login page came back.
		assertEquals(Redmine.URL + "/login", shadowOf(web2).getLastLoadedUrl());

		// Delete: the query in use goes, and the project is back on all issues.
		row(choice, R.id.container_my_app_query, name).performLongClick();
		// The neutral button of the query's dialog and then the negative button of the next dialog
		// delete the query.
		click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(0, names(choice, R.id.container_my_app_query).size());
		// The stored file becomes an empty JSON array, and the project's query-in-use preference
		// is cleared.
		assertEquals("[]", site.getFileContent("app_query"));
		assertFalse(PreferenceUtil.getIsQueryInAllIssue(projectId));
		returnResult(choice, issues);
		// Back in the issue screen, the plain all-issues list is shown again.
		assertEquals(View.VISIBLE, issues.findViewById(R.id.container_issue).getVisibility());
	}
}
