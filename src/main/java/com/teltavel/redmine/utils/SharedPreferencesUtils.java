/*
 * Stores the list of sites as one JSON array string under a single preferences key, and keeps a
 * folder per site under the app's files directory in step with it. Each public method rereads and
 * reparses the whole array and treats the "name" field as a site's identity. Write methods rebuild
 * the array, commit it back synchronously, and create, rename or remove the matching folder.
 * Exceptions are printed and swallowed, so callers get an empty or partial list, or the normal
 * return value.
 */
package com.teltavel.redmine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltavel.redmine.core.beans.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedPreferencesUtils {

	/**
	 * Preference key holding the JSON array. An absent key reads as "[]", so first use starts from
	 * an empty list.
	 */
	private static final String KEY_SITES = "sites";

	/**
	 * メソッド名：getSites．引数：context, pref．<br>
	 * 戻り値：全部の資料取得後、返ってくる．<br>
	 * 説明：ここでは sharedpreference を読み込みして、配列形式で戻すメソッドです．
	 */
	public static ArrayList<Site> getSites(Context context, SharedPreferences pref) {
		ArrayList<Site> sites = new ArrayList<Site>();
		try {
			// Each entry needs name, url, loginname and loginpassword. getString throws on a
			// missing one, and the catch then returns only the sites built before that entry.
			JSONArray prefSites = new JSONArray(pref.getString(KEY_SITES, "[]"));
			for (int i = 0; i < prefSites.length(); i++) {
				JSONObject json_site = prefSites.getJSONObject(i);

				Site site = new Site(context, json_site.getString("name"), json_site.getString("url"), null);
				site.setSiteLoginName(json_site.getString("loginname"));
				site.setSiteLoginPassword(json_site.getString("loginpassword"));

				sites.add(site);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sites;
	}

	/**
	 * メソッド名：putSite．引数：context, pref, site．<br>
	 * 戻り値：site追加後、追加できるかどうかのチェックデータが問いてます． 説明：ここでは sharedpreference に site を登録する。
	 */
	public static boolean putSite(Context context, SharedPreferences pref, Site site) {
		try {
			JSONArray array = new JSONArray(pref.getString(KEY_SITES, "[]"));
			/*
			 * すでに存在する場合
			 */
			for (int i = 0; i < array.length(); i++) {
				// Names are compared exactly and case-sensitively. A match rejects the add before
				// anything is written, so a duplicate neither changes the preferences nor creates
				// a folder.
				if (array.getJSONObject(i).getString("name").equals(site.getName())) {
					return false;
				}
			}

			array.put(site.toJSONObject());

			// commit() writes synchronously, so the array is stored before the folder named after
			// the site is created.
			pref.edit().putString(KEY_SITES, array.toString()).commit();
			FileUtil.getInstance().createFolder(context.getFilesDir(), site.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached both after a successful write and after an exception caught above; only the
		// duplicate-name check returns false.
		return true;
	}

	/**
	 * メソッド名：editSite．引数：site（新しい情報）, preSiteName（元の名前）．<br>
	 * 戻り値：同じ名前の site が既にある場合は false．
	 */
	public static boolean editSite(Context context, SharedPreferences pref, Site site, String preSiteName) {
		try {
			JSONArray array = new JSONArray(pref.getString(KEY_SITES, "[]"));				

			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			int newPosition = -1;
			boolean isSameName = false;			
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// newPosition records the index of the entry carrying the old name. If names
					// repeat, the last match wins.
					if(array.getJSONObject(i).getString("name").equals(preSiteName)){
						newPosition = i;
					}
					list.add(array.getJSONObject(i));
					// A clash counts only when the name actually changes. Editing other fields
					// while keeping the name (preSiteName "A", new name "A") never sets the flag.
					if(array.getJSONObject(i).getString("name").equals(site.getName()) && !preSiteName.equals(site.getName())){
						isSameName = true;
					}
				}
			}
			
			if(isSameName){
				return false;
			}
			
			// Replacing at the same index keeps the site's place: editing the second of three
			// sites leaves it second.
			list.remove(newPosition);
			list.add(newPosition, site.toJSONObject());		

			pref.edit().putString(KEY_SITES, new JSONArray(list).toString()).commit();
			// The folder is renamed from the old site name to the new one after the updated array
			// is committed.
			FileUtil.getInstance().updateFolder(context.getApplicationContext().getFilesDir(), preSiteName, site.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * メソッド名：delSite．引数：context, pref, site．<br>
	 * 説明：ここでは sharedpreference から site 情報を削除する。
	 */
	public static void delSite(Context context, SharedPreferences pref, Site site) {
		try {
			JSONArray array = new JSONArray(pref.getString(KEY_SITES, "[]"));
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// Every entry whose name differs is kept, so all entries sharing the deleted
					// site's name are dropped together.
					if (!array.getJSONObject(i).getString("name").equals(site.getName())) {						
						list.add(array.getJSONObject(i));
					}
				}
			}			
			JSONArray newArray = new JSONArray(list);
			// The site's folder is removed before the filtered array is committed.
			FileUtil.getInstance().removeFolder(context.getFilesDir(), site.getName());
			pref.edit().putString(KEY_SITES, newArray.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
