/*
 * Holds one user's profile fields and avatar image. The three-argument constructor fills the
 * fields from a JSON string and derives a gravatar URL from an MD5 of the mail address.
 * getGravatar first reads the avatar from a PNG in the site image cache folder, named after the
 * remote id. On a miss it downloads the image by mail address and writes it to that file, so later
 * calls read the file instead.
 */
package com.teltavel.redmine.core.beans;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltavel.redmine.helpers.ImageDownloader;
import com.teltavel.redmine.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONObject;

public class User extends BaseObject {
	private String login;
	private String firstname;
	private String lastname;
	private String mail;
	private String apiKey;
	private String gravatarUrl;
	private Date createdOn;
	private Date lastLoginOn;
	
	public User(int remoteId, String name) {
		super.setRemoteId(remoteId);
		super.setName(name);
	}
	/**
	 * Keys absent from the JSON leave their fields null. Any exception, such as malformed JSON, is
	 * printed and swallowed. The object then keeps only its id, its name and whatever was set
	 * before the failure.
	 */
	public User(int remoteId, String name, String jsonData) {
		super.setRemoteId(remoteId);
		super.setName(name);
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.has("login")) {
				setLogin(jsonObject.getString("login"));
			}
			if (jsonObject.has("firstname")) {
				setFirstname(jsonObject.getString("firstname"));
			}
			if (jsonObject.has("lastname")) {
				setLastname(jsonObject.getString("lastname"));
			}
			if (jsonObject.has("mail")) {
				setMail(jsonObject.getString("mail"));
			}
			if (jsonObject.has("api_key")) {
				setApiKey(jsonObject.getString("api_key"));
			}
			// Built whether or not a mail key was present; the s=100 query asks gravatar for a
			// 100-pixel image.
			setGravatarUrl("http://gravatar.com/avatar/" + StringUtils.md5Hex(getMail()) + "?s=100");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getGravatarUrl() {
		return gravatarUrl;
	}
	public void setGravatarUrl(String gravatarUrl) {
		this.gravatarUrl = gravatarUrl;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}	
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public Date getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	public Date getLastLoginOn() {
		return lastLoginOn;
	}
	public void setLastLoginOn(Date lastLoginOn) {
		this.lastLoginOn = lastLoginOn;
	}
	
	/**
	 * Writes the bitmap to the cache file as PNG, where the quality value 100 is ignored because
	 * PNG is lossless. A null bitmap or a write error is printed and swallowed.
	 */
	public void setProfileImage(Bitmap profileImage) {
		try {
			profileImage.compress(Bitmap.CompressFormat.PNG, 100,new FileOutputStream(getSaveFile()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private File getSaveFile() {
		return new File(Site.getImageCacheFolder(), getSaveFileName());
	}
	/**
	 * For example, remote id 42 gives 42.png.
	 */
	private String getSaveFileName() {
		StringBuilder builder = new StringBuilder();
		builder.append(getRemoteId());
		builder.append(".png");
		return builder.toString();
	}
	
	private Bitmap getCachedProfileImage() {
		return BitmapFactory.decodeFile(getSaveFile().getPath());
	}
	private boolean cachedProfileImageExists() {
		return getSaveFile().exists();
	}
	
	/**
	 * The downloaded image is returned even if saving it failed, so the caller still gets it on
	 * that call.
	 */
	public Bitmap getGravatar() {
		Bitmap image = null;
		if(cachedProfileImageExists()) {
			image = getCachedProfileImage();
		} else {
			image = ImageDownloader.downloadProfileImage(getMail());
			setProfileImage(image);
		}
		return image;
	}
}
