/*
 * Callback receiving the filter list once parsing has completed.
 */
package com.teltavel.redmine.listeners;

import com.teltavel.redmine.beans.FilterBean;

import java.util.ArrayList;

public interface OnQueryConditionRequestListener {
	public void onParserComplete(ArrayList<FilterBean> list);
}
