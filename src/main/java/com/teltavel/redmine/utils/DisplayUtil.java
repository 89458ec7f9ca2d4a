package com.teltavel.redmine.utils;

import android.content.Context;

public class DisplayUtil {

	/** The stored font size is in pixels; setTextSize takes sp. */
	public static float pixelsToSp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
