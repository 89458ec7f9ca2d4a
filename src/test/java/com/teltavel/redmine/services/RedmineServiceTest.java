/*
 * Checks RedmineService under Robolectric, using the Redmine helper to create projects, sites and
 * issues. The first test takes the start intent that ProjectListActivity issues and runs the
 * service. It then checks that new issue activity appears as an in-app banner that opens
 * IssueDetailActivity, that nothing new appears after the service is destroyed, and that the
 * scheduled alarm restarts it. The second test changes NotificationSettingActivity and checks
 * which issues become notifications. poll and startService move the main looper's simulated clock
 * forward, calling Redmine.settle between steps, and the row helpers find views by their exact
 * visible text.
 */
package com.teltavel.redmine.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.activities.NotificationSettingActivity;
import com.teltavel.redmine.activities.ProjectListActivity;
import com.teltavel.redmine.views.CheckBoxItemView;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RedmineServiceTest extends RedmineTest {

	/** Lets the service's polling clock run a minute at a time until the condition holds. */
	private static void poll(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each step, so a condition that already holds costs no
		// time. After 300 one-minute steps (five simulated hours) the loop stops and the final
		// assert fails.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			Redmine.settle();
		}
		assertTrue(condition.call());
	}

	/**
	 * Starts the service with the intent it was started with, and lets it poll twice, so that its
	 * first poll that gets the feed has stored it before the test makes new activity.
	 */
	private static ServiceController<RedmineService> startService(Intent intent) throws Exception {
		// create() only runs onCreate. The settle, then one simulated minute, then settle again
		// let one more scheduled poll run and finish.
		ServiceController<RedmineService> service = Robolectric.buildService(RedmineService.class, intent).create();
		Redmine.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Redmine.settle();
		// Waits just over one second of real time, which the looper's simulated clock does not
		// advance.
		Thread.sleep(1100);
		return service;
	}

	/** The started IssueDetailActivity intents are looked for among all started activities. */
	private static Intent nextIssueDetail(Application app) {
		Intent intent;
		// Each intent read here is taken off the queue, including the ones that don't match.
		// Returns null once the queue is empty.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(IssueDetailActivity.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void newActivityShowsAsBannerInFrontAndServiceRestarts() throws Exception {
		String name = Redmine.unique("poll");
		int projectId = Redmine.project(name);
		Redmine.loggedInSite(app, name);
		ProjectListActivity projects = Robolectric.buildActivity(ProjectListActivity.class,
				new Intent(app, ProjectListActivity.class).putExtra("siteName", name)).setup().get();
		// The project list screen starts the service itself, so the test waits for it and reuses
		// that exact start intent.
		Redmine.waitUntil(() -> shadowOf(projects).peekNextStartedService() != null);
		Intent start = shadowOf(projects).getNextStartedService();
		assertEquals(RedmineService.class.getName(), start.getComponent().getClassName());

		// Reports ProjectListActivity as the top activity of the running task. This is the case in
		// which the test expects new activity to show in the screen's notification container.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, ProjectListActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
		ServiceController<RedmineService> service = startService(start);
		int issueId = Redmine.issue(projectId, "polled", null);

		final ViewGroup banner = (ViewGroup) projects.findViewById(R.id.notification_container);
		// For example, issue 42 gives "<name> - Bug #42 (New): polled". The match is exact, so
		// this must follow the service's format character for character.
		final String title = name + " - Bug #" + issueId + " (New): polled";
		poll(() -> bannerRow(banner, title) != null);
		// Clears any earlier starts so that the intent found after the click comes from the click.
		shadowOf(app).clearNextStartedActivities();
		((View) bannerRow(banner, title).getParent()).performClick();
		Redmine.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent detail = nextIssueDetail(app);
		assertEquals(issueId, detail.getIntExtra("issue_id", 0));
		assertEquals(name, detail.getStringExtra("siteName"));

		// After destroy, an issue created and 30 simulated minutes later must not reach the
		// banner.
		service.destroy();
		int stopped = Redmine.issue(projectId, "after stop", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		Redmine.settle();
		assertNull(bannerRow(banner, name + " - Bug #" + stopped + " (New): after stop"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The restart alarm's PendingIntent holds a broadcast. Clearing started services first
		// makes the next started service the one that this broadcast caused.
		Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(restart);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RedmineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void notificationSettingsDecideWhatTheServicePosts() throws Exception {
		// The screen lists one page of projects (100) in Redmine's name order: this name sorts first.
		String name = Redmine.unique("00notify");
		// The second project, named name + "x", sorts after the first and stays unticked, so its
		// issue must not be posted.
		int ticked = Redmine.project(name);
		int other = Redmine.project(name + "x");
		Redmine.loggedInSite(app, name);
		NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class,
				new Intent(app, NotificationSettingActivity.class).putExtra("siteName", name)).setup().get();
		final LinearLayout projects = (LinearLayout) settings.findViewById(R.id.layout_projects);
		Redmine.waitUntil(() -> projectRow(projects, name) != null);
		CheckBox enabled = (CheckBox) settings.findViewById(R.id.checkbox_notification_enabled);
		Button start = (Button) settings.findViewById(R.id.btn_start_time_select);
		Button end = (Button) settings.findViewById(R.id.btn_end_time_select);
		String hour = settings.getString(R.string.term_hour);
		assertTrue(enabled.isChecked());
		// Button text is the label, the hour number and the hour term joined with no spaces. The
		// default start is 9.
		assertEquals(settings.getString(R.string.term_start_time) + 9 + hour, start.getText().toString());

		start.performClick();
		TimePicker picker = picker();
		picker.setHour(20);
		// The assertion expects a request for 20 to read back as 18 in the start picker.
		assertEquals(18, picker.getHour());
		picker.setHour(0);
		ok();
		end.performClick();
		picker().setHour(23);
		ok();
		assertEquals(settings.getString(R.string.term_start_time) + 0 + hour, start.getText().toString());
		assertEquals(settings.getString(R.string.term_end_time) + 23 + hour, end.getText().toString());
		// Clicking the row's first child ticks the project, which the next line checks through the
		// row itself.
		projectRow(projects, name).getChildAt(0).performClick();
		assertTrue(projectRow(projects, name).isChecked());

		startService(new Intent(app, RedmineService.class));
		final int posted = Redmine.issue(ticked, "posted", null);
		int skipped = Redmine.issue(other, "skipped", null);
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notifications are looked up by issue id, so the service is expected to post each one
		// under that id.
		poll(() -> notifications.getNotification(posted) != null);
		assertNull(notifications.getNotification(skipped));
		Notification notification = notifications.getNotification(posted);
		assertEquals(name + " - Bug #" + posted + " (New): posted", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(IssueDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(posted, open.getIntExtra("issue_id", 0));
		assertEquals(name, open.getStringExtra("siteName"));

		// Unticking notifications makes a new issue on the ticked project produce nothing within
		// 10 simulated minutes.
		enabled.performClick();
		int silent = Redmine.issue(ticked, "silent", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		Redmine.settle();
		assertNull(notifications.getNotification(silent));

		// The init menu item restores the defaults: enabled, no project ticked, 9 to 18.
		shadowOf(settings).clickMenuItem(R.id.menu_init);
		assertTrue(enabled.isChecked());
		assertFalse(projectRow(projects, name).isChecked());
		assertEquals(settings.getString(R.string.term_start_time) + 9 + hour, start.getText().toString());
		assertEquals(settings.getString(R.string.term_end_time) + 18 + hour, end.getText().toString());
	}

	private static CheckBoxItemView projectRow(LinearLayout projects, String name) {
		for (int i = 0; i < projects.getChildCount(); i++) {
			// Every child is cast to CheckBoxItemView, so any other child type would throw.
			// Returns null when no label matches.
			CheckBoxItemView row = (CheckBoxItemView) projects.getChildAt(i);
			if (name.equals(row.getLabelText())) {
				return row;
			}
		}
		return null;
	}

	private static TimePicker picker() {
		// The picker is found inside the latest dialog by the platform's own "timePicker" id.
		return (TimePicker) ShadowDialog.getLatestDialog().findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the dialog's callback run before the button texts are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TextView bannerRow(ViewGroup banner, String title) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			// Every banner child must contain a pop_up_new_activity view, since a null row would
			// throw. The match is exact.
			TextView row = (TextView) banner.getChildAt(i).findViewById(R.id.pop_up_new_activity);
			if (title.equals(row.getText().toString())) {
				return row;
			}
		}
		return null;
	}
}
