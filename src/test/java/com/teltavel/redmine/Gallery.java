package com.teltavel.redmine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/** The phone's gallery as MediaStore lists it: one PNG image file, which the app reads and uploads. */
public class Gallery extends ContentProvider {
	private static String path;

	/** Puts a PNG named fileName into dir and serves it as the gallery's only image. */
	public static void holding(File dir, String fileName) throws Exception {
		File file = new File(dir, fileName);
		FileOutputStream out = new FileOutputStream(file);
		out.write(png());
		out.close();
		path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/** A real 40x30 PNG image. */
	public static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(new Object[] {path, "image/png"});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
