package com.teltavel.redmine.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the per-site disk cache (files under filesDir/&lt;siteName&gt;) and keeps its folders in step
 * with the site list. Failures are only printed, as the callers ignore them.
 */
public class FileUtil {
	private static FileUtil instance = new FileUtil();

	public static FileUtil getInstance() {
		return instance;
	}

	/** Overwrites dirPath/fileName with content in UTF-8, creating the folder when needed. */
	public void writeFile(Context context, String dirPath, String fileName, String content) {
		File dir = new File(dirPath);
		dir.mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createFolder(File parent, String name) {
		new File(parent, name).mkdirs();
	}

	public void removeFolder(File parent, String name) {
		delete(new File(parent, name));
	}

	public void updateFolder(File parent, String oldName, String newName) {
		new File(parent, oldName).renameTo(new File(parent, newName));
	}

	private void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
