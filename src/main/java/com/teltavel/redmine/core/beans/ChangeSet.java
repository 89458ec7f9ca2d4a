/*
 * Repository changeset bean parsed from one JSON object: revision, committer name, comments and a
 * date. BaseObject.setJSONObject fills the shared fields first. Each optional key is read only if
 * present, and an exception is printed and leaves the remaining fields unset.
 */
package com.teltavel.redmine.core.beans;

import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChangeSet extends BaseObject {
	private String revision;
	private String username;
	private String comments;
	private Date updated;

	public ChangeSet(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject o = new JSONObject(json);

			if (o.has("revision")) {
				setRevision(o.getString("revision"));
			}

			// The committer name comes from the nested "user" object's "name".
			if (o.has("user")) {
				JSONObject user = o.getJSONObject("user");
				setUserName(user.getString("name"));
			}

			if (o.has("comments")) {
				setComments(o.getString("comments"));
			}

			// Timestamps are parsed as UTC with DateUtil's format. committed_on wins over
			// updated_at, and with neither present the current time is used. A parse failure
			// leaves updated null.
			SimpleDateFormat myFormat = DateUtil.getSimpleForamt();
			myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (o.has("committed_on")) {
				setUpdated(myFormat.parse(o.getString("committed_on")));
			} else if (o.has("updated_at")) {
				setUpdated(myFormat.parse(o.getString("updated_at")));
			} else {
				setUpdated(new Date());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
