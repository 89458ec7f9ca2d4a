package com.teltavel.redmine.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats of the Redmine REST API and Atom feeds. Each call returns a new instance, because
 * callers set their own time zone on it and use it on worker threads.
 */
public class DateUtil {

	/** Timestamps such as created_on and Atom's updated: 2014-01-27T10:20:30Z. */
	public static SimpleDateFormat getSimpleForamt() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	}

	/** Dates such as start_date, due_date and the activity feed's from parameter. */
	public static SimpleDateFormat getSimpleForamtOnlyDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}
}
