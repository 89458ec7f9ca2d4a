/*
 * Stand-in for the Splunk MINT crash-report and analytics SDK, which no registry serves.
 * It sends nothing anywhere: each call only writes a line to the Android log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
	private static final String TAG = "Mint";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	public static void disableNetworkMonitoring() {
		Log.i(TAG, "network monitoring disabled");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public static void transactionStart(String transaction) {
		Log.i(TAG, "transaction start " + transaction);
	}

	public static void transactionStop(String transaction) {
		Log.i(TAG, "transaction stop " + transaction);
	}
}
