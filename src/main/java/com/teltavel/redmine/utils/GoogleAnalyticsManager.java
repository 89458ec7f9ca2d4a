/*
 * Thin static wrappers over the EasyTracker singleton: startMonitoring and stopMonitoring pair
 * with an activity's start and stop, and sendKeyword records a single event.
 */
package com.teltavel.redmine.utils;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GoogleAnalyticsManager {
    public static void startMonitoring(Activity context) {
        EasyTracker.getInstance(context).activityStart(context);
    }

    public static void stopMonitoring(Activity context) {
        EasyTracker.getInstance(context).activityStop(context);
    }

    public static void sendKeyword(final Context context, final String keyword) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // Sends an event with category "Keyword" and the keyword as its action, with no label or
        // value.
        easyTracker.send(MapBuilder.createEvent("Keyword", keyword, null, null).build());
    }
}
