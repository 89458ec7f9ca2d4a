/*
 * Returns a cache file's text with its lines joined and no separators between them, first creating
 * an empty file through FileUtil when none exists; read errors are printed and yield whatever was
 * read.
 */
package com.teltavel.redmine.helpers;

import android.content.Context;

import com.teltavel.redmine.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DiskCacher {
	public static String getFileCacheContent(Context context, String path,
			String fileName) {
		String results = "";

		File file = new File(path, fileName);
		if (!file.exists()) {
			FileUtil.getInstance().writeFile(context, path, fileName, "");
		}

		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(
					file));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				results = results + line;
			}
			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}
}
