/*
 * Lets the user pick one of ten fixed row background colors for one tracker of the current site
 * and saves the choice at once. Choices for all trackers live together in default
 * SharedPreferences under CELL_COLOR, as a JSON array of objects holding TRACKER_ID and COLOR. On
 * open, the radio whose color matches the value ColorUtil returns for this tracker is checked. A
 * click checks only that radio and rewrites the array through setColor.
 */
package com.teltavel.redmine.activities;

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
import com.teltavel.redmine.core.beans.Tracker;
import com.teltavel.redmine.utils.ColorUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerEditActivity extends BaseActivity{

	/**
	 * JSON field names of each entry in the stored array; TrackerListActivity reads and clears the
	 * array through CELL_COLOR.
	 */
	public static final String TRACKER_ID = "tracker_id";
	public static final String COLOR = "color";

	public static final String CELL_COLOR = "cell_color";
	
  /**
   * Maps each color radio's view id to its ARGB color; the ids decide both which radio gets
   * checked and which color is saved.
   */
  private HashMap<Integer, Integer> cellHashMap;

  private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		putContentView(R.layout.activity_trackers_edit);

		if (getSite() == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
      finish();
    } else {
      // trackerId is the tracker's remote id, as TrackerListActivity puts it; 0 when the extra is
      // missing.
      tracker = getSite().findTracker(getIntent().getIntExtra("trackerId", 0));

      putTitle(tracker.getName());
      
      cellHashMap = new HashMap<>();
      cellHashMap.put(R.id.radio_cell_color_1, Color.parseColor("#FFFFFF"));
      cellHashMap.put(R.id.radio_cell_color_2, Color.parseColor("#F7F8E0"));
      cellHashMap.put(R.id.radio_cell_color_3, Color.parseColor("#F5ECCE"));
      cellHashMap.put(R.id.radio_cell_color_4, Color.parseColor("#F1F8E0"));
      cellHashMap.put(R.id.radio_cell_color_5, Color.parseColor("#E0F8E0"));
      cellHashMap.put(R.id.radio_cell_color_6, Color.parseColor("#ECF6CE"));
      cellHashMap.put(R.id.radio_cell_color_7, Color.parseColor("#E0ECF8"));
      cellHashMap.put(R.id.radio_cell_color_8, Color.parseColor("#F2F2F2"));
      cellHashMap.put(R.id.radio_cell_color_9, Color.parseColor("#F2E0F7"));
      cellHashMap.put(R.id.radio_cell_color_10, Color.parseColor("#CED8F6"));
      for(Integer key : cellHashMap.keySet()){
        findViewById(key).setOnClickListener(onCellClickListener);
        // Preselects the radio whose color equals the tracker's stored color; if no color matches,
        // no radio is checked.
        if(ColorUtil.getTrackerColor(this, CELL_COLOR, tracker.getRemoteId()) == cellHashMap.get(key)){
          RadioButton radio = (RadioButton)findViewById(key);
          radio.setChecked(true);
          View view = LayoutInflater.from(this).inflate(R.layout.view_issue_list_item, null);
          view.setBackgroundColor(cellHashMap.get(key));
        }
      }
    }
	}
	
	View.OnClickListener onCellClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			for(Integer key : cellHashMap.keySet()){
				 RadioButton radio = (RadioButton)findViewById(key);
	      // Checks the clicked radio and unchecks all the others, so exactly one of the ten stays
	      // selected.
	      radio.setChecked(key == v.getId());
        View view = LayoutInflater.from(TrackerEditActivity.this).inflate(R.layout.view_issue_list_item, null);
        view.setBackgroundColor(cellHashMap.get(key));
      }
			setColor(CELL_COLOR, v);
		}
	};

	private void setColor(String key, View v){
    try {
      JSONObject target = new JSONObject();
      target.put(TRACKER_ID, tracker.getRemoteId());
      if(CELL_COLOR.equals(key)){
        // For any other key no COLOR is written; this screen only ever passes CELL_COLOR.
        target.put(COLOR, cellHashMap.get(v.getId()));
      }
      
      JSONArray modified = new JSONArray();
      JSONArray colorsArray = new JSONArray(getColor(key));
      for(int i=0 ; i<colorsArray.length(); i++){
        // Drops this tracker's old entries and appends the new one, so this tracker ends up with
        // exactly one entry. Example: [{1,A},{2,B}] with tracker 1 picking C becomes
        // [{2,B},{1,C}].
        if(colorsArray.getJSONObject(i).getInt(TRACKER_ID)!=tracker.getRemoteId()){
          modified.put(colorsArray.getJSONObject(i));
        }
      }
      modified.put(target);
      
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = sp.edit();
      editor.putString(key, modified.toString());
      // commit writes synchronously, so the list screen sees the new color when it resumes.
      editor.commit();
      
    } catch (JSONException e) {
      e.printStackTrace();
    }
	}

	private String getColor(String key){
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // An unsaved key yields an empty array, so the first save starts from nothing.
	    return sharedPreferences.getString(key, "[]");
	}
}
