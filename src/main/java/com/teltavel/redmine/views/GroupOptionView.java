/*
 * Shows one filter as a titled drop-down of its groups, can preselect a group from a saved query,
 * and turns the current choice back into a query object. setView must run first, because it stores
 * the filter bean and inflates the row in which getQuery and the restore step look up the spinner.
 * Spinner positions match the indices of the bean's group list one to one. That is what lets a
 * saved value map to a position and a position map back to a value.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.FilterBean;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.consts.QueryConsts;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOptionView extends LinearLayout {

	private Context context;
	private View currentView;
	private LayoutInflater inflater;
	private FilterBean filterBean;
	
	public GroupOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GroupOptionView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
        inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Same as the three-argument form with no saved query, so the spinner keeps its default first
	 * position.
	 */
	public void setView(FragmentActivity activity, FilterBean filterBean) {
		setView(activity, filterBean, null);
	}
	
	/**
	 * Reads the bean stored by setView; before setView runs, filterBean is still null.
	 */
	public String getFilterKey() {
		return filterBean.getKey();
	}
	
	public void setView(FragmentActivity activity,
			FilterBean filterBean, JSONObject beforeSet) {
		this.filterBean = filterBean;
		// Each call inflates a fresh row and adds it below any earlier one, and currentView always
		// points at the latest.
		currentView = inflater.inflate(R.layout.view_group_option, null);
		
		TextView mTextView = (TextView)currentView
				.findViewById(R.id.text_query_title);
		mTextView.setText(QueryConsts.getTitleByKey(
				context, this.filterBean.getKey()));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.list_item_query, getGroupName(filterBean));
		Spinner groupSpinner = (Spinner) currentView
				.findViewById(R.id.spinner_group);
		groupSpinner.setAdapter(adapter);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Runs after the adapter is set, since setSelection picks an index in that adapter.
		if(beforeSet!=null) setBeforeDate(filterBean, beforeSet);

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		currentView.setLayoutParams(params);
		
		addView(currentView);
	}

	/**
	 * Builds labels in the same order as getGroups(). The first group's name is overwritten with
	 * the "none" label, so the list needs at least one entry or get(0) throws. Each label is the
	 * operator text found for the group's value, or the group's own name when that lookup gives an
	 * empty string.
	 */
	private ArrayList<String> getGroupName(FilterBean filter) {
		ArrayList<String> groupNames = new ArrayList<String>();
		filterBean.getGroups().get(0).setName(context.getString(R.string.label_none));
		for (OptionBean option : this.filterBean.getGroups()) {
			String groupName = QueryConsts.getOperatorByKey(context,
					option.getValue());
			if (TextUtils.isEmpty(groupName))
				groupName = option.getName();
			groupNames.add(groupName);
		}
		return groupNames;
	}

	private void setBeforeDate(FilterBean mFilterBean, JSONObject query) {
		try {
			// Strips "key=" from the saved query string to get the value, e.g. key k and query
			// "k=3" give "3". Groups with an empty value are skipped, and the first matching value
			// sets the spinner position. A missing field raises JSONException, which is caught and
			// printed, leaving the default selection.
			String compareValue = query.getString("query")
					.replaceAll(query.getString("key") + "=", "");
			for (int i = 0; i < mFilterBean.getGroups().size(); i++) {
				if (TextUtils.isEmpty(mFilterBean.getGroups().get(i).getValue()))
					continue;

				if (mFilterBean.getGroups().get(i).getValue()
						.equals(compareValue)) {
					((Spinner) currentView.findViewById(R.id.spinner_group))
							.setSelection(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getQuery() {
		JSONObject query = null;
		try {
			query = new JSONObject();
			query.put("key", filterBean.getKey());
			// Builds the same two-field shape that setBeforeDate reads: with key k and the
			// selected group's value 3, query becomes "k=3". If put throws, null is returned.
			query.put("query", filterBean.getKey()
					+ "="
					+ filterBean
							.getGroups()
							.get(((Spinner) currentView
									.findViewById(R.id.spinner_group))
									.getSelectedItemPosition()).getValue());
		} catch (JSONException e) {
			e.printStackTrace();
			query = null;
		}
		return query;
	}
}
