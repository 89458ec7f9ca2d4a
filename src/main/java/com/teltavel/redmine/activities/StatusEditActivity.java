/*
 * Lets the user pick a badge color for one issue status from a fixed set of radio buttons, and
 * saves the choice in default SharedPreferences. onCreate looks up the status by the "statusId"
 * extra and maps each radio id to a color. It then checks the button whose color matches the one
 * ColorUtil reports as saved. A tap checks only that button and passes it to setColor, which
 * rewrites the stored JSON array so it holds one {status_id, color} entry per status.
 */
package com.teltavel.redmine.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.IssueStatus;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class StatusEditActivity extends BaseActivity{
	
	/**
	 * Field names used inside each object of the stored JSON array.
	 */
	public static final String STATUS_ID = "status_id";
	public static final String COLOR = "color";

	/**
	 * Preference key for the JSON array of per-status colors; StatusListActivity reads it through
	 * ColorUtil and removes it on reset.
	 */
	public static final String BADGE_COLOR = "badge_color";


	private IssueStatus status;
	
	View.OnClickListener onBadgeClickListener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Checks the tapped button and unchecks every other one, so a single color stays
			// selected.
			for(Integer key : badgeHashMap.keySet()){
				((RadioButton)findViewById(key)).setChecked(key == v.getId() );
				CustomTextView textIssueStatus = (CustomTextView)LayoutInflater.from(StatusEditActivity.this).inflate(R.layout.view_issue_list_item, null).findViewById(R.id.text_issue_status);
				textIssueStatus.setBackgroundColor(badgeHashMap.get(key));
			}
			// Saves the color mapped to the tapped button's id.
			setColor(BADGE_COLOR, v);
		}
	};
	private HashMap<Integer, Integer> badgeHashMap;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		putContentView(R.layout.activity_status_edit);
		
		// Without a site no status can be looked up, so the screen closes.
		if(getSite() == null){
			Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The id comes from the "statusId" extra and falls back to 0 when the extra is absent.
		status = getSite().findStatus(getIntent().getIntExtra("statusId", 0));
		this.putTitle(status.getName());
		
		
		// Radio id to color value; these exact ints are what gets saved and compared on load.
		badgeHashMap = new HashMap<Integer, Integer>();
		badgeHashMap.put(R.id.radio_badge_color_1, Color.parseColor("#D8D8D8"));
		badgeHashMap.put(R.id.radio_badge_color_2, Color.parseColor("#DF3A01"));
		badgeHashMap.put(R.id.radio_badge_color_3, Color.parseColor("#B45F04"));
		badgeHashMap.put(R.id.radio_badge_color_4, Color.parseColor("#B18904"));
		badgeHashMap.put(R.id.radio_badge_color_5, Color.parseColor("#AEB404"));
		badgeHashMap.put(R.id.radio_badge_color_6, Color.parseColor("#86B404"));
		badgeHashMap.put(R.id.radio_badge_color_7, Color.parseColor("#0489B1"));
		badgeHashMap.put(R.id.radio_badge_color_8, Color.parseColor("#585858"));
		badgeHashMap.put(R.id.radio_badge_color_9, Color.parseColor("#B404AE"));
		badgeHashMap.put(R.id.radio_badge_color_10, Color.parseColor("#2f2ef2"));
		
		for(Integer key : badgeHashMap.keySet()){
			findViewById(key).setOnClickListener(this.onBadgeClickListener);
			// Only a button whose color equals the saved one is pre-checked; with no saved match,
			// none is checked.
			if(ColorUtil.getColor(this,BADGE_COLOR, status.getRemoteId())==badgeHashMap.get(key)){
				((RadioButton)findViewById(key)).setChecked(true);
				CustomTextView textIssueStatus = (CustomTextView)LayoutInflater.from(this).inflate(R.layout.view_issue_list_item, null).findViewById(R.id.text_issue_status);
				textIssueStatus.setBackgroundColor(badgeHashMap.get(key));
			}
		}
	}
	
		// Replaces this status's entry in the JSON array stored under key
		private void setColor(String key, View v){
			try {
				JSONObject colorObject = new JSONObject();
				colorObject.put(STATUS_ID, status.getRemoteId());
				// The color is added only for the badge key; any other key would store an entry
				// holding just the status id.
				if(BADGE_COLOR.equals(key)){
					colorObject.put(COLOR, badgeHashMap.get(v.getId()));
				}

				// Copies every saved entry except this status's and then appends the new one, so
				// each status id appears at most once. For example, [{3,a},{5,b}] saved for status
				// 5 becomes [{3,a},{5,new}].
				JSONArray currentArray = new JSONArray();
				JSONArray savedArray = new JSONArray(getColor(key));
				for (int i=0; i<savedArray.length(); i++){
					if(savedArray.getJSONObject(i).getInt(STATUS_ID) != status.getRemoteId() ){
						currentArray.put(savedArray.getJSONObject(i));
					}
				}

				currentArray.put(colorObject);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(key, currentArray.toString());
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		private String getColor(String key){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to an empty JSON array so the first save parses cleanly.
			return preferences.getString(key, "[]");
		}
}
