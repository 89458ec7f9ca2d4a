/*
 * Builds one news item from JSON in the constructor. BaseObject takes the site, id and name, then
 * the project name, author, title, summary, description and creation time are read when present.
 */
package com.teltavel.redmine.core.beans;

import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class News extends BaseObject {
	private String projectName;
	private User author;
	private String title;
	private String summary;
	private String description;
	private Date createdOn;

	public News(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject o = new JSONObject(json);
			if (o.has("project")) {
				// Only the project's name is kept, not its id or a Project object.
				projectName = o.getJSONObject("project").getString("name");
			}
			if (o.has("author")) {
				JSONObject a = o.getJSONObject("author");
				author = new User(a.getInt("id"), a.getString("name"));
			}
			if (o.has("title")) {
				title = o.getString("title");
			}
			// isNull covers both a missing key and JSON null, so a null summary stays a Java null
			// rather than the text "null".
			if (!o.isNull("summary")) {
				summary = o.getString("summary");
			}
			if (!o.isNull("description")) {
				description = o.getString("description");
			}
			SimpleDateFormat format = DateUtil.getSimpleForamt();
			// created_on ends in Z, so it is parsed in UTC regardless of the device zone.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (o.has("created_on")) {
				createdOn = format.parse(o.getString("created_on"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getProjectName() {
		return projectName;
	}

	public User getAuthor() {
		return author;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public Date getCreatedOn() {
		return createdOn;
	}
}
