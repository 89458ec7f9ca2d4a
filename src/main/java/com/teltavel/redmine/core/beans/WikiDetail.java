/*
 * Parses one wiki page's JSON into title, parent title, text, version, author, comments, UTC
 * timestamps and attachments. The author is resolved through the site's user registry. Each parsed
 * attachment is also appended to the site's attachments list. Parsing stops at the first
 * exception, which is printed and swallowed, so fields after the failing step stay unset.
 */
package com.teltavel.redmine.core.beans;

import android.text.TextUtils;

import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WikiDetail extends BaseObject {
	private String title;
	private String text;
	private String parentTitle;
	private int version;
	private User author;
	private String comments;
	private Date createdOn;
	private Date updatedOn;
	private ArrayList<Attachment> attachments;

	/**
	 * The base class gets the site and raw JSON first; the author and attachment steps read the
	 * site back through getSite().
	 */
	public WikiDetail(Site site, String jsonData) {
		super.setJSONObject(site, jsonData);

		try{
			JSONObject jsonObject = new JSONObject(jsonData);
			if(jsonObject.has("title")){
				setTitle(jsonObject.getString("title"));
			}
			// The parent object must have a title; without one getString throws and every later
			// field is left unset.
			if (jsonObject.has("parent")) {
				JSONObject jsonParentObject = jsonObject.getJSONObject("parent");
				setParentTitle(jsonParentObject.getString("title"));
			}
			if(jsonObject.has("text")){
				setTextString(jsonObject.getString("text"));
			}
			if (jsonObject.has("version")) {
				setVersion(jsonObject.getInt("version"));
			}
			if (jsonObject.has("author")) {
				User user = getSite().findUser(jsonObject.getJSONObject("author").getInt("id"), jsonObject.getJSONObject("author").getString("name"));
				// A registered user with no mail (null or empty) is replaced by a fresh User
				// holding only id and name, which is then registered with the site. A user that
				// has a mail is reused as is.
				if(TextUtils.isEmpty(user.getMail())) {
					setAuthor(new User(jsonObject.getJSONObject("author").getInt("id"), jsonObject.getJSONObject("author").getString("name")));
					getSite().addUser(getAuthor());
				}else{
					setAuthor(user);
				}
			}
			if (jsonObject.has("comments")) {
				setComments(jsonObject.getString("comments"));
			}
			SimpleDateFormat format = DateUtil.getSimpleForamt();
			// created_on and updated_on are read as UTC times.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (jsonObject.has("created_on")) {
				setCreatedOn(format.parse(jsonObject.getString("created_on")));
			}
			if (jsonObject.has("updated_on")) {
				setUpdatedOn(format.parse(jsonObject.getString("updated_on")));
			}
			// Each array element is turned back into JSON text for the Attachment constructor.
			if (jsonObject.has("attachments")) {
				JSONArray attachmentJsonArray = jsonObject.getJSONArray("attachments");
				attachments = new ArrayList<Attachment>();
				for (int i = 0; i < attachmentJsonArray.length(); i++) {
					JSONObject attachmentJson = attachmentJsonArray.getJSONObject(i);
					Attachment attachment = new Attachment(getSite(),attachmentJson.toString());
					attachments.add(attachment);
				}
			}
			// The list is null when the page has no attachments key, so nothing is appended then.
			if(attachments != null) {
				site.attachments.addAll(attachments);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTextString() {
		return text;
	}
	public void setTextString(String text) {
		this.text = text;
	}
	public String getParentTitle() {
		return parentTitle;
	}
	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public User getAuthor() {
		return author;
	}
	public void setAuthor(User author) {
		this.author = author;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public Date getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	public Date getUpdatedOn() {
		return updatedOn;
	}
	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}
}
