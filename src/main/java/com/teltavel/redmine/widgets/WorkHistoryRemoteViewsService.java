/*
 * Creates a WorkHistoryFactory for each list request, using the application context and the
 * request intent.
 */
package com.teltavel.redmine.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WorkHistoryRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WorkHistoryFactory(getApplicationContext(), intent);
	}

}
