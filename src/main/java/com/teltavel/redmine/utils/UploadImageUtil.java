/*
 * Uploads an image shared from another app to a site, then reports the upload token, file name and
 * content type to a listener. For a content URI it looks up the file path and MIME type in the
 * media store and hands them to an upload task. If that lookup throws, it treats the URI's last
 * path segment as a URL, downloads it into the public Pictures directory on a background thread,
 * and starts the same upload task from there. The upload task calls site.uploadFile off the main
 * thread and builds the result JSON in onPostExecute.
 */
package com.teltavel.redmine.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.OnUploadImageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class dedicated to handling image upload to a Redmine target. The
 * class has only a single public method for uploading an external picture to a
 * target Redmine site.
 */
public class UploadImageUtil {
	/**
	 * This method will upload a picture from other app to Redmine. When the
	 * upload is done the result will be posted back to the given listener.
	 * 
	 * @param context
	 *            a valid Android context.
	 * @param intent
	 *            a valid intent containing the URI to the picture to upload.
	 * @param site
	 *            a valid Redmine site.
	 * @param listener
	 *            a valid OnUploadImageListener to receiving the result
	 */
	public static void uploadImage(Context context, Intent intent, Site site, OnUploadImageListener listener) {
		try {
			// Only content URIs are handled here. Other schemes do nothing unless an exception
			// sends them to the web download in the catch.
			if (intent.getData().getScheme().toString().compareTo("content") == 0) {
				// The last path segment must be a numeric id; for example, ".../media/42" selects
				// row 42 of the external images table. A non-numeric segment throws
				// NumberFormatException and ends in the catch.
				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(intent.getData().getLastPathSegment()));
				String[] fileColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
				Cursor cursor = context.getContentResolver().query(uri, fileColumn, null, null, null);
				if (cursor.moveToFirst()) {
					int columeData = cursor.getColumnIndex(fileColumn[0]);
					int columeContentType = cursor.getColumnIndex(fileColumn[1]);
					// The file name is the last part of the stored path, so "/sdcard/DCIM/a.jpg"
					// gives "a.jpg".
					String[] filePathUrlSplit = cursor.getString(columeData).split("/");
					String fileName = filePathUrlSplit[filePathUrlSplit.length - 1];

					String filePath = cursor.getString(columeData);
					String contentType = cursor.getString(columeContentType);
					// The upload starts only when a path was found. Closing the cursor after
					// starting the task is fine because the task receives plain strings.
					if (!TextUtils.isEmpty(filePath.toString())) {
						new FileUploadAsyncTask(site, listener).execute(filePath, fileName, contentType);
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure above, such as a bad id or a failed query, falls back to downloading the
			// last path segment as a URL.
			new ShareWebImageAsync(site, listener).execute(intent.getData().getLastPathSegment());
		}
	}

	/**
	 * fileName and contentType are set in doInBackground and read in onPostExecute, which
	 * AsyncTask runs afterwards on the main thread.
	 */
	private static class FileUploadAsyncTask extends AsyncTask<String, String, NetworkResult> {
		private String fileName;
		private String contentType;
		private Site site;

		private OnUploadImageListener onUploadImageListener;

		public FileUploadAsyncTask(Site site, OnUploadImageListener listener) {
			this.site = site;

			onUploadImageListener = listener;
		}

		@Override
		protected NetworkResult doInBackground(String... params) {
			String filePath = params[0];
			fileName = params[1];
			contentType = params[2];
			return site.uploadFile(filePath);
		}

		@Override
		protected void onPostExecute(NetworkResult networkResult) {
			try {
				JSONObject uploadFile = new JSONObject();
				// The response must be JSON with an "upload" entry that itself parses as JSON
				// holding "token". A JSON failure is printed, and the listener is not called.
				uploadFile.put("token", new JSONObject(new JSONObject(networkResult.response).getString("upload")).getString("token"));
				uploadFile.put("filename", fileName);
				uploadFile.put("content_type", contentType);

				// A null listener simply skips the callback.
				if (onUploadImageListener != null) {
					onUploadImageListener.onCompleteUpload(uploadFile);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static class ShareWebImageAsync extends AsyncTask<String, String, String> {
		private Site site;
		private String shareFileName = "";

		private OnUploadImageListener onUploadImageListener;

		public ShareWebImageAsync(Site site, OnUploadImageListener listener) {
			this.site = site;
			onUploadImageListener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			int count;

			try {
				URL imageurl = new URL(params[0]);
				// The local file is named from the current time in milliseconds plus ".jpg".
				shareFileName = Calendar.getInstance().getTimeInMillis() + ".jpg";
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), shareFileName);
				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = imageurl.openConnection().getInputStream();
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks until read returns no more bytes.
				while ((count = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, count);
				}
				fileOutput.close();

				// Starts the upload from this background thread, with a second timestamped name
				// prefixed "none_" and a fixed JPEG content type whatever the downloaded data is.
				new FileUploadAsyncTask(site, onUploadImageListener).execute(file.getPath(), "none_" + Calendar.getInstance().getTimeInMillis() + ".jpg", "image/jpeg");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
