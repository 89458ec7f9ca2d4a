/*
 * Three stateless helpers: a localized "time ago" label built from resource strings, an MD5 hex
 * digest of a string, and a regex check of whether text looks like a URL.
 */
package com.teltavel.redmine.utils;

import android.content.Context;

import com.teltavel.redmine.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Picks the largest unit (days, then hours, then minutes) whose whole count is at least one,
	 * rounding up when the remainder is large enough. Anything under a minute, including a date in
	 * the future, gets the fixed less-than-a-minute string.
	 */
	public static String relativeDate(Date date, Context contex) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);
		long diffTimeMillis = cal1.getTimeInMillis() - cal2.getTimeInMillis();

		String locale = Locale.getDefault().getLanguage();
		String printStr = "";

		if (diffTimeMillis / (24 * 60 * 60 * 1000) > 0) {
			// A remainder of 20 hours or more rounds the day count up: 1 day 21 hours gives "2",
			// while 1 day 19 hours gives "1".
			if ((diffTimeMillis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000) >= 20) {
				diffTimeMillis += 24 * 60 * 60 * 1000;
			}

			printStr = (diffTimeMillis / (24 * 60 * 60 * 1000)) + " " + contex.getString(R.string.label_ago);
		} else if (diffTimeMillis / (60 * 60 * 1000) > 0) {
			// Hours round half up: 2 h 30 min gives 3, and 2 h 29 min gives 2.
			if ((diffTimeMillis % (60 * 60 * 1000)) / (60 * 1000) >= 30) {
				diffTimeMillis += 60 * 60 * 1000;
			}

			// For these language codes the label comes before the number. For all other languages
			// the number comes first, followed by a space.
			if (locale.equals("vi") || locale.equals("tr") || locale.equals("sk") || locale.equals("bg") || locale.equals("cs") || locale.equals("de") || locale.equals("es") || locale.equals("lt") || locale.equals("pt")) {
				printStr = contex.getString(R.string.label_added_time_by4) + (diffTimeMillis / (60 * 60 * 1000));
			} else {
				printStr = (diffTimeMillis / (60 * 60 * 1000)) + " " + contex.getString(R.string.label_added_time_by4);
			}
		} else if (diffTimeMillis / (60 * 1000) > 0) {
			// Minutes are truncated, not rounded, so 4 min 59 s gives 4.
			if (locale.equals("vi") || locale.equals("tr") || locale.equals("sk") || locale.equals("bg") || locale.equals("cs") || locale.equals("de") || locale.equals("es") || locale.equals("lt") || locale.equals("pt")) {
				printStr = contex.getString(R.string.label_added_time_by3) + (diffTimeMillis / (60 * 1000));
			} else {
				printStr = (diffTimeMillis / (60 * 1000)) + " " + contex.getString(R.string.label_added_time_by3);
			}
		} else {
			printStr = contex.getString(R.string.term_less_than_a_minute);
		}

		return printStr;
	}

	public static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The bytes are taken in CP1252, so characters outside that charset do not hash the
			// same as their UTF-8 form. Any exception makes the method return null.
			return hex(md.digest(message.getBytes("CP1252")));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
		}
		return null;

	}

	private static String hex(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; ++i) {
			// OR-ing with 0x100 forces a three-digit hex string, so substring(1, 3) keeps any
			// leading zero: byte 0x0A gives "10a", which becomes "0a".
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	public static boolean isUrl(String text) {
		Pattern p = Pattern.compile("^((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>???“”‘’]))$");
		Matcher m = p.matcher(text);
		return m.find();
	}
}
