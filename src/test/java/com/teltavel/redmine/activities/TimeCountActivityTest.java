/*
 * Exercises the timer screen that an issue's spent-time field opens, covering play, pause, stop
 * and saving a time entry, and a free-version cap at five minutes that is lifted once the pro item
 * is bought. Each test builds a fresh project and issue on the server, opens the issue detail and
 * keeps the intent it starts for the timer. That intent can then be used again to rebuild the
 * timer screen within the same test. The main looper is advanced a second at a time so the clock
 * face can be read at exact times. The default time zone and the purchase flag are changed during
 * a test and put back afterwards.
 */
package com.teltavel.redmine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.teltavel.redmine.Redmine.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.vending.billing.BillingService;
import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.consts.StringConsts;
import com.teltavel.redmine.utils.PreferenceUtil;

import java.time.Duration;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J37a log time with the timer and J48 the pro-version gate on its five-minute limit. */
@RunWith(RobolectricTestRunner.class)
public class TimeCountActivityTest extends RedmineTest {
	/**
	 * Holds the zone in force before setUp so that tearDown can restore it for other tests.
	 */
	private TimeZone zone = TimeZone.getDefault();
	/**
	 * Set by the first timer() call in a test and reused by later calls; JUnit makes a new
	 * instance for each test, so it starts null in every test.
	 */
	private IssueDetailActivity detail;
	private Intent timerRequest;

