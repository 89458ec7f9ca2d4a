package com.teltavel.redmine.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltavel.redmine.utils.StringUtils;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader {

	/** Downloads the Gravatar of a mail address on the calling thread; null on failure. */
	public static Bitmap downloadProfileImage(String mail) {
		try {
			InputStream in = new URL("http://gravatar.com/avatar/" + StringUtils.md5Hex(mail) + "?s=100").openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
