/*
 * Feeds the work-history widget's list. onDataSetChanged shows the refresh progress, loads the
 * site's work histories for all projects and copies them into adapterList, which getCount,
 * getItemId and getViewAt then read. Rows come in two kinds, a date header for WorkHistoryDate
 * items and an activity row for everything else, matching getViewTypeCount's 2. Each getViewAt
 * also hides the progress bar and restamps the last-updated time through partial widget updates.
 */
package com.teltavel.redmine.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.WorkHistoryContent;
import com.teltavel.redmine.core.beans.WorkHistoryDate;
import com.teltavel.redmine.core.beans.WorkHistoryList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

class WorkHistoryFactory implements RemoteViewsService.RemoteViewsFactory {

	private ArrayList<BaseObject> adapterList;
	private Context context;
	private String siteName;
	private int appWidgetId;
	private WorkHistoryList allWorkHistories;
	/**
	 * siteName and the widget id arrive in the adapter intent built by
	 * WorkHistoryWidget.updateWidget. The id falls back to INVALID_APPWIDGET_ID when absent.
	 */
	public WorkHistoryFactory(Context context, Intent intent) {
	    this.context = context;
	    siteName = intent.getStringExtra("siteName");
	    adapterList = new ArrayList<BaseObject>();
	    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

	}

	@Override
	public void onCreate() {

	}

	@Override
	public RemoteViews getViewAt(int position) {
		BaseObject baseObj = adapterList.get(position);
		
		RemoteViews row;
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.work_history_widget);
		remoteViews.setViewVisibility(R.id.progress_for_refresh, View.GONE);

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		remoteViews.setTextViewText(R.id.text_last_updated, 
				context.getString(R.string.term_last_updated) + ": " + sdf.format(Calendar.getInstance().getTime()));
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// A partial update changes only the views set here, leaving the rest of the widget as
		// updateWidget configured it.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
		
		// The comparison is on the exact class, so any other BaseObject type goes to the else
		// branch and is cast to WorkHistoryContent.
		if (baseObj.getClass().equals(WorkHistoryDate.class)) {
			row = new RemoteViews(context.getPackageName(), 
					R.layout.simple_text_view);
			
			WorkHistoryDate date = (WorkHistoryDate) baseObj;
			sdf = new SimpleDateFormat("yyyy-MM-dd");

			row.setTextViewText(R.id.simple_text_view, sdf.format(date.getUpdated()));

			// A tap on a date header carries only siteName, with no issue_id.
			Bundle extras = new Bundle();
			extras.putString("siteName", siteName);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			fillInIntent.setData(Uri.parse(fillInIntent.toUri(Intent.URI_INTENT_SCHEME)));

			row.setOnClickFillInIntent(R.id.simple_text_view, fillInIntent);

		} else {

			row = new RemoteViews(context.getPackageName(), 
					R.layout.view_widget_activity_list_item);

			WorkHistoryContent content = (WorkHistoryContent) baseObj;

			// おおもと
			row.setTextViewText(R.id.widget_activity_title, content.getTitle()); 
			
			// 投稿者
			row.setTextViewText(R.id.widget_activity_author_name, baseObj.getName()); 

			// 内容
			if (content != null) {
				// Null content leaves the content view as the layout defines it rather than hiding
				// it.
				if (content.getContent() != null) {
					// 改行とかを外すと空文字になる場合
					if (TextUtils.isEmpty(Html.fromHtml(content.getContent()))) {
						row.setViewVisibility(R.id.widget_activity_content, View.GONE);
					} else {
						row.setTextViewText(R.id.widget_activity_content, 
								Html.fromHtml(content.getContent()));
					}
				}

				// 投稿時間
				sdf = new SimpleDateFormat("hh:mm(aa)");
				// "hh:mm(aa)" is 12-hour time with the AM/PM marker, because the date itself is
				// shown by the preceding header row.
				row.setTextViewText(R.id.widget_activity_updated, 
						sdf.format(content.getUpdated()));

				// These extras are merged into the pending-intent template set on the list in
				// WorkHistoryWidget.updateWidget, so a tap opens the issue detail for this row's
				// issue.
				Intent fillInIntent = new Intent(context, IssueDetailActivity.class);
				fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				fillInIntent.putExtra("siteName", siteName);
				fillInIntent.putExtra("issue_id", content.getIssueId());

				row.setOnClickFillInIntent(R.id.widget_list_item_container, fillInIntent);
			}
		}

		return row;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onDataSetChanged() {
	    
		// 更新中表示
		Site site = Site.findSite(context, siteName);
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), 
	    		R.layout.work_history_widget);
	    // The progress bar shown here stays visible until the next getViewAt hides it again.
	    remoteViews.setViewVisibility(R.id.progress_for_refresh, View.VISIBLE);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
	    allWorkHistories = site.allWorkHistoryListForAllProject(context);
        allWorkHistories.loadMore();

	    // Clearing first makes each refresh replace the rows rather than append to them.
	    adapterList.clear();
	    adapterList.addAll(allWorkHistories);
	    
	}

	@Override
	public int getCount() {
		return adapterList.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids come from getRemoteId and are declared stable by hasStableIds.
		return adapterList.get(position).getRemoteId();
	}

	@Override
	public RemoteViews getLoadingView() {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading_view);
		remoteViews.setTextViewText(R.id.simple_text_view, context.getString(R.string.label_loading));
		return remoteViews;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
}
