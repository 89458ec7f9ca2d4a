package com.teltavel.redmine.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one image on a background thread and then runs the callback on the UI thread. The
 * bitmap stays null when the URL fails or the body is not an image.
 */
public class Downloader {
	private Bitmap bitmap;

	public void downloadImageUrl(String url, String headerName, String headerValue, Runnable onDone) {
		downloadImageUrl(url, headerName, headerValue, onDone, 0, 0);
	}

	/** A maxWidth and maxHeight above 0 down-sample the image to about that size. */
	public void downloadImageUrl(final String url, final String headerName, final String headerValue,
			final Runnable onDone, final int maxWidth, final int maxHeight) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = fetch(url, headerName, headerValue);
					BitmapFactory.Options options = new BitmapFactory.Options();
					if (maxWidth > 0 && maxHeight > 0) {
						options.inJustDecodeBounds = true;
						options.inSampleSize = 1;
						BitmapFactory.decodeByteArray(data, 0, data.length, options);
						while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
								|| options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
							options.inSampleSize *= 2;
						}
						options.inJustDecodeBounds = false;
					}
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
				new Handler(Looper.getMainLooper()).post(onDone);
			}
		}).start();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	private static byte[] fetch(String url, String headerName, String headerValue) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (headerName != null && headerValue != null) {
			connection.setRequestProperty(headerName, headerValue);
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
