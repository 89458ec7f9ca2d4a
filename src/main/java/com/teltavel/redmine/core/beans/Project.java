package com.teltavel.redmine.core.beans;

import org.json.JSONObject;

public class Project extends BaseObject {
	private int parentId = -1;
	private String indent = "";
	private String description;

	/**
	 * A project known only by id, until the project list is loaded.
	 */
	public Project(int remoteId) {
		super.setRemoteId(remoteId);
	}

	public Project(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject o = new JSONObject(json);
			if (o.has("parent")) {
				parentId = o.getJSONObject("parent").getInt("id");
			}
			if (!o.isNull("description")) {
				description = o.getString("description");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getParentId() {
		return parentId;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The list title: the indent given to child projects, then the name.
	 */
	@Override
	public String toString() {
		return indent + getName();
	}
}
