/*
 * Launches the app through the package's launch intent and checks its start-up work against the
 * app version code kept in the default preferences. A stored code of 57, older than the current
 * 58, deletes a site's cached file but keeps its folder, stores 58 and takes the font size from a
 * default button. A stored 58 keeps the cache and the stored font size. Before each launch, setUp
 * saves a site and writes a cached project list for it.
 */
package com.teltavel.redmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.teltavel.redmine.activities.SiteListActivity;
import com.teltavel.redmine.utils.FileUtil;
import com.teltavel.redmine.utils.PreferenceUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app as the launcher starts it: SiteListActivity and its start-up work. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends RedmineTest {
	private File cached;

	@Before
	public void setUp() throws Exception {
		// A cached project list, an empty JSON array, in a folder named as the site; each test
		// expects the launch either to delete it or to keep it.
		Redmine.addSite(app, "cached", Redmine.URL, "admin", "admin");
		cached = new File(app.getFilesDir(), "cached/projects");
		FileUtil.getInstance().writeFile(app, cached.getParent(), cached.getName(), "[]");
	}

	private SiteListActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails unless the manifest's launcher entry is SiteListActivity, so the test starts what
		// the launcher would.
		assertEquals(SiteListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();
	}

	@Test
	public void launcherStartsSiteListAndWipesCacheOfOlderVersion() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(PreferenceUtil.KEY_APP_CODE, 57).commit();
		SiteListActivity activity = launch();

		assertFalse(cached.exists());
		assertTrue(cached.getParentFile().isDirectory());
		assertEquals(58, PreferenceUtil.getAppVersionCode());
		// With no stored size, the font size is the text size of a button made with default
		// styling.
		assertEquals((int) new Button(activity).getTextSize(), PreferenceUtil.getFontSize());
		assertTrue(ShadowLog.getLogsForTag("Mint").get(0).msg.startsWith("session started"));
	}

	@Test
	public void keepsCacheOfCurrentVersion() {
		// The stored code already equals the current one, so no cache is wiped and the stored size
		// 40 is used as it is.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(PreferenceUtil.KEY_APP_CODE, 58)
				.putInt(PreferenceUtil.KEY_FONT_SIZE, 40).commit();
		launch();

		assertTrue(cached.exists());
		assertEquals(40, PreferenceUtil.getFontSize());
	}
}
