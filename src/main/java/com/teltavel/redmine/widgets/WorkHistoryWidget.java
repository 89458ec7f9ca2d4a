/*
 * Provides the work-history widget. Each widget's site name is kept in private SharedPreferences
 * under "<widgetId>site_name". updateWidget wires the title to SiteListActivity, the refresh
 * button to a broadcast back to this provider, the list to WorkHistoryRemoteViewsService, and list
 * taps to IssueDetailActivity through a template. onReceive answers that broadcast by asking the
 * manager to reload the list, which triggers the factory's onDataSetChanged.
 */
package com.teltavel.redmine.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.activities.SiteListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class WorkHistoryWidget extends AppWidgetProvider{

	private static final String PREFS_NAME = "com.teltavel.redmine.RedmineWidget";
	private static final String  ACTION_REFRESH = "refresh_list_view_data";

	/**
	 * Example: widget 42 with site "dev" stores "dev" under key "42site_name". commit writes
	 * synchronously, so the value is readable immediately after this returns.
	 */
	public static void saveWorkHistoryWidgetConfigurationInPreference(Context context, int appWidgetId, String siteName) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		String key = appWidgetId + "site_name";
		edit.putString(key, siteName);
		edit.commit();
	}

	public static String loadSiteNameOfWidget(Context context, int appWidgetId) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = appWidgetId + "site_name";
		// Returns null when nothing was saved for this widget, and updateWidget then passes a null
		// site name along in its intents.
		return pref.getString(key, null);
	}

	public static void deleteWidgetconfiguration(Context context, int appWidgetId) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		String key = appWidgetId + "site_name";
		edit.remove(key);
		edit.commit();
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		        
	    final int N = appWidgetIds.length;

	    for (int i=0; i<N; i++) {
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
	    }
	}
	
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
		
		// The site name is read once here and copied into the refresh and adapter intents, so
		// later changes to it take effect only on the next update.
		String siteName = loadSiteNameOfWidget(context, appWidgetId);
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.work_history_widget);

		views.setTextViewText(R.id.widget_title, context.getString(R.string.label_activity));
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		views.setTextViewText(R.id.text_last_updated, 
				context.getString(R.string.term_last_updated) + ": " + sdf.format(Calendar.getInstance().getTime()));

		// アプリを呼び出し
	    Intent intentOfHomeEvent= new Intent(context, SiteListActivity.class);

	    PendingIntent pendingIntentOfHomeEvent = PendingIntent.getActivity(context, 0, intentOfHomeEvent, 
	    		PendingIntent.FLAG_UPDATE_CURRENT);
	    views.setOnClickPendingIntent(R.id.widget_title, pendingIntentOfHomeEvent);

	    // データ更新を呼び出し
	    Intent refreshIntent = new Intent(context, WorkHistoryWidget.class);
	    refreshIntent.setAction(ACTION_REFRESH);
	    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    refreshIntent.putExtra("siteName", siteName);
	    // PendingIntent matching ignores extras, so data derived from the intent's own URI makes
	    // each widget's refresh intent distinct. Without it, every widget would share one
	    // request-code-0 PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the widget id with
	    // the last widget's id.
	    refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
	    PendingIntent pendingIntentOfRefresh = PendingIntent.getBroadcast(context, 0, refreshIntent,
	    		PendingIntent.FLAG_UPDATE_CURRENT); 
	    views.setOnClickPendingIntent(R.id.refresh_button, pendingIntentOfRefresh);
	    
	    // リスト表示用のサービスを呼び出し
	    Intent setAdapterintent = new Intent(context, WorkHistoryRemoteViewsService.class);
	    setAdapterintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // Distinct data also gives each widget its own service factory. The data is taken before
	    // siteName is added, so only the widget id makes it unique.
	    setAdapterintent.setData(Uri.parse(setAdapterintent.toUri(Intent.URI_INTENT_SCHEME)));
	    setAdapterintent.putExtra("siteName", siteName);
		views.setRemoteAdapter(R.id.widget_list_view, setAdapterintent);
		views.setEmptyView(R.id.widget_list_view, R.id.layout_empty_message);		

		// リストタップ時の詳細画面呼び出し
	    Intent issueDetailIntent = new Intent(context, IssueDetailActivity.class);
	    issueDetailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    issueDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    // Gives each widget its own template intent. The per-row fill-in intents from
	    // WorkHistoryFactory then add siteName and issue_id.
	    issueDetailIntent.setData(Uri.parse(issueDetailIntent.toUri(Intent.URI_INTENT_SCHEME)));
	    
	    PendingIntent pendingIntentTemplate = PendingIntent.getActivity(context, 0, issueDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    views.setPendingIntentTemplate(R.id.widget_list_view, pendingIntentTemplate);

	    appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	// ウィジェットを削除するときに呼ばれる
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	    // Only the stored site names are removed; nothing else is kept per widget in this
	    // provider.
	    final int N = appWidgetIds.length;
	    for (int i=0; i<N; i++) {
			deleteWidgetconfiguration(context, appWidgetIds[i]);
	    }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super handles the standard widget broadcasts and dispatches them to onUpdate and
		// onDeleted; only the custom refresh action is handled below.
		super.onReceive(context, intent);
		
	    // The id comes from the refresh intent built in updateWidget and defaults to
	    // INVALID_APPWIDGET_ID.
	    final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	    		AppWidgetManager.INVALID_APPWIDGET_ID);

	    if(intent.getAction().equals(ACTION_REFRESH)){
	    	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	    	// Makes the list call WorkHistoryFactory.onDataSetChanged, which reloads the data and
	    	// shows the progress indicator.
	    	mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list_view);
	    }
	}
	
}
