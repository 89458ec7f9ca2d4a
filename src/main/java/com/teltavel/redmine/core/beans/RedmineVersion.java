package com.teltavel.redmine.core.beans;

import org.json.JSONObject;

public class RedmineVersion extends BaseObject {
	private String status;
	private String dueDate;
	private String description;

	public RedmineVersion(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject o = new JSONObject(json);
			if (o.has("status")) {
				status = o.getString("status");
			}
			// due_date is JSON null when no date is set, and stays null here.
			if (!o.isNull("due_date")) {
				dueDate = o.getString("due_date");
			}
			if (!o.isNull("description")) {
				description = o.getString("description");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "open", "locked" or "closed". */
	public String getStatus() {
		return status;
	}

	/** The raw yyyy-MM-dd date, or null. */
	public String getDueDate() {
		return dueDate;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The disk cache form, read back by the constructor. Only fields that are set are written.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			if (getRemoteId() != -1) {
				o.put("id", getRemoteId());
			}
			o.put("name", getName());
			o.put("status", status);
			o.put("due_date", dueDate);
			o.put("description", description);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}
}
