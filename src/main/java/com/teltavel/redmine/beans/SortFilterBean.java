/*
 * Converts issue sort fields between query keys such as updated_on and their localized labels from
 * string resources, and supplies the sort-order choices. translateSortItemName and getQueryString
 * are inverse lookups over the same fourteen fields. Any input that matches none of them is
 * returned unchanged.
 */
package com.teltavel.redmine.beans;

import android.content.Context;

import com.teltavel.redmine.R;

import java.util.ArrayList;

public class SortFilterBean {

	public String[] sortItem;
	public String[] orderArr;

	/**
	 * Get the array list of the sort item.
	 * 
	 * @param mContext
	 * @return ArrayList
	 */
	public ArrayList<String> getDefaultSortItem(Context mContext) {
		// Keeps the raw keys in sortItem, so afterwards sortItem[i] is the query key behind the
		// returned label at index i.
		sortItem = mContext.getResources().getStringArray(R.array.issue_sort_item);
		ArrayList<String> items = new ArrayList<String>();
		
		for (int i = 0; i < sortItem.length; i++) {
			items.add(translateSortItemName(mContext, sortItem[i]));
		}
		return items;
	}
	
	/**
	 * Example: "done_ratio" becomes the field_done_ratio label, while an unknown key such as "foo"
	 * comes back as "foo". A null item throws NullPointerException because equals is called on it.
	 */
	public String translateSortItemName(Context mContext, String item) {
		
		if (item.equals("category")) {
			item = mContext.getResources().getString(R.string.field_category);
		} else if (item.equals("tracker")) {
			item = mContext.getResources().getString(R.string.field_tracker);
		} else if (item.equals("updated_on")){
			item = mContext.getResources().getString(R.string.field_updated_on);
		} else if (item.equals("done_ratio")) {
			item = mContext.getResources().getString(R.string.field_done_ratio);
		} else if (item.equals("project")) {
			item = mContext.getResources().getString(R.string.field_project);
		} else if (item.equals("assigned_to")) {
			item = mContext.getResources().getString(R.string.field_assigned_to);
		} else if (item.equals("author")) {
			item = mContext.getResources().getString(R.string.field_author);
		} else if (item.equals("fixed_version")) {
			item = mContext.getResources().getString(R.string.field_fixed_version);
		} else if (item.equals("subject")) {
			item = mContext.getResources().getString(R.string.field_subject);
		} else if (item.equals("description")) {
			item = mContext.getResources().getString(R.string.field_description);
		} else if (item.equals("created_on")) {
			item = mContext.getResources().getString(R.string.field_created_on);
		} else if (item.equals("status")) {
			item = mContext.getResources().getString(R.string.field_status);
		} else if (item.equals("estimated_hours")) {
			item = mContext.getResources().getString(R.string.field_estimated_hours);
		} else if (item.equals("priority")) {
			item = mContext.getResources().getString(R.string.field_priority);
		} 
		
		return item;
	}
	
	/**
	 * Compares item with each localized label in turn. Example: the field_status label becomes
	 * "status". If two labels were equal in some locale, the earlier branch would win.
	 */
	public String getQueryString(Context mContext, String item) {
		if (item.equals(mContext.getResources().getString(R.string.field_category))) {
			item = "category";
		} else if (item.equals(mContext.getResources().getString(R.string.field_tracker))) {
			item = "tracker";
		} else if (item.equals(mContext.getResources().getString(R.string.field_updated_on))){
			item = "updated_on";
		} else if (item.equals(mContext.getResources().getString(R.string.field_done_ratio))) {
			item = "done_ratio";
		} else if (item.equals(mContext.getResources().getString(R.string.field_project))) {
			item = "project";
		} else if (item.equals(mContext.getResources().getString(R.string.field_assigned_to))) {
			item = "assigned_to";
		} else if (item.equals(mContext.getResources().getString(R.string.field_author))) {
			item = "author";
		} else if (item.equals(mContext.getResources().getString(R.string.field_fixed_version))) {
			item = "fixed_version";
		} else if (item.equals(mContext.getResources().getString(R.string.field_subject))) {
			item = "subject";
		} else if (item.equals(mContext.getResources().getString(R.string.field_description))) {
			item = "description";
		} else if (item.equals(mContext.getResources().getString(R.string.field_created_on))) {
			item = "created_on";
		} else if (item.equals(mContext.getResources().getString(R.string.field_status))) {
			item = "status";
		} else if (item.equals(mContext.getResources().getString(R.string.field_estimated_hours))) {
			item = "estimated_hours";
		} else if (item.equals(mContext.getResources().getString(R.string.field_priority))) {
			item = "priority";
		} 
		
		return item;
	}
		
	/**
	 * Returns three entries in fixed order: an empty string at index 0, the ascending label at 1
	 * and the descending label at 2. Code that picks by index relies on this order.
	 */
	public ArrayList<String> getOrderArray(Context mContext) {
		ArrayList<String> items = new ArrayList<String>();
		items.add("");
		items.add(mContext.getString(R.string.label_ascending));
		items.add(mContext.getString(R.string.label_descending));
		return items;
	}
}
