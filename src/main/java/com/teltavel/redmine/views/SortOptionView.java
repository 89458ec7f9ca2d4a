/*
 * Builds a three-level sort picker in which each of three field spinners is paired with an order
 * spinner, all inflated into this layout by setView. setView must run before getQuery, because the
 * spinners and sortFilterBean are only assigned there. When a previous query is given,
 * setBeforeDate parses its "sort" value to preselect the spinners. getQuery does the reverse and
 * turns the selections into a JSON object whose "sort" value has the form "&sort=a,b:desc".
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

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.SortFilterBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SortOptionView extends LinearLayout{

	private Context context;
	private LayoutInflater inflater;
	private View currentView;
	private Spinner spinner1;
	private Spinner spinner2;
	private Spinner spinner3;
	private Spinner spinnerOrder1;
	private Spinner spinnerOrder2;
	private Spinner spinnerOrder3;
	/**
	 * Kept from setView so that getQuery can map the displayed item names back to query strings.
	 */
	private SortFilterBean sortFilterBean;
	
	private void init(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}
	
	public SortOptionView(Context context) {
		super(context);
    	init(context);
	}

	public SortOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
    	init(context); 
	}

	public void setView(FragmentActivity activity, SortFilterBean sortFilterBean) {
		setView(activity, sortFilterBean, null);
	}

	
	public void setView(FragmentActivity activity, SortFilterBean sortFilterBean, JSONObject beforeQuery){
		
		this.sortFilterBean = sortFilterBean; 

		// The view is inflated with a null root, which drops the layout's own root params, so
		// MATCH_PARENT/WRAP_CONTENT params are set explicitly before addView below.
		currentView = inflater.inflate(R.layout.view_sort_option, null);
		
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
                R.layout.list_item_query,
                sortFilterBean.getDefaultSortItem(activity));
        spinner1 = (Spinner) currentView.findViewById(R.id.spinner_1);
        spinner1.setAdapter(adapter1);

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });


        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
                R.layout.list_item_query,
                sortFilterBean.getDefaultSortItem(activity));
        spinner2 = (Spinner) currentView.findViewById(R.id.spinner_2);
        spinner2.setAdapter(adapter2);

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });

        
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context,
                R.layout.list_item_query,
                sortFilterBean.getDefaultSortItem(activity));
        spinner3 = (Spinner) currentView.findViewById(R.id.spinner_3);
        spinner3.setAdapter(adapter3);

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });

		
        // One adapter is shared by all three order spinners, so they offer the same choices at the
        // same positions, which setBeforeDate relies on when it selects positions 1 and 2.
        ArrayAdapter<String> adapterOder = new ArrayAdapter<String>(context,
                R.layout.list_item_query,
                sortFilterBean.getOrderArray(activity));
        spinnerOrder1 = (Spinner) currentView.findViewById(R.id.spinner_order_1);
        spinnerOrder1.setAdapter(adapterOder);

        spinnerOrder2 = (Spinner) currentView.findViewById(R.id.spinner_order_2);
        spinnerOrder2.setAdapter(adapterOder);

        spinnerOrder3 = (Spinner) currentView.findViewById(R.id.spinner_order_3);
        spinnerOrder3.setAdapter(adapterOder);

        
        if(beforeQuery != null){
        	setBeforeDate(sortFilterBean, beforeQuery);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        currentView.setLayoutParams(layoutParams);
		addView(currentView);

	}
	
	/**
	 * Example: "&sort=a:desc,b" becomes ["a:desc","b"]. Spinner 1 gets a's position with order
	 * position 2, and spinner 2 gets b's position with order position 1. Entries beyond the third
	 * are ignored. Any exception, such as a missing "sort" key, is printed and leaves the
	 * remaining spinners at their defaults.
	 */
	private void setBeforeDate(SortFilterBean sortFilterBean, JSONObject beforeQuery){

		try{
			String beforeOptionString = beforeQuery.getString("sort");
			beforeOptionString = beforeOptionString.replace("&sort=", "");
			
			String[] subject;
			if(beforeOptionString.contains(",")){
				subject = beforeOptionString.split(",");
			} else {
				subject = new String[]{beforeOptionString};
			}
			
			// The positions searched come from the same getDefaultSortItem call that filled the
			// field spinners, so index j is used directly as a spinner position.
			ArrayList<String> sortItems = sortFilterBean.getDefaultSortItem(context);
			
			for(int i=0; i<subject.length; i++){
				// Stays 0, the first item, when no sort item matches the option.
				int savedPosition = 0;
				String option;
				// Only the part before the colon is the field; the suffix after it just marks the
				// entry as descending below.
				if(subject[i].contains(":")){
					int colonPosition = subject[i].indexOf(":");
					
					option = subject[i].substring(0, colonPosition);
					
				} else {
					option = subject[i];
				}
				
				// The loop has no break, so the last matching index wins when several items are
				// contained in the translated name.
				for(int j=0; j<sortItems.size(); j++){
					if(sortFilterBean.translateSortItemName(context, option).contains(sortItems.get(j))){
						savedPosition = j;
					}
				}
				
				if(i==0){
					spinner1.setSelection(savedPosition);
					
					// A colon means getQuery wrote ":desc", which maps to order position 2; a
					// plain field maps to position 1.
					if(subject[i].contains(":")){
						spinnerOrder1.setSelection(2);
					} else {
						spinnerOrder1.setSelection(1);
					}
				}
				
				if(i==1){
					spinner2.setSelection(savedPosition);
					
					if(subject[i].contains(":")){
						spinnerOrder2.setSelection(2);
					} else {
						spinnerOrder2.setSelection(1);
					}
				}
				
				if(i==2){
					spinner3.setSelection(savedPosition);
					
					if(subject[i].contains(":")){
						spinnerOrder3.setSelection(2);
					} else {
						spinnerOrder3.setSelection(1);
					}
				}
			}
	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when all three field spinners have an empty selection. Each non-empty level
	 * adds its query string plus "," for ascending or ":desc," otherwise. Any order selection
	 * other than the ascending label, including an empty one, counts as descending.
	 */
	public JSONObject getQuery(){
		String returnValue = "";

		if(!TextUtils.isEmpty((String) spinner1.getSelectedItem())){
			String subject = sortFilterBean.getQueryString(context, (String) spinner1.getSelectedItem());
        	boolean isAscending = false;
        	if(!TextUtils.isEmpty((String) spinnerOrder1.getSelectedItem()) 
        			&& context.getResources().getString(R.string.label_ascending).equals((String) spinnerOrder1.getSelectedItem())){
        		isAscending = true;
        	}
        	
        	if(isAscending){
        		subject += ",";
        	} else {
        		subject += ":desc,";
        	}

        	// Only the first non-empty level adds the "&sort=" prefix, so a level-1 blank still
        	// yields a valid prefix for level 2 or 3.
        	if(TextUtils.isEmpty(returnValue)){
        		returnValue = "&sort=";
        	}

        	returnValue += subject;
		}

		if(!TextUtils.isEmpty((String) spinner2.getSelectedItem())){
			String subject = sortFilterBean.getQueryString(context, (String) spinner2.getSelectedItem());
        	boolean isAscending = false;
        	if(!TextUtils.isEmpty((String) spinnerOrder2.getSelectedItem())
        			&& context.getResources().getString(R.string.label_ascending).equals((String) spinnerOrder2.getSelectedItem())){
        		isAscending = true;
        	}
        	
        	if(isAscending){
        		subject += ",";
        	} else {
        		subject += ":desc,";
        	}

        	if(TextUtils.isEmpty(returnValue)){
        		returnValue = "&sort=";
        	}

        	returnValue += subject;
		}

		if(!TextUtils.isEmpty((String) spinner3.getSelectedItem())){
			String subject = sortFilterBean.getQueryString(context, (String) spinner3.getSelectedItem());
        	boolean isAscending = false;
        	if(!TextUtils.isEmpty((String) spinnerOrder3.getSelectedItem())
        			&& context.getResources().getString(R.string.label_ascending).equals((String) spinnerOrder3.getSelectedItem())){
        		isAscending = true;
        	}
        	
        	if(isAscending){
        		subject += ",";
        	} else {
        		subject += ":desc,";
        	}

        	if(TextUtils.isEmpty(returnValue)){
        		returnValue = "&sort=";
        	}

        	returnValue += subject;
		}
		
		JSONObject query = null;
		
		if(!TextUtils.isEmpty(returnValue)){
			
			// Strips the trailing comma left by the last level: "&sort=a,b:desc," becomes
			// "&sort=a,b:desc".
			int lastComma = returnValue.lastIndexOf(",");
			returnValue = returnValue.substring(0, lastComma);
			query = new JSONObject();
			try {
				query.put("key", "sort");
				query.put("sort", returnValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return query;
	}

}
