/*
 * Contract for a chart entry: builds its launch intent and supplies its name and description.
 */
package com.teltavel.redmine.bases;

import android.content.Context;
import android.content.Intent;

public interface IDemoChart {

	public static final String NAME = "name";
	public static final String DESC = "desc";

	public Intent execute(Context context);

	public String getName();

	public String getDesc();

}
