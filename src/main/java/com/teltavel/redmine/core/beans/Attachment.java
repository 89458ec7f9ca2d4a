/*
 * Reads one attachment's JSON. BaseObject takes the site, id and name first, then the constructor
 * picks filename, size, content URL, author and creation time, each only when its key is present.
 */
package com.teltavel.redmine.core.beans;

import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Attachment extends BaseObject {
	private String filename;
	private long filesize;
	private String contentUrl;
	private User author;
	private Date createdOn;

	public Attachment(Site site, String json) {
		super.setJSONObject(site, json);
		// One try covers every key, so the first failure, such as an author without a name, leaves
		// all later fields unset.
		try {
			JSONObject o = new JSONObject(json);
			if (o.has("filename")) {
				filename = o.getString("filename");
			}
			if (o.has("filesize")) {
				filesize = o.getLong("filesize");
			}
			if (o.has("content_url")) {
				contentUrl = o.getString("content_url");
			}
			if (o.has("author")) {
				JSONObject a = o.getJSONObject("author");
				author = new User(a.getInt("id"), a.getString("name"));
			}
			SimpleDateFormat format = DateUtil.getSimpleForamt();
			// created_on ends in Z, so the format is pinned to UTC; without that the device zone
			// would shift the parsed time.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (o.has("created_on")) {
				createdOn = format.parse(o.getString("created_on"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public User getAuthor() {
		return author;
	}

	public Date getCreatedOn() {
		return createdOn;
	}
}
