/*
 * Looks up display colors for status and tracker ids in JSON arrays kept in the app's default
 * shared preferences, and falls back to fixed ten-color palettes when no stored entry matches.
 * getColor and getTrackerColor follow one pattern. They differ only in the id field they match and
 * in which preference key earns a palette fallback instead of plain white.
 */
package com.teltavel.redmine.utils;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONArray;

public class ColorUtil {
	public static int getColor(final Context context,final String key, final int id) {
	    // The stored value is expected to be an array of objects carrying the id field and an int
	    // "color"; an unset key parses as an empty array, so the loop never runs.
	    String orderString = PreferenceManager.getDefaultSharedPreferences(context).getString(key,
	            "[]");
	    try {
	        JSONArray jArray = new JSONArray(orderString);
	        for (int i = 0; i < jArray.length(); i++) {
	            // The first matching object wins; an element lacking status_id or color throws,
	            // which abandons the search and drops to the fallback below.
	            if (jArray.getJSONObject(i).getInt("status_id") == id) {
	                return jArray.getJSONObject(i).getInt("color");
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    // Only the badge key gets a palette color; any other key with no match yields white.
	    if ("badge_color".equals(key)) {
	        return defaultBadgeColor(id);
	    }
	    return Color.parseColor("#FFFFFF");
	}
	
	public static int getTrackerColor(final Context context, final String key, final int id) {
        String orderString = PreferenceManager.getDefaultSharedPreferences(context).getString(key,
                "[]");
        try {
            JSONArray jArray = new JSONArray(orderString);
            for (int i = 0; i < jArray.length(); i++) {
                if (jArray.getJSONObject(i).getInt("tracker_id") == id) {
                    return jArray.getJSONObject(i).getInt("color");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the cell key falls back to the cell palette; other keys yield white.
        if ("cell_color".equals(key)) {
            return defaultCellColor(id);
        }
        return Color.parseColor("#FFFFFF");
    }
	
	public static int defaultBadgeColor(final int index) {
	    HashMap<Integer, Integer> idColorMap = new HashMap<Integer, Integer>();
	    idColorMap.put(0, Color.parseColor("#D8D8D8"));
	    idColorMap.put(1, Color.parseColor("#DF3A01"));
	    idColorMap.put(2, Color.parseColor("#B45F04"));
	    idColorMap.put(3, Color.parseColor("#B18904"));
	    idColorMap.put(4, Color.parseColor("#AEB404"));
	    idColorMap.put(5, Color.parseColor("#86B404"));
	    idColorMap.put(6, Color.parseColor("#0489B1"));
	    idColorMap.put(7, Color.parseColor("#585858"));
	    idColorMap.put(8, Color.parseColor("#B404AE"));
	    idColorMap.put(9, Color.parseColor("#2f2ef2"));
	    // Ids wrap every ten, so id 13 gets entry 3, the same as id 3.
	    return idColorMap.get(index % 10);
	}
	
	public static int defaultCellColor(final int index) {
	    HashMap<Integer, Integer> idColorMap = new HashMap<Integer, Integer>();
	    idColorMap.put(0, Color.parseColor("#FFFFFF"));
	    idColorMap.put(1, Color.parseColor("#F7F8E0"));
	    idColorMap.put(2, Color.parseColor("#F5ECCE"));
	    idColorMap.put(3, Color.parseColor("#F1F8E0"));
	    idColorMap.put(4, Color.parseColor("#E0F8E0"));
	    idColorMap.put(5, Color.parseColor("#ECF6CE"));
	    idColorMap.put(6, Color.parseColor("#E0ECF8"));
	    idColorMap.put(7, Color.parseColor("#F2F2F2"));
	    idColorMap.put(8, Color.parseColor("#F2E0F7"));
	    idColorMap.put(9, Color.parseColor("#CED8F6"));
	    // Unlike the badge palette, ids outside 0 to 9 are not wrapped: id 12 finds no entry and
	    // returns white, so the modulo below leaves any index that reaches it unchanged.
	    if (null == idColorMap.get(index)) {
	        return Color.parseColor("#FFFFFF");
	    }
	    return idColorMap.get(index % 10);
	}
}
