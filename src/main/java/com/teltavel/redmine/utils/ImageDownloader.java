package com.teltavel.redmine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads avatars into list rows. Bitmaps are kept in memory by URL, and a row that was reused for
 * another URL before its download ended keeps its own image.
 */
public class ImageDownloader {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

	public static void displayImage(Context context, final String url, final ImageView imageView) {
		imageView.setTag(url);
		if (url == null) {
			return;
		}
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		final Downloader downloader = new Downloader();
		downloader.downloadImageUrl(url, null, null, new Runnable() {
			@Override
			public void run() {
				if (downloader.getBitmap() != null) {
					cache.put(url, downloader.getBitmap());
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(downloader.getBitmap());
					}
				}
			}
		});
	}
}
