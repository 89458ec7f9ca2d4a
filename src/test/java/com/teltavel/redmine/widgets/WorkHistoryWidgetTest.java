/*
 * Checks WorkHistoryWidget end to end under Robolectric. The configure activity refuses to save
 * until a site that logs in is picked, then returns RESULT_OK with the widget id. The widget's
 * list is filled from WorkHistoryRemoteViewsService's factory through a plain adapter, a row opens
 * IssueDetailActivity, and the refresh button's broadcast makes the provider reload. The
 * reflection helpers read private fields of Robolectric's widget shadow and of RemoteViews to
 * recover the adapter intent.
 */
package com.teltavel.redmine.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.Redmine;
import com.teltavel.redmine.RedmineTest;
import com.teltavel.redmine.activities.IssueDetailActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkHistoryWidgetTest extends RedmineTest {

	private static Object field(Object owner, String name) throws Exception {
		// Walks from the object's class up through its superclasses, reading the first field
		// declared with that name. Throws NoSuchFieldException if no class declares it.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The list adapter intent of the widget's last RemoteViews: what the launcher binds the service with. */
	private static Intent adapterIntent(AppWidgetManager manager, int widgetId) throws Exception {
		// This depends on private field names (widgetInfos, lastRemoteViews, mActions, mIntent),
		// so it breaks if those internals change. Returns null when the last RemoteViews set no
		// adapter intent.
		Object info = ((Map<?, ?>) field(shadowOf(manager), "widgetInfos")).get(widgetId);
		for (Object action : (List<?>) field(field(info, "lastRemoteViews"), "mActions")) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				return (Intent) field(action, "mIntent");
			}
		}
		return null;
	}

	/** Fills the widget's list from the factory as the launcher does, and returns the row with the given title. */
	private static View row(final RemoteViewsService.RemoteViewsFactory factory, ListView list, String title) {
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return factory.getCount();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				// Marks the row as a collection child before it is inflated into the list.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(parent.getContext(), parent);
			}
		});
		// The exact 480 by 20000 pixel size makes the ListView create child views for its rows.
		// Only rows that fit within that height can be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.widget_activity_title);
			if (text != null && title.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void tap(ListView list, View row) {
		// The child index equals the adapter position only because the list is laid out from the
		// top and never scrolled.
		int position = list.indexOfChild(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Picks the site in the spinner; the selection is reported once, after layout, as on a device. */
	private void select(Spinner spinner, String siteName) throws Exception {
		// The property is set only while selecting. The simulated second that follows lets the
		// selection be reported after layout, and settle lets its work finish. With duplicate
		// names the last match wins, and with no match nothing is selected.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		for (int i = 0; i < spinner.getCount(); i++) {
			if (siteName.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		System.clearProperty("robolectric.useRealSpinnerSelection");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Redmine.settle();
	}

	@Test
	public void configuredWidgetListsActivityAndOpensIssue() throws Exception {
		String name = Redmine.unique("widget");
		int projectId = Redmine.project(name);
		// The "nologin" site has a wrong password, so its login fails; the second site logs in.
		Redmine.addSite(app, "nologin", Redmine.URL, "admin", "wrong");
		Redmine.addSite(app, name, Redmine.URL, "admin", "admin");
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(WorkHistoryWidget.class, R.layout.work_history_widget);

		WorkHistoryWidgetConfigureActivity configure = Robolectric.buildActivity(WorkHistoryWidgetConfigureActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		Spinner spinner = (Spinner) configure.findViewById(R.id.site_spinner);
		// Saving before a site is picked must leave the activity open.
		shadowOf(configure).clickMenuItem(R.id.save);
		assertFalse(configure.isFinishing());
		select(spinner, "nologin");
		final String failure = configure.getString(R.string.term_login_failure);
		Redmine.waitUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		// A site whose login failed, shown by the toast, still cannot be saved.
		shadowOf(configure).clickMenuItem(R.id.save);
		assertFalse(configure.isFinishing());
		select(spinner, name);
		shadowOf(configure).clickMenuItem(R.id.save);
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		View widget = shadowOf(manager).getViewFor(widgetId);
		ListView list = (ListView) widget.findViewById(R.id.widget_list_view);
		Intent adapter = adapterIntent(manager, widgetId);
		// The factory comes from a service built with the same intent the widget gave the list.
		// onCreate must run before onDataSetChanged.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WorkHistoryRemoteViewsService.class, adapter)
				.create().get().onGetViewFactory(adapter);
		factory.onCreate();
		// The description contains a '<' character, and the row is still expected under its plain
		// title.
		int issueId = Redmine.issue(projectId, "on widget", new JSONObject().put("description", "Fails when count < 10"));
		// Reloads after the issue exists so that the factory's data includes it.
		factory.onDataSetChanged();
		View row = row(factory, list, name + " - Bug #" + issueId + " (New): on widget");
		assertNotNull(row);
		assertEquals("Redmine Admin", ((TextView) row.findViewById(R.id.widget_activity_author_name)).getText().toString());

		tap(list, row);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(IssueDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(issueId, detail.getIntExtra("issue_id", 0));
		assertEquals(name, detail.getStringExtra("siteName"));

		// Whichever row is first, its siteName must be the one configured site.
		tap(list, list.getChildAt(0));
		assertEquals(name, shadowOf(app).getNextStartedActivity().getStringExtra("siteName"));

		int newer = Redmine.issue(projectId, "after refresh", null);
		widget.findViewById(R.id.refresh_button).performClick();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The refresh click is expected to send an explicit broadcast to the provider carrying the
		// widget id. The test then hands it to the provider's onReceive and reloads the factory.
		Intent refresh = broadcasts.get(broadcasts.size() - 1);
		assertEquals(WorkHistoryWidget.class.getName(), refresh.getComponent().getClassName());
		assertEquals(widgetId, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		shadowOf(manager).getAppWidgetProviderFor(widgetId).onReceive(app, refresh);
		factory.onDataSetChanged();
		assertNotNull(row(factory, list, name + " - Bug #" + newer + " (New): after refresh"));
	}
}