	@Before
	public void setUp() throws Exception {
		// A half-hour zone, neither UTC nor Japan's.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}

	@After
	public void tearDown() throws Exception {
		Redmine.settle();
		TimeZone.setDefault(zone);
		// Clears any purchase that a test set, so the next test starts on the free version.
		BillingService.setPurchased(StringConsts.BILLING_PRO_ITEM_ID, false);
	}

	/** The timer from an issue's spent-time tap (made once per test), once its form has loaded. */
	private ActivityController<TimeCountActivity> timer(String prefix) throws Exception {
		if (detail == null) {
			// A unique name keeps the project, the issue and the site of one run apart from those
			// of other runs.
			String name = Redmine.unique(prefix);
			int projectId = Redmine.project(name);
			final int issueId = Redmine.issue(projectId, "timed " + name, null);
			// Fetches the site's rights on the project, which the issue screen reads before the
			// spent-time tap.
			Redmine.loggedInSite(app, name).fetchPermission(projectId);
			detail = Robolectric.buildActivity(IssueDetailActivity.class,
					new Intent(app, IssueDetailActivity.class).putExtra("siteName", name).putExtra("issue_id", issueId)).setup().get();
			Redmine.waitUntil(() -> text(detail, R.id.text_issue_title).equals("timed " + name));
			Redmine.settle();
			// Tapping the spent-time field starts the timer screen, and the test keeps that intent
			// in place of starting the screen through the shadow.
			detail.findViewById(R.id.text_spent_time).performClick();
			timerRequest = shadowOf(detail).getNextStartedActivity();
			assertEquals(TimeCountActivity.class.getName(), timerRequest.getComponent().getClassName());
		}
		// Every call builds a new timer screen from the saved intent, so a second call opens a
		// second timer on the same issue.
		final ActivityController<TimeCountActivity> timer = Robolectric.buildActivity(TimeCountActivity.class, timerRequest).setup();
		// The start button becomes visible once the form has loaded.
		Redmine.waitUntil(() -> timer.get().findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
		return timer;
	}

	/** Lets the timer tick, one second of the clock at a time, until it shows the time. */
	private static void countTo(Activity timer, String time) {
		// Stops after at most 400 one-second steps, 6 min 40 s, which leaves room for the longest
		// reading used, 00 : 06 : 00 at 360 s; the assertion after the loop fails if that time is
		// never shown.
		for (int i = 0; i < 400 && !text(timer, R.id.text_time).equals(time); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(time, text(timer, R.id.text_time));
	}

	private static void tap(Activity timer, int id, int thenSeconds) {
		timer.findViewById(id).performClick();
		// Advances the clock by thenSeconds after the tap, so a paused or stopped timer can be
		// checked for ticks that should not come.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(thenSeconds));
	}

	@Test
	public void logsPlayedTime() throws Exception {
		final TimeCountActivity timer = timer("timer").get();
		assertEquals("00 : 00 : 00", text(timer, R.id.text_time));
		// The first entry of the activity spinner matches the first time-entry activity the server
		// lists.
		assertEquals(Redmine.api("GET", "/enumerations/time_entry_activities.json", null).getJSONArray("time_entry_activities")
				.getJSONObject(0).getString("name"), ((Spinner) timer.findViewById(R.id.spinner_activity)).getItemAtPosition(0));

		tap(timer, R.id.btn_start, 0);
		countTo(timer, "00 : 01 : 30");
		// A second tap on start pauses, and 30 more seconds leave the clock at 1:30.
		tap(timer, R.id.btn_start, 30);
		assertEquals("00 : 01 : 30", text(timer, R.id.text_time));
		tap(timer, R.id.btn_start, 0);
		countTo(timer, "00 : 02 : 00");
		// Stop freezes the clock and swaps the start button for the detail form.
		tap(timer, R.id.btn_stop, 30);
		assertEquals("00 : 02 : 00", text(timer, R.id.text_time));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.layout_detail).getVisibility());
		assertEquals(View.GONE, timer.findViewById(R.id.btn_start).getVisibility());

		EditText comment = (EditText) timer.findViewById(R.id.edit_description);
		// A 1025-character comment is not saved and the screen stays open; the five-character
		// comment that follows is accepted.
		comment.setText(new String(new char[1025]).replace('\0', 'x'));
		timer.findViewById(R.id.btn_ok).performClick();
		Redmine.settle();
		assertFalse(timer.isFinishing());
		comment.setText("timed");
		timer.findViewById(R.id.btn_ok).performClick();
		Redmine.waitUntil(() -> timer.isFinishing());

		// Passes the timer's result to the issue screen, as returning to it would.
		shadowOf(detail).receiveResult(timerRequest, shadowOf(timer).getResultCode(), null);
		// Two minutes is 2/60 ≈ 0.0333 hours, which the issue shows as 0.03.
		Redmine.waitUntil(() -> text(detail, R.id.text_spent_time).startsWith("0.03 "));
		int issueId = timerRequest.getIntExtra("issueId", -1);
		JSONObject entries = Redmine.api("GET", "/time_entries.json?issue_id=" + issueId, null);
		// Only one entry exists, so the refused long comment created none.
		assertEquals(1, entries.getInt("total_count"));
		assertEquals("timed", entries.getJSONArray("time_entries").getJSONObject(0).getString("comments"));
	}

	@Test
	public void proVersionLiftsFiveMinuteLimit() throws Exception {
		ActivityController<TimeCountActivity> free = timer("pro");
		TimeCountActivity timer = free.get();
		// The free version shows the purchase panel on the timer.
		assertEquals(View.VISIBLE, timer.findViewById(R.id.layout_purchase_view).getVisibility());
		tap(timer, R.id.btn_start, 0);
		countTo(timer, "00 : 05 : 00");
		// A further minute past 5:00 adds nothing, so the free timer stops at five minutes and
		// shows the detail form to save.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("00 : 05 : 00", text(timer, R.id.text_time));
		assertEquals(View.GONE, timer.findViewById(R.id.btn_start).getVisibility());
		assertEquals(View.VISIBLE, timer.findViewById(R.id.layout_detail).getVisibility());

		timer.findViewById(R.id.btn_purchase_pro_version).performClick();
		Intent buy = shadowOf(timer).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), buy.getComponent().getClassName());
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, buy).setup().get();
		billing.findViewById(R.id.btn_billing).performClick();
		// The purchase flag is still false, so the billing button does not enable pro, and the
		// timer keeps the purchase panel after a pause and resume.
		assertFalse(PreferenceUtil.getPurchaseProVersion());
		free.pause().resume();
		assertEquals(View.VISIBLE, timer.findViewById(R.id.layout_purchase_view).getVisibility());

		// With the purchase set, the billing button records the pro version and the billing screen
		// finishes.
		BillingService.setPurchased(StringConsts.BILLING_PRO_ITEM_ID, true);
		billing.findViewById(R.id.btn_billing).performClick();
		assertTrue(PreferenceUtil.getPurchaseProVersion());
		assertTrue(billing.isFinishing());
		// Pausing and resuming the timer makes it read the pro flag again, so the panel hides.
		free.pause().resume();
		assertEquals(View.GONE, timer.findViewById(R.id.layout_purchase_view).getVisibility());

		// The saved intent opens a second timer on the same issue, because detail is already set
		// and the prefix is not used.
		ActivityController<TimeCountActivity> playing = timer("pro");
		TimeCountActivity pro = playing.get();
		tap(pro, R.id.btn_start, 0);
		countTo(pro, "00 : 06 : 00");
		// At 6:00 the pro timer is still running and its start button is still showing.
		assertEquals(View.VISIBLE, pro.findViewById(R.id.btn_start).getVisibility());

		// Left with back while playing, the timer ticks no more.
		pro.onBackPressed();
		playing.pause().stop().destroy();
		// After back and destroy, five idle seconds do not change the clock, so no tick runs on a
		// destroyed screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00 : 06 : 00", text(pro, R.id.text_time));
	}
}
