/*
 * Callback receiving the JSON object returned when an upload completes.
 */
package com.teltavel.redmine.listeners;

import org.json.JSONObject;

public interface OnUploadImageListener {
	public void onCompleteUpload(JSONObject object);
}
