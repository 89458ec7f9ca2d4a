/*
 * Holds a saved issue query. One constructor gives Redmine's query JSON to the base class and
 * reads is_public and project_id from it. The other reads a name and a query string from
 * app-defined JSON. When project_id is absent, projectId stays TOTAL_QUERY (0) and hasProjectId
 * stays false.
 */
package com.teltavel.redmine.core.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class Query extends BaseObject {
	/**
	 * Project id value meaning the query covers all projects.
	 */
	public final static int TOTAL_QUERY = 0;
	private String appQuery;
	private boolean isPublic;
	private int projectId = TOTAL_QUERY;
	private boolean hasProjectId;
	
	public Query(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("is_public")) {
				setPublic(obj.getBoolean("is_public"));
			}
			if (obj.has("project_id")) {
				setProjectId(obj.getInt("project_id"));
				sethasProjectId(true);
			}
		} catch (JSONException e) {
			// A JSON error leaves the fields read before it set.
			e.printStackTrace();
		}
	}

	public Query(JSONObject jsonObject) {
		try {
			setName(jsonObject.getString("name"));
			setAppQuery(jsonObject.getString("query"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public boolean hasProjectId() {
		return hasProjectId;
	}

	public void sethasProjectId(boolean hasProjectId) {
		this.hasProjectId = hasProjectId;
	}
	
	
	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setJSONObject(JSONObject obj) {
	}

	@Override
	public String toString() {
		// Returns the name, so lists of queries display it.
		return getName();
	}

	public String getAppQuery() {
		return appQuery;
	}

	public void setAppQuery(String appQuery) {
		this.appQuery = appQuery;
	}
}
