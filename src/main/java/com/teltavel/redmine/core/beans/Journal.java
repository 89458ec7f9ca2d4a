/*
 * Holds one entry of an issue's history: its author, notes, creation time and a list of
 * changed-field details. setJSONObject parses the entry's JSON and resolves the author through the
 * site's user store. It reads created_on as UTC and builds one JournalDetail per element of
 * details, handing each the project id from the constructor. getDescription then joins the detail
 * lines and appends the notes.
 */
package com.teltavel.redmine.core.beans;

import android.content.Context;
import android.text.TextUtils;

import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Journal extends BaseObject {
	private User user;
	private String notes;
	private Date createdOn;
	public ArrayList<JournalDetail> details;
	/**
	 * Replaced by the constructor's argument; each detail uses it to resolve version and category
	 * ids within one project.
	 */
	private int projectId = -1;
	private Context context;

	public Journal(Context context, int projectId) {
		super();
		this.context = context;
		details = new ArrayList<JournalDetail>();
		this.projectId = projectId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getNotes() {
		return notes == null ? "" : notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getDescription() {
		String str = "";
		for (JournalDetail detail : details) {
			str += detail.getDescription();
		}
		// With details "A\n" and "B\n" and notes "x", the result is "A\nB\n\n\nx"; null notes add
		// nothing after the blank line.
		str += "\n\n" + getNotes();
		return str;
	}

	@Override
	public void setJSONObject(Site site, String json) {
		super.setJSONObject(site, json);

		try {
			JSONObject obj = new JSONObject(json);

			if (obj.has("user")) {
				User user = getSite().findUser(obj.getJSONObject("user").getInt("id"),
						obj.getJSONObject("user").getString("name"));

				// A stored user without a mail address is replaced by a new User holding only the
				// JSON id and name, which is also added to the site.
				if (TextUtils.isEmpty(user.getMail())) {
					setUser(new User(obj.getJSONObject("user").getInt("id"), obj.getJSONObject("user").getString("name")));
					getSite().addUser(getUser());
				} else {
					setUser(user);
				}
			}
			if (obj.has("notes")) {
				setNotes(obj.getString("notes"));
			}

			SimpleDateFormat format = DateUtil.getSimpleForamt();
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (obj.has("created_on")) {
				setCreatedOn(format.parse(obj.getString("created_on")));
			}
			if(obj.has("details")){
				JSONArray json_details = obj.getJSONArray("details");
				for (int i = 0; i < json_details.length(); i++) {
					JournalDetail journalDetail = new JournalDetail(context);
					journalDetail.setJSONObject(getSite(), json_details.getJSONObject(i), projectId);
					details.add(journalDetail);
				}
			}
		} catch (Exception e) {
			// A failure stops parsing at that point; fields and details set before it stay.
			e.printStackTrace();
		}
	}
}
