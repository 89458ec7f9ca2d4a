/*
 * Exercises the issue detail screen, and the screens and dialogs it opens, against a live Redmine
 * server. Each test creates its issues and related data through the REST API, opens the screen
 * with open(), acts through its views, menus and dialogs, and then compares the screen with the
 * server's copy read back by fetch(). setUp makes a fresh project before logging in, and every
 * issue made through issue() goes into it. The create helper builds the options menu before the
 * page loads, as a device would, and watchItem reads the item that the screen kept from the menu
 * it built last. The dialog helpers act on the latest dialog shown, and click waits for the work a
 * button started before it returns.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teltavel.redmine.Redmine.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltavel.redmine.Gallery;
import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.views.CustomTextView;
import com.teltavel.redmine.views.IssueNoteCreateView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** IssueDetailActivity and the screens it opens, against the local Redmine. */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailActivityTest extends RedmineTest {
	/**
	 * A new project per test instance, so no test sees another test's issues.
	 */
	private int projectId;

	@Before
	public void setUp() throws Exception {
		// The project comes first: login reads the user's roles in each project.
		projectId = Redmine.project(Redmine.unique("detail"));
		Redmine.loggedInSite(app, "local");
	}

	@Test
	public void showsIssueWithAllItsParts() throws Exception {
		// customField enables the field in this project first, so the new issue can carry a value
		// for it.
		int field = customField();
		int parent = issue("Parent task", null);
		int related = issue("Related task", null);
		int id = issue("Main task", new JSONObject().put("parent_issue_id", parent).put("description", "The main body")
				.put("custom_fields", new JSONArray().put(new JSONObject().put("id", field).put("value", "cf value"))));
		int child = issue("Child task", new JSONObject().put("parent_issue_id", id));
		Redmine.api("POST", "/issues/" + id + "/relations.json", "{\"relation\":{\"issue_to_id\":" + related + ",\"relation_type\":\"blocks\"}}");
		// One update both changes the status and adds a note; the journal assertion below expects
		// the status line and the note text together.
		Redmine.api("PUT", "/issues/" + id + ".json", "{\"issue\":{\"status_id\":2,\"notes\":\"First note\"}}");
		Redmine.api("POST", "/issues/" + id + "/watchers.json", "{\"user_id\":1}");
		// The upload also makes a journal entry, which shows in the joined view texts as
		// Fileshot.pngadded.
		attach(id, "shot.png", Gallery.png());

		// Opened as the activity feed opens it, without its project, right after login.
		IssueDetailActivity activity = open(detail(id));
		assertEquals("Bug #" + id, activity.getTitle().toString());
		assertEquals("Main task", text(activity, R.id.text_issue_title));
		assertEquals("In Progress", text(activity, R.id.text_issue_status));
		assertEquals("Normal", text(activity, R.id.text_priority));
		assertEquals("Issue6 text:\ncf value\n", text(activity.findViewById(R.id.layouf_custom_field)));
		assertEquals("The main body\n", text(activity.findViewById(R.id.text_issue_description)));
		String journals = text(activity.findViewById(R.id.container_issue_journals));
		assertTrue(journals, journals.contains("Redmine Admin") && journals.contains("Status changed from New to In Progress\nFirst note")
				&& journals.contains("Fileshot.pngadded"));
		assertEquals(": Parent task", text(activity, R.id.text_parent_issue_title));
		// A child row shows tracker, number, status and subject, each on its own line.
		assertTrue(text(activity.findViewById(R.id.layout_child_issues)).startsWith("Bug\n#" + child + "\nNew\nChild task\n"));
		String relation = text(activity.findViewById(R.id.layout_related_issues));
		assertTrue(relation, relation.startsWith("Blocks  ") && relation.contains("[New] Bug #" + related + " Related task"));
		assertEquals("Redmine Admin\n", text(activity.findViewById(R.id.layout_watchers)));
		assertTrue(text(activity.findViewById(R.id.layout_attachments)).startsWith("shot.png\n"));
	}

	@Test
	public void opensIssueFromLinkWithItsChangeset() throws Exception {
		// The project is looked up by its identifier, and its first issue is the one expected to
		// show a changeset.
		int id = Redmine.api("GET", "/projects/issue6changesets/issues.json", null).getJSONArray("issues").getJSONObject(0).getInt("id");
		// Opened through a VIEW intent whose query carries the site and the issue id, as a link
		// from another app would open it.
		IssueDetailActivity activity = open(link("issueId=" + id));
		assertEquals("Issue with a changeset", text(activity, R.id.text_issue_title));
		String changesets = text(activity.findViewById(R.id.layout_changeset));
		assertTrue(changesets, changesets.startsWith("Revision 1a2b3c4d\nFix the parser, refs #" + id + "\n"));

		// An id that is not a number closes the screen with the file-not-found notice, and an
		// unknown number closes it with the not-found-in-project error.
		activity = open(link("issueId=none"));
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.notice_file_not_found), ShadowToast.getTextOfLatestToast());
		activity = open(link("issueId=999999"));
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.error_issue_not_found_in_project), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editsFieldsInline() throws Exception {
		int field = customField();
		int id = issue("Inline edit", new JSONObject().put("start_date", "2020-01-10").put("due_date", "2020-02-20"));
		// Saved so the finally block can put it back.
		TimeZone zone = TimeZone.getDefault();
		// A zone whose date differs from UTC's at this hour, so a day shifted through UTC shows.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(hour < 12 ? "Etc/GMT+12" : "Pacific/Kiritimati"));
		// The date picker works in ICU's zone, which follows the default zone on a device but not here.
		android.icu.util.TimeZone icuZone = android.icu.util.TimeZone.getDefault();
		android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(TimeZone.getDefault().getID()));
		try {
			// Unlike showsIssueWithAllItsParts, the project id is passed, so the screen opens with
			// its project known.
			IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
			assertEquals("2020-02-20", text(activity, R.id.text_due_date));
			activity.findViewById(R.id.text_due_date).performClick();
			idle();
			// OK without moving the picker must send back the same day; a day shifted through UTC
			// would land on the 19th or the 21st and fail both checks below.
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals("2020-02-20", fetch(id).getString("due_date"));
			assertEquals("2020-02-20", text(activity, R.id.text_due_date));
			assertEquals(activity.getString(R.string.notice_successful_update), ShadowToast.getTextOfLatestToast());

			activity.findViewById(R.id.text_priority).performClick();
			// choose only selects the item; the change is sent when OK is pressed.
			choose(dialog(), "High");
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals("High", fetch(id).getJSONObject("priority").getString("name"));
			assertEquals("High", text(activity, R.id.text_priority));

			activity.findViewById(R.id.progress_done_ratio).performClick();
			choose(dialog(), "50 %");
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(50, fetch(id).getInt("done_ratio"));
			// The server's 50 shows as "50%", without the space the choices have.
			assertEquals("50%", text(activity, R.id.text_detail_done_ratio));

			activity.findViewById(R.id.text_estimated_time).performClick();
			edit(dialog(), "2.5");
			assertEquals(2.5, fetch(id).getDouble("estimated_hours"), 0);
			// The estimate is shown with two decimals.
			assertEquals("2.50", text(activity, R.id.text_estimated_time));

			((ViewGroup) activity.findViewById(R.id.layouf_custom_field)).getChildAt(0).performClick();
			// The custom field's first row opens a text dialog; the value typed there is saved and
			// the field redrawn.
			edit(dialog(), "new value");
			assertEquals("new value", fetch(id).getJSONArray("custom_fields").getJSONObject(0).getString("value"));
			assertEquals("Issue6 text:\nnew value\n", text(activity.findViewById(R.id.layouf_custom_field)));

			// The server's refusal is shown; a required field left empty sends nothing.
			activity.findViewById(R.id.text_estimated_time).performClick();
			edit(dialog(), "-1");
			// The server's own error message becomes the toast, and the shown estimate stays at
			// 2.50.
			assertEquals("Estimated time is invalid", ShadowToast.getTextOfLatestToast());
			assertEquals("2.50", text(activity, R.id.text_estimated_time));
			activity.findViewById(R.id.text_issue_title).performClick();
			edit(dialog(), "");
			// An empty subject is caught on the device by the blank rule, so the subject and the
			// estimate on the server stay unchanged.
			assertEquals("* " + activity.getString(R.string.activerecord_errors_messages_blank), ShadowToast.getTextOfLatestToast());
			assertEquals("Inline edit", fetch(id).getString("subject"));
			assertEquals(2.5, fetch(id).getDouble("estimated_hours"), 0);
			// Both refusals leave the screen and the form as the server has them.
			assertEquals("Inline edit", text(activity, R.id.text_issue_title));
			// A later update still succeeds, so neither refusal left the form stuck on the refused
			// value.
			activity.findViewById(R.id.progress_done_ratio).performClick();
			choose(dialog(), "60 %");
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(60, fetch(id).getInt("done_ratio"));

			// An update the server refuses without an errors array (the project is archived) is no success.
			Redmine.api("PUT", "/projects/" + projectId + "/archive.json", null);
			// Cleared so that showedToast below looks only at toasts shown after the archive, not
			// at the earlier success notices.
			ShadowToast.reset();
			activity.findViewById(R.id.progress_done_ratio).performClick();
			choose(dialog(), "70 %");
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			assertFalse(ShadowToast.showedToast(activity.getString(R.string.notice_successful_update)));
			// The refusal is reported with the generic wrong-value message.
			assertEquals(activity.getString(R.string.msg_wrong_value), ShadowToast.getTextOfLatestToast());
		} finally {
			// Restored even when an assertion fails, because this test sets the zones itself.
			TimeZone.setDefault(zone);
			android.icu.util.TimeZone.setDefault(icuZone);
		}
	}

	@Test
	public void changesStatusWithNote() throws Exception {
		int id = issue("Status change", null);
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		activity.findViewById(R.id.text_issue_status).performClick();
		AlertDialog statuses = dialog();
		choose(statuses, "Resolved");
		// The neutral button, not OK, opens a second dialog for a note to send along with the new
		// status.
		click(statuses, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog note = dialog();
		Redmine.find(note.getWindow().getDecorView(), IssueNoteCreateView.class).getEditText().setText("Fixed it");
		click(note, DialogInterface.BUTTON_POSITIVE);
		JSONObject issue = fetch(id);
		assertEquals("Resolved", issue.getJSONObject("status").getString("name"));
		// The note is in the first journal, since the issue had no updates before.
		assertEquals("Fixed it", issue.getJSONArray("journals").getJSONObject(0).getString("notes"));
		assertEquals("Resolved", text(activity, R.id.text_issue_status));
		String journals = text(activity.findViewById(R.id.container_issue_journals));
		assertTrue(journals, journals.contains("Status changed from New to Resolved\nFixed it"));
	}

	@Test
	public void addsNoteWithAttachmentMarkup() throws Exception {
		int id = issue("Notes", null);
		attach(id, "shot.png", Gallery.png());
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		activity.findViewById(R.id.text_add_notes).performClick();
		// OK on an empty note sends nothing and shows no toast; the journal count stays at the
		// single entry made by the upload.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1, fetch(id).getJSONArray("journals").length());

		activity.findViewById(R.id.text_add_notes).performClick();
		AlertDialog dialog = dialog();
		IssueNoteCreateView note = Redmine.find(dialog.getWindow().getDecorView(), IssueNoteCreateView.class);
		note.getEditText().setText("See the picture");
		// The attachments button opens a picker of the issue's files; choosing the first adds its
		// inline image markup on a new line after the note text.
		note.findViewById(R.id.btn_attachments).performClick();
		pick(dialog(), 0);
		// The note dialog was captured before the picker opened, so OK is pressed on the note
		// dialog and not on the picker.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.label_comment_added), ShadowToast.getTextOfLatestToast());
		assertEquals("See the picture\n!shot.png!", fetch(id).getJSONArray("journals").getJSONObject(1).getString("notes"));
		assertTrue(text(activity.findViewById(R.id.container_issue_journals)).contains("See the picture"));
	}

	@Test
	public void editsDescriptionInItsScreen() throws Exception {
		int id = issue("Description", new JSONObject().put("description", "Old text"));
		attach(id, "shot.png", Gallery.png());
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		activity.findViewById(R.id.text_issue_description).performClick();
		// Tapping the description starts an editor screen for a result rather than editing in
		// place.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		EditIssueDescriptionActivity editor = Robolectric.buildActivity(EditIssueDescriptionActivity.class, started.intent).setup().get();
		EditText text = (EditText) editor.findViewById(R.id.edit_description);
		assertEquals("Old text", text.getText().toString());
		text.setText("New text");
		editor.findViewById(R.id.btn_attachments).performClick();
		pick(dialog(), 0);
		shadowOf(editor).clickMenuItem(R.id.save);
		assertTrue(editor.isFinishing());
		// The editor's result code and intent are passed back as Android would deliver them; after
		// settling, the server and the screen both hold the new text.
		shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Redmine.settle();
		// Carriage returns are removed so the check holds whether the server returns CRLF or LF
		// line ends.
		assertEquals("New text\n!shot.png!", fetch(id).getString("description").replace("\r", ""));
		assertTrue(text(activity.findViewById(R.id.text_issue_description)).startsWith("New text"));
	}

	@Test
	public void watchesAndUnwatches() throws Exception {
		int id = issue("Watching", null);
		Redmine.api("POST", "/issues/" + id + "/watchers.json", "{\"user_id\":1}");
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		assertEquals("Unwatch", watchItem(activity).getTitle().toString());
		// Each click of this menu item flips watching: the watcher count goes from 1 to 0 and back
		// to 1, and the item's title flips with it.
		shadowOf(activity).clickMenuItem(1000);
		Redmine.settle();
		assertEquals(0, fetch(id).getJSONArray("watchers").length());
		assertEquals("Watch", watchItem(activity).getTitle().toString());
		shadowOf(activity).clickMenuItem(1000);
		Redmine.settle();
		assertEquals(1, fetch(id).getJSONArray("watchers").length());
		assertEquals("Unwatch", watchItem(activity).getTitle().toString());
	}

	@Test
	public void attachesPickedImage() throws Exception {
		Gallery.holding(app.getCacheDir(), "picked.png");
		int id = issue("Upload", null);
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		shadowOf(activity).clickMenuItem(2000);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answering the pick with RESULT_OK and a media URI leads the screen to ask for
		// confirmation in a dialog whose message is the file's name; OK then uploads the file.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The confirmation dialog appears only later, so the test waits for it instead of idling
		// once.
		Redmine.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("picked.png", shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("picked.png", fetch(id).getJSONArray("attachments").getJSONObject(0).getString("filename"));
		assertTrue(text(activity.findViewById(R.id.layout_attachments)).startsWith("picked.png\n"));
	}

	@Test
	public void addsRelatedIssue() throws Exception {
		int id = issue("Relating", null);
		int other = issue("Other end", null);
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		shadowOf(activity).clickMenuItem(3000);
		View form = dialog().getWindow().getDecorView();
		((EditText) form.findViewById(R.id.edit_relation_issue)).setText(String.valueOf(id));
		form.findViewById(R.id.button_relation_issue).performClick();
		assertEquals(activity.getString(R.string.msg_issue_search_error), ShadowToast.getTextOfLatestToast());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.field_issue_to) + activity.getString(R.string.activerecord_errors_messages_blank),
				ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(3000);
		form = dialog().getWindow().getDecorView();
		((EditText) form.findViewById(R.id.edit_relation_issue)).setText("999999");
		form.findViewById(R.id.button_relation_issue).performClick();
		// The search asks the server, so the test settles before reading the toast.
		Redmine.settle();
		assertEquals(activity.getString(R.string.notice_file_not_found), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_relation_issue)).setText(String.valueOf(other));
		form.findViewById(R.id.button_relation_issue).performClick();
		Redmine.settle();
		assertEquals("#" + other + " Other end", ((TextView) form.findViewById(R.id.text_relation_issue_title)).getText().toString());
		((Spinner) form.findViewById(R.id.spinner_relation_type)).setSelection(3);
		// Idling lets the spinner's selection callback, which the spinner delivers through the
		// main looper, run before OK is pressed.
		idle();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("blocks", fetch(id).getJSONArray("relations").getJSONObject(0).getString("relation_type"));
		String relation = text(activity.findViewById(R.id.layout_related_issues));
		// The new relation is drawn under the "Blocks" heading with the other issue's number and
		// subject.
		assertTrue(relation, relation.startsWith("Blocks  ") && relation.contains(" #" + other + " Other end"));
	}

	@Test
	public void relationWhoseOtherEndIsGoneIsFetchedOnce() throws Exception {
		int id = issue("Relation end gone", null);
		int other = issue("Deleted end", null);
		Redmine.api("POST", "/issues/" + id + "/relations.json", "{\"relation\":{\"issue_to_id\":" + other + ",\"relation_type\":\"relates\"}}");
		// Without a project the issue, relations included, is fetched first; its other end goes
		// before the page is drawn.
		ActivityController<IssueDetailActivity> controller = create(detail(id));
		// Polls every 20 ms until the site finds the issue, so the first fetch has ended; deleting
		// the other end only then means the page drawn later meets a relation whose issue is gone.
		while (Site.findSite(app, "local").findIssue(id) == null) {
			Thread.sleep(20);
		}
		Redmine.api("DELETE", "/issues/" + other + ".json", null);
		// The rest of the lifecycle runs only now, after the delete.
		IssueDetailActivity activity = controller.start().postCreate(null).resume().visible().get();
		Redmine.settle();
		assertEquals("Relation end gone", text(activity, R.id.text_issue_title));
		// The relation's heading is still drawn, but with no row for the deleted issue.
		assertEquals("Related to\n", text(activity.findViewById(R.id.layout_related_issues)));
	}

	@Test
	public void namesTheMembersOfEachProjectOpened() throws Exception {
		// The first screen opened reads this project's members; the assignee below is a member of
		// the second project only, so seeing that user's name proves members are read again for
		// the project opened second.
		open(detail(issue("In the first project", null)).putExtra("projectId", projectId));
		int other = Redmine.project(Redmine.unique("detail"));
		String login = Redmine.unique("member");
		JSONObject user = new JSONObject().put("login", login).put("firstname", "Member").put("lastname", login)
				.put("mail", login + "@example.org").put("password", "password1");
		int member = Redmine.api("POST", "/users.json", new JSONObject().put("user", user).toString()).getJSONObject("user").getInt("id");
		Redmine.api("POST", "/projects/" + other + "/memberships.json", "{\"membership\":{\"user_id\":" + member + ",\"role_ids\":[4]}}");
		int id = Redmine.issue(other, "Assigned", null);
		Redmine.api("PUT", "/issues/" + id + ".json", "{\"issue\":{\"assigned_to_id\":" + member + "}}");
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", other));
		String journals = text(activity.findViewById(R.id.container_issue_journals));
		assertTrue(journals, journals.contains("Member " + login));
	}

	@Test
	public void sharesSubjectAndLink() throws Exception {
		int id = issue("Shared", null);
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		shadowOf(activity).clickMenuItem(R.id.menu_issue_share);
		// Sharing goes through a chooser that wraps a SEND intent, and that inner intent carries
		// the subject and the text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("[Redmine Client] Shared", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text joins tracker, number and subject, then the issue's web address on a new line
		// in parentheses.
		assertEquals("Bug #" + id + " - Shared\n (" + Redmine.URL + "/issues/" + id + ")", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsAndDownloadsAttachment() throws Exception {
		int id = issue("Attachments", null);
		attach(id, "shot.png", Gallery.png());
		// An empty file is attached to check that its row shows a size of zero bytes.
		attach(id, "empty.txt", new byte[0]);
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.layout_attachments);
		assertTrue(text(rows.getChildAt(1)), text(rows.getChildAt(1)).startsWith("empty.txt\n(0 Bytes)\n"));
		// Tapping the first row, the image, starts the pop-up screen with the file name and its
		// url as extras.
		rows.getChildAt(0).performClick();
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals("shot.png", image.getStringExtra("fileName"));
		ImagePopUpActivity popup = Robolectric.buildActivity(ImagePopUpActivity.class, image).setup().get();
		final ImageView view = (ImageView) popup.findViewById(R.id.image_view);
		// The image is loaded later; the view turns visible once it is shown.
		Redmine.waitUntil(() -> view.getVisibility() == View.VISIBLE);
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		popup.findViewById(R.id.btn_download).performClick();
		Redmine.settle();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The download button queues exactly one request, for the same url, into the Pictures
		// directory, with the site's API key as a header.
		assertEquals(1, shadowOf(manager).getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
		assertEquals(image.getStringExtra("url"), request.getUri().toString());
		assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_PICTURES + "/shot.png"));
		assertEquals(Pair.create("X-Redmine-API-Key", Site.findSite(app, "local").getSiteKey()), request.getRequestHeaders().get(0));

	}

	@Test
	public void followsLinksInText() throws Exception {
		int other = issue("Link target", null);
		int id = issue("Links", new JSONObject().put("description", "See #" + other + " [[Some Page]] http://example.org/x"));
		IssueDetailActivity activity = open(detail(id).putExtra("projectId", projectId));
		// The description is drawn as a CustomTextView; tapping it lists the links in its text.
		CustomTextView line = Redmine.find(activity.findViewById(R.id.text_issue_description), CustomTextView.class);
		line.performClick();
		assertEquals("[Some Page, #" + other + ", \u2752http://example.org/x]", Arrays.toString(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(1);
		Intent issueLink = shadowOf(activity).getNextStartedActivity();
		// The issue link opens its target in a new detail screen.
		assertEquals("Link target", text(open(issueLink), R.id.text_issue_title));

		line.performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent wikiLink = shadowOf(activity).getNextStartedActivity();
		// The wiki link resolves to SchemePassangerActivity, with the space in the page title
		// turned into an underscore and the project id in the query.
		assertEquals(SchemePassangerActivity.class.getName(), app.getPackageManager().resolveActivity(wikiLink, 0).activityInfo.name);
		assertEquals("Some_Page", wikiLink.getData().getQueryParameter("wikiTitle"));
		assertEquals(String.valueOf(projectId), wikiLink.getData().getQueryParameter("projectId"));

		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/x"));
		// The package manager here resolves only intents that are registered, so a browser is
		// added for this VIEW intent; without it, the third item would have no activity to start.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
		line.performClick();
		shadowOf(dialog()).clickOnItem(2);
		// The started intent carries the same address as the text.
		assertEquals(browse.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	private int issue(String subject, JSONObject fields) throws Exception {
		// Every issue made this way goes into the test's project.
		return Redmine.issue(projectId, subject, fields);
	}

	/** The seeded custom field "Issue6 text" (.ci/seed), enabled in the test's project; its id. */
	private int customField() throws Exception {
		JSONArray fields = Redmine.api("GET", "/custom_fields.json", null).getJSONArray("custom_fields");
		for (int i = 0; i < fields.length(); i++) {
			if ("Issue6 text".equals(fields.getJSONObject(i).getString("name"))) {
				int id = fields.getJSONObject(i).getInt("id");
				// The PUT sets the project's custom field list to this field alone, replacing
				// whatever the project had.
				Redmine.api("PUT", "/projects/" + projectId + ".json", "{\"project\":{\"issue_custom_field_ids\":[" + id + "]}}");
				return id;
			}
		}
		// The test fails when the server has no field of that name.
		throw new AssertionError("run .ci/seed");
	}

	/** Uploads the file as admin and attaches it to the issue. */
	private static void attach(int issueId, String fileName, byte[] data) throws Exception {
		// The upload goes around Redmine.api and posts the raw bytes, authenticated as admin,
		// because the uploads endpoint takes an octet-stream body instead of JSON.
		HttpURLConnection connection = (HttpURLConnection) new URL(Redmine.URL + "/uploads.json").openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:admin".getBytes(), Base64.NO_WRAP));
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setDoOutput(true);
		connection.getOutputStream().write(data);
		// A Scanner with the \A delimiter reads the whole response as one token; the upload token
		// from it is then sent in an issue update, which attaches the file under the given name.
		String token = new JSONObject(new Scanner(connection.getInputStream()).useDelimiter("\\A").next())
				.getJSONObject("upload").getString("token");
		JSONObject upload = new JSONObject().put("token", token).put("filename", fileName);
		Redmine.api("PUT", "/issues/" + issueId + ".json", new JSONObject().put("issue",
				new JSONObject().put("uploads", new JSONArray().put(upload))).toString());
	}

	private static JSONObject fetch(int issueId) throws Exception {
		// One call brings the journals, watchers, relations and attachments that the tests check.
		return Redmine.api("GET", "/issues/" + issueId + ".json?include=journals,watchers,relations,attachments", null)
				.getJSONObject("issue");
	}

	private Intent detail(int issueId) {
		// No project id is put in, so the screen has to find the project itself; tests that want
		// it known add projectId.
		return new Intent(app, IssueDetailActivity.class).putExtra("siteName", "local").putExtra("issue_id", issueId);
	}

	private IssueDetailActivity open(Intent intent) throws Exception {
		// Runs the rest of the lifecycle, then settles so the issue has loaded before the caller
		// reads the screen.
		IssueDetailActivity activity = create(intent).start().postCreate(null).resume().visible().get();
		Redmine.settle();
		return activity;
	}

	/**
	 * Creates the screen with an options menu right away: a device makes it on the first frame,
	 * long before the issue loads, where Robolectric makes it only with the first layout.
	 */
	private static ActivityController<IssueDetailActivity> create(Intent intent) {
		ActivityController<IssueDetailActivity> controller = Robolectric.buildActivity(IssueDetailActivity.class, intent).create();
		// The PopupMenu only supplies an empty Menu; it has no anchor view and is never shown.
		controller.get().onCreateOptionsMenu(new PopupMenu(controller.get(), null).getMenu());
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks a dialog button and waits for what it started. */
	private static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		Redmine.settle();
	}

	private static void choose(AlertDialog dialog, String item) {
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			// Items are matched on their full text, and the first match is clicked.
			if (item.equals(items[i].toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		// A missing item fails the test and lists the items the dialog had.
		throw new AssertionError(item + " not in " + Arrays.toString(items));
	}

	private static void edit(AlertDialog dialog, String value) throws Exception {
		Redmine.find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
		// The OK press goes through click, which settles, so the server has the update when this
		// returns.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a row of the attachment picker. */
	private static void pick(AlertDialog dialog, int position) {
		ListView list = Redmine.find(dialog.getWindow().getDecorView(), ListView.class);
		// The row's view is built from the adapter, and its position also serves as the item id
		// passed along.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static Intent link(String query) {
		// The site is always "local", and the caller's query is appended after it.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("mintredmine-issue-detail://query?siteName=local&" + query));
	}

	/** The watch item of the options menu that the screen made last. */
	private static MenuItem watchItem(IssueDetailActivity activity) throws Exception {
		Field item = IssueDetailActivity.class.getDeclaredField("mMenuItemWatch");
		item.setAccessible(true);
		// The private field holds whatever item the screen stored last; because create builds one
		// extra menu, that is the item from the menu built most recently.
		return (MenuItem) item.get(activity);
	}
}
