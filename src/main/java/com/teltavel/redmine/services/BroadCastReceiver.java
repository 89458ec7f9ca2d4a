/*
 * Starts RedmineService on every broadcast it receives, such as the service's restart alarm;
 * failures are only printed.
 */
package com.teltavel.redmine.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadCastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			context.startService(new Intent(context, RedmineService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
