/*
 * Issue category bean built either from an id and name or from JSON. toJSONObject writes back the
 * id, name, project id and assignee. JSON parsing resolves the project and assignee through the
 * site's findProject and findUser, so setJSONObject must run first to set the site.
 */
package com.teltavel.redmine.core.beans;

import android.text.TextUtils;

import org.json.JSONObject;

public class IssueCategory extends BaseObject {

	Project project;
	User assignedTo;

	public IssueCategory(int id, String name) {
		super();
		this.setRemoteId(id);
		this.setName(name);
	}

	public IssueCategory(Site site, String json) {
		super.setJSONObject(site, json);

		try {
			JSONObject o = new JSONObject(json);

			if (o.has("project")) {
				JSONObject p = o.getJSONObject("project");
				setProject(getSite().findProject(p.getInt("id")));
			}

			// A looked-up user with a mail becomes the assignee. Otherwise the assignee is built
			// from a "user" key only if one exists, and the looked-up user is added to the site.
			// With no mail and no "user" key, assignedTo stays null.
			if (o.has("assigned_to")) {
				JSONObject aT = o.getJSONObject("assigned_to");
				User user = getSite().findUser(aT.getInt("id"),
						aT.getString("name"));
				if (TextUtils.isEmpty(user.getMail())) {
					if (o.has("user")) {
						setAssignedTo(new User(o.getJSONObject("user").getInt(
								"id"), o.getJSONObject("user").getString(
								"name")));
						getSite().addUser(user);
					}
				} else {
					setAssignedTo(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			// A remote id of -1 leaves "id" out, and an empty name leaves "name" out.
			if (super.getRemoteId() != -1) {
				o.put("id", super.getRemoteId());
			}

			if (!TextUtils.isEmpty(super.getName())) {
				o.put("name", super.getName());
			}

			// Only the project's id is nested, not its other fields.
			if (getProject() != null) {
				JSONObject p = new JSONObject();
				p.put("id", getProject().getRemoteId());
				o.put("project", p);
			}

			if (getAssignedTo() != null) {
				JSONObject aT = new JSONObject();
				aT.put("id", getAssignedTo().getRemoteId()).put("name",
						getAssignedTo().getName());
				o.put("assigned_to", aT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	public User getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(User assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
