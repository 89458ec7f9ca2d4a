package com.teltavel.redmine.core.beans;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One custom field value of an issue. A multi-value field comes as a JSON array and is joined
 * with ", "; a null value reads as "".
 */
public class CustomField extends BaseObject {
	private String value = "";

	public CustomField(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject o = new JSONObject(json);
			JSONArray values = o.optJSONArray("value");
			if (values != null) {
				for (int i = 0; i < values.length(); i++) {
					value += (i > 0 ? ", " : "") + values.getString(i);
				}
			} else if (!o.isNull("value")) {
				value = o.getString("value");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return getRemoteId();
	}

	public String getValue() {
		return value;
	}
}
