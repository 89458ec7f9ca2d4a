/*
 * Drives the site list screen under Robolectric against a live server reached through the Redmine
 * test helper, covering adding, editing and deleting sites, logging in directly, through an
 * unreachable address and behind a proxy, and a project screen that closes when its login is
 * refused. Small helpers open the screen, tap or long-press its rows and fill the site dialog, so
 * each test reads as a series of user gestures. Each dialog step runs the main looper so that work
 * posted by a button runs before the test asserts on the list, the toast or the stored sites.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.core.beans.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteListActivityTest extends RedmineTest {

	private SiteListActivity start() {
		// setup() takes the activity through create, start and resume, so its list is laid out and
		// its menu is ready for clicks.
		return Robolectric.buildActivity(SiteListActivity.class).setup().get();
	}

	private ListView list(SiteListActivity activity) {
		return (ListView) activity.findViewById(R.id.list_site);
	}

	/** The site list with that one site, tapped. */
	private SiteListActivity tapSite(String name, String url) {
		// The site is stored before the screen starts, so the list is built with it as its only
		// row and position 0 is that site.
		Redmine.addSite(RuntimeEnvironment.getApplication(), name, url, "admin", "admin");
		return tapSite(start());
	}

	private SiteListActivity tapSite(SiteListActivity activity) {
		ListView list = list(activity);
		// Position 0 with id 0 taps the first row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return activity;
	}

	private void fillSiteDialog(String name, String url, String login, String password) {
		// Works on whichever dialog opened last, so it must run right after the add menu or the
		// edit choice has opened the site form.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_site_name)).setText(name);
		((EditText) dialog.findViewById(R.id.edit_site_url)).setText(url);
		((EditText) dialog.findViewById(R.id.edit_site_id)).setText(login);
		((EditText) dialog.findViewById(R.id.edit_site_password)).setText(password);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without idling the looper, work the button posts would not have run yet, and the next
		// assertion would see the list as it was before the click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addSite(SiteListActivity activity, String name, String url, String login, String password) {
		// The add menu item opens an empty site dialog, which fillSiteDialog then fills and
		// confirms.
		shadowOf(activity).clickMenuItem(R.id.menu_site_add);
		fillSiteDialog(name, url, login, password);
	}

	private AlertDialog longPress(SiteListActivity activity, int position) {
		ListView list = list(activity);
		// Calls the long-click listener directly, passing the position as both position and id,
		// and returns the choice dialog it opened.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void addsSiteThatStaysAfterRestart() {
		SiteListActivity activity = start();
		addSite(activity, "local", Redmine.URL, "admin", "admin");
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals("local", list(activity).getAdapter().getItem(0).toString());

		// Same name and URL under another login is refused with the same-site toast.
		addSite(activity, "local", Redmine.URL, "other", "other");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_same_site), ShadowToast.getTextOfLatestToast());

		// An empty password is refused with the empty-value toast, and the count check after it
		// shows that neither of the last two adds reached the list.
		addSite(activity, "second", Redmine.URL, "admin", "");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_empty_value), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(activity).getAdapter().getCount());

		// A second screen reads the sites back from storage, so the one kept site must survive the
		// restart.
		SiteListActivity again = start();
		assertEquals(1, list(again).getAdapter().getCount());
		assertEquals("local", list(again).getAdapter().getItem(0).toString());
	}

	@Test
	public void editsAndDeletesSite() {
		SiteListActivity activity = start();
		addSite(activity, "old", Redmine.URL, "admin", "admin");

		// On the long-press dialog the negative button leads to the edit form, which opens
		// prefilled with the stored login.
		click(longPress(activity, 0), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("admin", ((EditText) edit.findViewById(R.id.edit_site_id)).getText().toString());
		fillSiteDialog("renamed", Redmine.URL, "admin", "admin");
		assertEquals("renamed", list(activity).getAdapter().getItem(0).toString());

		// The neutral button asks for confirmation, and that dialog's negative button deletes the
		// site both from the list and from storage.
		click(longPress(activity, 0), DialogInterface.BUTTON_NEUTRAL);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, list(activity).getAdapter().getCount());
		assertEquals(0, Site.allSites(activity).size());
	}

	@Test
	public void opensSiteAfterLogin() throws Exception {
		final SiteListActivity activity = tapSite("local", Redmine.URL);
		// Login runs asynchronously, so the test waits for the next activity before it reads the
		// intent.
		Redmine.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("local", next.getStringExtra("siteName"));
		// A successful login marks the stored site as logged in and gives it a site key.
		assertTrue(Site.findSite(activity, "local").isLogged());
		assertTrue(Site.findSite(activity, "local").getSiteKey() != null);
	}

	@Test
	public void unreachableSiteFailsToLogIn() throws Exception {
		// Nothing listens on port 1 of localhost, so the login fails.
		final SiteListActivity activity = tapSite("nowhere", "http://localhost:1");
		final String failure = activity.getString(R.string.term_login_failure);
		Redmine.waitUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// After the failure the list is enabled again, so the user can tap another site.
		assertTrue(list(activity).isEnabled());
	}

	@Test
	public void screenWhoseLoginAgainIsRefusedCloses() throws Exception {
		// The password is wrong, so when the project screen logs in again it is refused.
		Redmine.addSite(app, "refused", Redmine.URL, "admin", "wrong");
		ActivityController<ProjectListActivity> home = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", "refused")).setup();
		final ProjectListActivity first = home.get();
		Redmine.waitUntil(() -> first.isFinishing());
		Redmine.settle();
		// Once the screen finishes and settles, the controller still holds the same instance, so
		// no new screen was created in its place.
		assertSame(first, home.get());
	}

	@Test
	public void logsInBehindProxyAndKeepsItsCredentials() throws Exception {
		final SiteListActivity activity = tapSite("proxied", Redmine.PROXY_URL);
		// The proxy first asks for HTTP credentials, so the login shows a dialog together with the
		// msg_http_auth toast.
		Redmine.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.msg_http_auth), ShadowToast.getTextOfLatestToast());

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_id)).setText("proxy");
		((EditText) dialog.findViewById(R.id.edit_pw)).setText("wrong");
		dialog.findViewById(R.id.btn_ok).performClick();
		final String failure = activity.getString(R.string.term_login_failure);
		// A wrong proxy password gives the login-failure toast, and the same dialog stays open for
		// the next try.
		Redmine.waitUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));

		((EditText) dialog.findViewById(R.id.edit_pw)).setText("proxypw");
		dialog.findViewById(R.id.btn_ok).performClick();
		Redmine.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
		// The correct proxy credentials start the project screen and dismiss the dialog.
		assertFalse(dialog.isShowing());

		// The home screen logs in again through the proxy and lists the server's projects.
		final ActivityController<ProjectListActivity> home = Robolectric.buildActivity(ProjectListActivity.class, next).setup();
		// (It recreates itself once logged in; until then the new screen has no list.)
		Redmine.await(() -> home.get().findViewById(R.id.list_project_list) != null
				&& ((ListView) home.get().findViewById(R.id.list_project_list)).getAdapter().getCount() > 0);

		// Started again, the site logs in with the credentials it kept, without the dialog.
		Redmine.settle();
		// After Redmine.reset, a freshly started list logs in to the stored site again.
		Redmine.reset();
		final SiteListActivity again = tapSite(start());
		Redmine.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(ProjectListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The latest dialog is still the one from the first login, so the second login showed none
		// and used the stored proxy credentials.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
