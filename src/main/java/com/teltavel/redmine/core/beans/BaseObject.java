package com.teltavel.redmine.core.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of every Redmine object: remote id (-1 while unset), name and the site it came from.
 */
public class BaseObject {
	private int remoteId = -1;
	private String name;
	private Site site;

	public BaseObject() {
	}

	public int getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Site getSite() {
		return site;
	}

	/**
	 * Stores the site and reads "id" and "name" when present. Subclasses parse their own keys
	 * after calling this.
	 */
	public void setJSONObject(Site site, String json) {
		this.site = site;
		try {
			JSONObject o = new JSONObject(json);
			if (o.has("id")) {
				setRemoteId(o.getInt("id"));
			}
			if (o.has("name")) {
				setName(o.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
