/*
 * Represents one saved server account and everything the app fetches from it through the Redmine
 * REST API and its HTML pages. The saved site list lives as a JSON array in shared preferences and
 * is loaded into a static map keyed by site name, which findSite and allSites serve. login must
 * run first: it obtains the API key, the current user and the per-project roles, which later
 * requests and permission checks use. Fetch methods fill in-memory caches and write the raw
 * response to files under the app's files folder in a subfolder named after the site, and the
 * matching InDisk methods rebuild the same caches from those files. All HTTP traffic goes through
 * requestGet, requestPost, requestPut and requestDelete, which share the network check, header and
 * status rules.
 */
package com.teltavel.redmine.core.beans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.beans.GroupBean;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.helpers.DiskCacher;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.utils.FileUtil;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SharedPreferencesUtils;
import com.teltavel.redmine.utils.SystemUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.utils.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lint's UseSparseArrays check is suppressed because permissions is a HashMap with Integer keys.
 * Most per-project caches are SparseArrays keyed by the project's remote id, while site-wide lists
 * such as status, trackers and priorities are cleared and refilled in place.
 */
@SuppressLint("UseSparseArrays")
public class Site {
	/**
	 * Preference key holding the JSON array of saved sites, each object shaped like toJSONObject's
	 * output; read by initAllSites and deleteAllCachedFolder.
	 */
	private static final String KEY_SITES = "sites";
	/**
	 * Null until the first initAllSites call, which findSite checks for lazy loading; each
	 * initAllSites replaces the whole map, so Site objects held elsewhere are not the ones in the
	 * new map.
	 */
	private static HashMap<String, Site> allSites;
	/**
	 * Shared by all instances and set by allSites, deleteAllCachedFolder or findSite; delete, save
	 * and update pass it on, so one of those must have run first.
	 */
	private static SharedPreferences preferences;
	static File imageCacheFolder = null;
	/**
	 * Static, so one folder serves every site; prepare and login each repoint it, and the last
	 * call wins.
	 */
	static File diskCacheFolder = null;
	
	/**
	 * Replaced on each allVersionIssues call and handed back by getVersionIssues.
	 */
	private BaseList cachedVersionIssues;

	private boolean isLogged = false;
	/**
	 * When true, every request also carries an Authorization Basic header built from httpBasicId
	 * and httpBasicPw, on top of the API key or login credentials.
	 */
	public boolean isHttpBasicAuthentication = false;

	/**
	 * Rebuilt empty by allProject; findProject searches it and appends placeholder projects for
	 * ids it cannot find.
	 */
	private BaseList cachedProjects = new BaseList();
	/**
	 * Only the first list built by allIssues for a project is stored here; later calls return new
	 * lists without replacing it.
	 */
	private SparseArray<BaseList> issues = new SparseArray<BaseList>();
	/**
	 * Unlike issues, entries here are reused: allWatchingIssues returns the stored list when one
	 * exists.
	 */
	private SparseArray<BaseList> watchIssues = new SparseArray<BaseList>();
	/**
	 * Filled by login, user, findUser and addUser without any duplicate check, so one remote id
	 * can appear several times; the id search in findUser returns the last match.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	
	/**
	 * Issue details loaded by issueDetail; findIssue reads only from here.
	 */
	private ArrayList<BaseObject> issueDetails = new ArrayList<BaseObject>();
	/**
	 * Project id to versions; fetchVersions writes the whole map to the "versions" file and
	 * fetchVersionsInDisk reads it back.
	 */
	public SparseArray<ArrayList<RedmineVersion>> versions = new SparseArray<ArrayList<RedmineVersion>>();
	public SparseArray<ArrayList<IssueCategory>> categories = new SparseArray<ArrayList<IssueCategory>>();
	/**
	 * Although keyed by project id, each entry holds the site-wide result of /queries.json.
	 */
	private SparseArray<ArrayList<Query>> queries = new SparseArray<ArrayList<Query>>();

	private ArrayList<Query> allQueries = new ArrayList<Query>();
	/**
	 * Site-wide lists shared with callers; the fetch methods clear and refill these same list
	 * objects rather than replacing them.
	 */
	public ArrayList<IssueStatus> status = new ArrayList<IssueStatus>();
	public ArrayList<Tracker> trackers = new ArrayList<Tracker>();
	public ArrayList<Priority> priorities = new ArrayList<Priority>();
	/**
	 * Filled only through addCustomFields and searched by findCustomField.
	 */
	private ArrayList<CustomField> customFields = new ArrayList<CustomField>();
	private ArrayList<WikiDetail> wikies = new ArrayList<WikiDetail>();
	/**
	 * Project id to the current user's roles in that project, taken from the memberships in
	 * login's response.
	 */
	public SparseArray<ArrayList<Role>> roles = new SparseArray<ArrayList<Role>>();
	
	/**
	 * Role id to the permission names the server reports for that role, filled by fetchPermission.
	 */
	public HashMap<Integer,ArrayList<String>> permissions = new HashMap<Integer,ArrayList<String>>();
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	
	private Context context;
	private String name;
	/**
	 * The name the site had before editing; update passes it so the stored entry under the earlier
	 * name is the one changed.
	 */
	private String originName;
	private String siteUrl;
	/**
	 * API key. While null, every request authenticates with siteLoginName and siteLoginPassword
	 * instead of the X-Redmine-API-Key header.
	 */
	private String siteKey;
	private String siteLoginName;
	private String siteLoginPassword;
	public String httpBasicId;
	public String httpBasicPw;
	/**
	 * Set once a /roles/{id}.json request answers 404; from then on isHasPermission grants
	 * everything and havePermission falls back to it.
	 */
	private boolean roleVersionLow = false;
	
	private User currentUser;

	/**
	 * siteKey may be null, as initAllSites passes, in which case requests use the login name and
	 * password until login stores a key.
	 */
	public Site(Context context, String name, String siteUrl, String siteKey) {
		setName(name);
		setSiteUrl(siteUrl);
		setSiteKey(siteKey);
		setContext(context);
	}

	public static File getImageCacheFolder() {
		return imageCacheFolder;
	}

	public static void setImageCacheFolder(File imageCacheFolder) {
		Site.imageCacheFolder = imageCacheFolder;
	}

	public static File getDiskCacheFolder() {
		return diskCacheFolder;
	}

	public static void setDiskCacheFolder(File diskCacheFolder) {
		Site.diskCacheFolder = diskCacheFolder;
	}

	/**
	 * Rebuilds allSites from the "sites" preference. Each entry needs name, url, loginname and
	 * loginpassword; the stored key is not read back, so a loaded site has a null siteKey until
	 * login. A parse error ends the loop, but sites added before it stay in the map.
	 */
	public static void initAllSites(Context context, SharedPreferences preferences) {
		// The map is replaced before parsing, so after any failure it is empty or partial, never
		// null.
		allSites = new HashMap<String, Site>();
		try {
			// The "[]" default makes a first run with nothing saved yield an empty map.
			JSONArray prefSites = new JSONArray(preferences.getString(KEY_SITES, "[]"));
			for (int i = 0; i < prefSites.length(); i++) {
				JSONObject json_site = prefSites.getJSONObject(i);
				Site site = new Site(context, json_site.getString("name"), json_site.getString("url"), null);
				site.setSiteLoginName(json_site.getString("loginname"));
				site.setSiteLoginPassword(json_site.getString("loginpassword"));
				// Can throw JSONException, which the outer catch handles along with all other
				// failures.
				site.readHttpBasicAuthentication(json_site);
				// Keyed by display name; two saved entries with the same name leave only the later
				// one.
				allSites.put(site.name, site);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the image cache folder is set even when parsing failed.
		setImageCacheFolder(context.getCacheDir());
	}

	/** Reads the HTTP basic credentials that toJSONObject saved with the site. */
	public void readHttpBasicAuthentication(JSONObject json_site) throws JSONException {
		// Without the flag key nothing is read, so the basic-auth fields keep their current
		// values; a fresh Site leaves them false and null.
		if (json_site.has("isHttpBasicAuth")) {
			isHttpBasicAuthentication =  json_site.getBoolean("isHttpBasicAuth");
			if (json_site.has("httpBasicId")) {
				httpBasicId = json_site.getString("httpBasicId");
			}
			if (json_site.has("httpBasicPw")) {
				httpBasicPw = json_site.getString("httpBasicPw");
			}
		}
	}
	
	
	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * Always rereads preferences and rebuilds the map, then copies its values; the list order
	 * follows HashMap iteration and is not the saved order.
	 */
	public static ArrayList<Site> allSites(Context context) {
		preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		initAllSites(context, preferences);
		
		ArrayList<Site> sites = new ArrayList<Site>();
		sites.addAll(allSites.values());
		return sites;
	}
	
	/**
	 * For every saved site, removes and then recreates its folder under the files directory,
	 * leaving an empty folder per site. The Site object is built only to get its name.
	 */
	public static void deleteAllCachedFolder(Context context) {
		preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		try {
			JSONArray prefSites = new JSONArray(preferences.getString(KEY_SITES, "[]"));
			for (int i = 0; i < prefSites.length(); i++) {
				JSONObject json_site = prefSites.getJSONObject(i);
				Site site = new Site(context, json_site.getString("name"), json_site.getString("url"), null);
				
				FileUtil.getInstance().removeFolder(context.getFilesDir(), site.getName());
				FileUtil.getInstance().createFolder(context.getFilesDir(), site.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the map only on first use; later calls keep serving that map even if preferences
	 * changed, unlike allSites, which reloads each time. Returns null when no site has the
	 * requested name.
	 */
	public static Site findSite(Context context, String name) {
		if (allSites == null) {
			if (preferences == null) {
				preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			}
			initAllSites(context, preferences);
		}

		Site site;
		if (!TextUtils.isEmpty(name)) {
			site = allSites.get(name);
		} else {
			PreferenceUtil.setContext(context);
			site = allSites.get(PreferenceUtil.getSelectedSiteName());
		}
		return site;
	}
	
	// Disk利用時に使う
	public void prepare(Project project) {
		FileUtil.getInstance().createFolder(new File(context.getFilesDir()+"/"+getName()), project.getName());
		Site.setDiskCacheFolder(new File(context.getFilesDir()+"/"+getName()+"/"+project.getName()));

		fetchStatusInDisk();
		fetchVersionsInDisk(project.getRemoteId());
		fetchCategoriesInDisk(project.getRemoteId());
		fetchTrackerInProjectInDisk();
	}

	public void delete() {
		SharedPreferencesUtils.delSite(context, preferences, this);
	}

	public boolean save() {
		return SharedPreferencesUtils.putSite(context, preferences, this);
	}

	public boolean update() {
		return SharedPreferencesUtils.editSite(context, preferences, this, originName);
	}
	
	
	/**
	 * True once any role permissions are loaded; with an empty map the answer depends only on
	 * whether the server lacked the roles endpoint.
	 */
	public boolean havePermission(){
		return ((permissions.isEmpty())?checkRoleVersionLow():true);
	}
	
	/**
	 * ===============================================
	 *                SETTER & GETTER 
	 * =============================================== 
	 */
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getOriginName() {
		return originName;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getSiteKey() {
		return siteKey;
	}

	public void setSiteKey(String siteKey) {
		this.siteKey = siteKey;
	}

	public String getSiteLoginName() {
		return siteLoginName;
	}

	public void setSiteLoginName(String siteLoginName) {
		this.siteLoginName = siteLoginName;
	}

	public String getSiteLoginPassword() {
		return siteLoginPassword;
	}

	public void setSiteLoginPassword(String siteLoginPassword) {
		this.siteLoginPassword = siteLoginPassword;
	}

	public boolean isLogged() {
		return isLogged;
	}

	public void setLogged(boolean isLogged) {
		this.isLogged = isLogged;
	}

	/**
	 * Appends without removing duplicates; findCustomField returns the first match for an id.
	 */
	public void addCustomFields(ArrayList<CustomField> array) {
		customFields.addAll(array);
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Only turns basic authentication on; turning it off means writing isHttpBasicAuthentication
	 * directly.
	 */
	public void setHttpBasicAuthenticationInfo(String id, String pw) {
		this.isHttpBasicAuthentication = true;
		this.httpBasicId = id;
		this.httpBasicPw = pw;
	}
	
	// ================
	// Instance
	// ================
	/**
	 * このサイトの設定をJSONObjectにして返します。
	 */
	public JSONObject toJSONObject() {
		// Keys here must match what initAllSites and readHttpBasicAuthentication read back. With
		// Android's org.json, put with a null value removes the key instead of storing null, so a
		// missing key or login leaves no entry.
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", getName());
			obj.put("url", getSiteUrl());
			obj.put("key", getSiteKey());
			obj.put("loginname", getSiteLoginName());
			obj.put("loginpassword", getSiteLoginPassword());
			obj.put("isHttpBasicAuth", isHttpBasicAuthentication);
			obj.put("httpBasicId", httpBasicId);
			obj.put("httpBasicPw", httpBasicPw);
		} catch (Exception e) {
		}
		return obj;
	}

	/**
	 * Returns 200 on success, 401 when the server rejects the credentials, and 400 for any other
	 * failure or exception. On success it also sets isLogged, currentUser, roles, the API key, the
	 * selected site name and the disk cache folder.
	 */
	public int login() {
		try {
			int status;
			if (isHttpBasicAuthentication && getSiteKey() == null) {
				// The proxy takes only its own Authorization header, so the API key comes off the
				// web session's page instead of a second Basic login.
				Matcher matcher = Pattern.compile("<pre>(\\w+)</pre>").matcher(UsingSessionCookieUtil
						.getInstance(context, this).getHtmlForm(getSiteUrl() + "/my/api_key").response);
				// The pattern takes the first run of word characters inside a pre element; if
				// there is no match, siteKey stays null and the next request uses login name and
				// password.
				if (matcher.find()) {
					setSiteKey(matcher.group(1));
				}
			}
			// Including memberships lets roles be filled from this single response without another
			// request per project.
			NetworkResult result = requestGet(getSiteUrl() + "/users/current.json?include=memberships,groups");
			Log.w("WARN", "isLogin Status Code : "+result.responseCode );
			// 401 is checked first and does not require a session cookie, so callers can tell bad
			// credentials apart from other failures.
			if (result.responseCode == 401) {
				status = 401;
			} else {
				boolean isExistSessionCookie =  UsingSessionCookieUtil.getInstance(context, this).isExistSessionCookie();
				// Success needs both a status below 400 and a session cookie, because the form
				// scraping in requestIssueEditForm and related methods uses that cookie session.
				if (result.isSuccess && isExistSessionCookie) {
					status = 200;
					setLogged(true);
					User user = null;
					JSONObject obj = new JSONObject(result.response);
					if (obj.has("user")) {
						if (obj.getJSONObject("user").has("id")) {
							// The display name is lastname, a space, then firstname, so lastname
							// "Sato" and firstname "Taro" give "Sato Taro".
							user = new User(obj.getJSONObject("user").getInt("id"), obj.getJSONObject("user").getString("lastname")+" "+obj.getJSONObject("user").getString("firstname"), obj.getJSONObject("user").toString());
							currentUser = user;
						}
					}
					JSONArray membershipArr = obj.getJSONObject("user").getJSONArray("memberships");
					for(int i=0; i<membershipArr.length(); i++){
						JSONArray rolesArr = membershipArr.getJSONObject(i).getJSONArray("roles");
						ArrayList<Role> array = new ArrayList<Role>();
						for(int j=0; j<rolesArr.length(); j++){
							Role role = new Role(rolesArr.getJSONObject(j).getInt("id"), rolesArr.getJSONObject(j).getString("name"));
							array.add(role);
						}
						// One entry per membership project id; a later membership for the same
						// project replaces the earlier role list.
						roles.put(membershipArr.getJSONObject(i).getJSONObject("project").getInt("id"), array);
					}

					// From here on requests send the X-Redmine-API-Key header instead of Basic
					// login credentials.
					setSiteKey(user.getApiKey());
					users.add(user);
					
					PreferenceUtil.setContext(context);
					// Storing the selected name makes findSite with an empty name return this site
					// later.
					PreferenceUtil.setSelectedSiteName(getName());
					Site.setDiskCacheFolder(new File(context.getFilesDir() + "/" + getName()));
				} else {
					status = 400;
				}
			}
			return status;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 400;
	}

	/**
	 * このサイトを利用するユーザー情報を登録します
	 * 
	 * @param user
	 */
	public void addUser(User user) {
		// No duplicate check; the user is appended even when an entry with the same id exists.
		users.add(user);
	}
	
	/**
	 * Loads a user from the cached file named after the id, then from /users/{id}.json when the
	 * cache gave nothing or a user without mail. The response is written back to that file for the
	 * next call. Each user built here is appended to users, so the disk-then-network path can
	 * append two entries for one id.
	 */
	public User user(int userId, String userName) {
		User user = null;
		String diskString = getFileContent(Integer.toString(userId));
		try {
			if (!TextUtils.isEmpty(diskString)) {
				JSONObject userObject = new JSONObject(diskString);
				if (userObject.has("user")) {
					user = new User(userId, userName, userObject.getJSONObject("user").toString());
					if (user != null) {
						users.add(user);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Because && binds tighter than ||, this reads as "no user, or a user whose mail is
		// empty", so cached users without mail are refreshed.
		if (user == null || user != null && TextUtils.isEmpty(user.getMail())) {
			try {
				NetworkResult result = requestGet(getSiteUrl() + "/users/" + userId + ".json");
				if (result.isSuccess) {
					user = new User(userId, userName, new JSONObject(result.response).getJSONObject("user").toString());
					users.add(user);
				}
				writeFile(Integer.toString(userId), result.response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Looks in memory first, then the disk file named after the id, and finally returns a
	 * placeholder built from id and name alone. The placeholder is not stored, so each miss builds
	 * a new object.
	 */
	public User findUser(int userId, String userName) {
		User user = null;
		// フェッチ済みのユーザーからかき集める
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getRemoteId() == userId) {
				user = users.get(i);
			}
		}
		if (user == null) {
			// ディスクキャッシュから取得
			String diskString = getFileContent(Integer.toString(userId));
			if (!TextUtils.isEmpty(diskString)) {
				try {
					user = new User(userId, userName, new JSONObject(diskString).getJSONObject("user").toString());
					if (user != null) {
						users.add(user);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (user == null) {
			user = new User(userId, userName);
		}
		return user;
	}

	/**
	 * Exact, case-sensitive name match; returns null rather than a placeholder when nobody
	 * matches.
	 */
	public User findUser(String userName) {
		User user = null;
		for (int i = 0; i < users.size(); i++) {
			if (userName.equals(users.get(i).getName())) {
				user = users.get(i);
			}
		}
		return user;
	}
	
	/**
	 * Loads permissions for every role the current user holds in the project, which login stored
	 * in roles. Without roles for the project, the permission map is cleared, so havePermission
	 * then depends only on roleVersionLow.
	 */
	public void fetchPermission(int projectId){
		ArrayList<Role> roleArray = roles.get(projectId);
		if (roleArray != null) {
			for (int i = 0; i < roleArray.size(); i++) {
				Role role = roleArray.get(i);
				try {
					// The "roles" file holds only the last role response written, so this disk
					// step can supply at most one role's permissions, stored under the role id
					// inside the file rather than under the current role.
					String content = getFileContent("roles");
					if (!TextUtils.isEmpty(content)) {
						try {
							JSONObject obj = new JSONObject(content);
							JSONArray arr = obj.getJSONObject("role").getJSONArray("permissions");
							ArrayList<String> permissionsArr = new ArrayList<String>();
							for(int j=0;j<arr.length();j++){
								permissionsArr.add(arr.get(j).toString());
							}
							permissions.put(obj.getJSONObject("role").getInt("id"), permissionsArr);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The network request is made only for roles still missing from the map after the
				// disk step.
				if (!permissions.containsKey(role.getRemoteId())) {
					NetworkResult result = requestGet(getSiteUrl() + "/roles/" + role.getRemoteId() + ".json");
					if (result.responseCode == 404) {
						// A 404 from the roles endpoint sets roleVersionLow, after which
						// isHasPermission stops checking and grants every permission.
						roleVersionLow = true;
					} else {
						if(result.isSuccess){
							try {
								JSONObject obj = new JSONObject(result.response);
								JSONArray arr = obj.getJSONObject("role").getJSONArray("permissions");
								ArrayList<String> permissionsArr = new ArrayList<String>();
								for(int j=0;j<arr.length();j++){
									permissionsArr.add(arr.get(j).toString());
								}
								permissions.put(obj.getJSONObject("role").getInt("id"), permissionsArr);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Overwrites the single "roles" file with the latest role response,
						// whatever role it belongs to.
						writeFile("roles", result.response);
					}
				}
				
			}
		} else {
			permissions.clear();
		}
	}
	
	/**
	 * 指定プロジェクトで権限を持つかを返します。旧バージョンではロールの権限を取得できないため常にtrueを返します
	 * @param projectId
	 * @param permission
	 * @return 権限がある場合true
	 */
	public boolean isHasPermission(int projectId, String permission){
		// Checks every role the user holds in the project for an exact permission name. For
		// example, with roles {3: [role 4]} and permissions {4: ["edit_issues"]},
		// isHasPermission(3, "edit_issues") is true and isHasPermission(3, "delete_issues") is
		// false.
		if (checkRoleVersionLow()) {
			return true;
		}
		
		try {
			ArrayList<Role> roleArray = roles.get(projectId);
			if (roleArray != null) {
				for (int i = 0; i < roleArray.size(); i++) {
					ArrayList<String> permissionArray = permissions.get(roleArray.get(i).getRemoteId());
					for (int j = 0; j < permissionArray.size(); j++) {
						if (permission.equals(permissionArray.get(j))) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean checkRoleVersionLow(){
		return roleVersionLow;
	}

	/**
	 * サイトのプロジェクト一覧を取得します
	 */
	public BaseList allProject() {
		cachedProjects = new BaseList();
		cachedProjects.setSite(this);
		cachedProjects.setRequestUrl(getSiteUrl() + "/projects.json");
		return cachedProjects;
	}

	/**
	 * -1 means no project and gives null. A missing id gets a placeholder Project appended to
	 * cachedProjects, so repeated lookups return the same object until allProject runs again.
	 */
	public Project findProject(int projectid) {
		if (projectid != -1) {
			Project project = null;
			for (int i = 0; i < cachedProjects.size(); i++) {
				if (cachedProjects.get(i).getRemoteId() == projectid) {
					project = (Project) cachedProjects.get(i);
				}
			}
			if (project == null) {
				project = new Project(projectid);
				cachedProjects.add(project);
			}
			return project;
		} else {
			return null;
		}
	}

	/**
	 * Searches only details loaded through issueDetail; returns null for issues never opened, and
	 * the last match if one id appears twice.
	 */
	public Issue findIssue(int issueId) {
		Issue issue = null;
		for (int i = 0; i < issueDetails.size(); i++) {
			if (issueDetails.get(i).getRemoteId() == issueId) {
				issue = (Issue) issueDetails.get(i);
			}
		}
		return issue;
	}

	/**
	 * Exact subject match; the last matching cached issue wins.
	 */
	public Issue findIssue(String subject) {
		Issue issue = null;
		for (int i = 0; i < issueDetails.size(); i++) {
			if (((Issue) issueDetails.get(i)).getSubject().equals(subject)) {
				issue = (Issue) issueDetails.get(i);
			}
		}
		return issue;
	}

	/**
	 * Always returns a new list, with the saved project query string appended when the preference
	 * for all issues is on; only the first list per project is kept in issues.
	 */
	public BaseList allIssues(int projectId) {
		BaseList list = new BaseList();
		list.setSite(this);
		if (PreferenceUtil.getIsQueryInAllIssue(projectId)) {
			list.setRequestUrl(getSiteUrl() + "/projects/" + projectId + "/issues.json"
					+ PreferenceUtil.getProjectQuery(projectId));
		} else {
			list.setRequestUrl(getSiteUrl() + "/projects/" + projectId + "/issues.json");
		}

		if (issues.get(projectId) == null) {
			issues.put(projectId, list);
		}
		return list;
	}

	/**
	 * Returns the stored list when there is one, so watched-issue state persists across calls for
	 * the same project.
	 */
	public BaseList allWatchingIssues(int projectId) {
		BaseList list;
		if (watchIssues.get(projectId) != null) {
			list = watchIssues.get(projectId);
		} else {
			list = new BaseList();
			list.setSite(this);
			list.setRequestUrl(getSiteUrl() + "/projects/" + projectId + "/issues.json?watcher_id=me");

			if (watchIssues.get(projectId) == null) {
				watchIssues.put(projectId, list);
			}
		}
		return list;
	}

	public BaseList allQueryIssues(int projectId, String query) {
		return allQueryIssues(projectId, query, 25);
	}

	/**
	 * The query is expected to start with "?" because "&limit=" is appended directly; for example
	 * "?status_id=o" with limit 25 gives ".../issues.json?status_id=o&limit=25".
	 */
	public BaseList allQueryIssues(int projectId, String query, int limit) {
		BaseList list = new BaseList();
		list.setSite(this);
		list.setRequestUrl(getSiteUrl() + "/projects/" + projectId + "/issues.json" + query + "&limit=" + limit);

		return list;
	}

	/**
	 * Same as the project form but against the site-wide issues URL, with the default limit of 25.
	 */
	public BaseList allQueryIssues(String query) {
		return allQueryIssues(query, 25);
	}

	public BaseList allQueryIssues(String query, int limit) {
		BaseList list = new BaseList();
		list.setSite(this);
		list.setRequestUrl(getSiteUrl() + "/issues.json" + query + "&limit=" + limit);

		return list;
	}

	public BaseList allVersionIssues(int projectId, int versionId) {
		cachedVersionIssues = new BaseList();
		cachedVersionIssues.setSite(this);
		// status_id=%2A is the percent-encoded asterisk, so issues of every status, closed ones
		// included, belong to the version.
		cachedVersionIssues.setRequestUrl(getSiteUrl() + "/projects/" + projectId
				+ "/issues.json?fixed_version_id=" + versionId + "&status_id=%2A");
		return cachedVersionIssues;
	}

	/**
	 * Always asks the server. On success the fresh issue replaces any cached one; on failure it
	 * returns null and leaves the cache as it was.
	 */
	public Issue issueDetail(int issueId) {
		Issue issueDetail = null;
		Issue cacheIssueDetail = findIssue(issueId);

		NetworkResult result = requestGet(getSiteUrl() + "/issues/" + issueId
				+ ".json?include=journals,attachments,relations,children,watchers,changesets");

		if (result.isSuccess()) {
			try {
				issueDetail = new Issue(this, new JSONObject(result.response).getJSONObject("issue").toString());
				if (cacheIssueDetail != null) {
					issueDetails.remove(cacheIssueDetail);
				}
				issueDetails.add(issueDetail);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return issueDetail;
	}

	/**
	 * limit=0 asks for no issues, only the total_count of closed ones; any failure gives 0.
	 */
	public int getClosedIssueSizeForVersion(int projectId, int versionId) {
		int listSize = 0;
		try {
			String url = getSiteUrl() + "/projects/" + projectId + "/issues.json?project_id=" + projectId
					+ "&status_id=c" + "&fixed_version_id=" + versionId + "&limit=0";
			NetworkResult result = requestGet(url);
			if (result.isSuccess()) {
				JSONObject resultObject = new JSONObject(result.response);
				listSize = resultObject.getInt("total_count");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listSize;
	}

	/**
	 * Makes two requests: the first uses limit=1 just to read total_count, the second asks for
	 * that many open issues. For example, a total of 37 leads to a second request with limit=37.
	 * The list's total is set even if the second request fails.
	 */
	public BaseList getOpenedIssueForVersion(int projectId, int versionId) {
		BaseList baseList = new BaseList();
		try {
			String url = getSiteUrl() + "/projects/" + projectId + "/issues.json?" + "status_id=o"
					+ "&fixed_version_id=" + versionId + "&limit=1";
			NetworkResult result = requestGet(url);
			if (result.isSuccess()) {
				JSONObject resultObject = new JSONObject(result.response);
				baseList.setTotal(resultObject.getInt("total_count"));

				url = getSiteUrl() + "/projects/" + projectId + "/issues.json?" + "status_id=o"
						+ "&fixed_version_id=" + versionId + "&limit=" + baseList.getTotal();
				result = requestGet(url);
				if (result.isSuccess()) {
					JSONArray array = new JSONObject(result.response).getJSONArray("issues");
					for (int i = 0; i < array.length(); i++) {
						Issue issue = new Issue(this, array.getJSONObject(i).toString());
						baseList.add(issue);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return baseList;
	}

	public NetworkResult createIssue(String content) {
		return requestPost(getSiteUrl() + "/issues.json", "application/json", content);
	}

	/**
	 * The content argument is a file path; requestPost opens it as a stream for the octet-stream
	 * body.
	 */
	public NetworkResult uploadFile(String filePath) {
		return requestPost(getSiteUrl() + "/uploads.json", "application/octet-stream", filePath);
	}

	public NetworkResult updateIssue(int issueId, String content) {
		return requestPut(getSiteUrl() + "/issues/" + issueId + ".json", content);
	}

	public NetworkResult createTimeEntry(String content) {
		return requestPost(getSiteUrl() + "/time_entries.json", "application/json", content);
	}

	/**
	 * Needs currentUser from login. Any exception, including building the body, yields a failed
	 * result whose response text is "400" and whose code is 0.
	 */
	public NetworkResult enableWatichingIssue(int issueId) {
		NetworkResult result;
		try {
			JSONObject content = new JSONObject();
			content.put("user_id", getCurrentUser().getRemoteId());
			result = requestPost(getSiteUrl() + "/issues/" + issueId + "/watchers.json", "application/json", content.toString());
		} catch (Exception e) {
			e.printStackTrace();
			result = new NetworkResult(false, "400", 0);
		}
		return result;
	}
	
	/**
	 * Also depends on currentUser, used for the watcher id in the URL.
	 */
	public NetworkResult disableWatichingIssue(int issueId) {
		return requestDelete(getSiteUrl() + "/issues/" + issueId + "/watchers/" + getCurrentUser().getRemoteId() + ".json");
	}
	
	/**
	 * Sends {"relation": {"issue_to_id": ..., "relation_type": ..., "delay": ...}}; failures while
	 * building the body return the same fallback result as enableWatichingIssue.
	 */
	public NetworkResult addRelatedIssue(int issueId, int issueToId, String relationType, int delay) {
		NetworkResult result;
		try {
			JSONObject sendJsonBody = new JSONObject();
			JSONObject content = new JSONObject();
			content.put("issue_to_id", issueToId);
			content.put("relation_type", relationType);
			content.put("delay", delay);
			sendJsonBody.put("relation", content);
			result = requestPost(getSiteUrl() + "/issues/" + issueId + "/relations.json", "application/json", sendJsonBody.toString());
		} catch (Exception e) {
			e.printStackTrace();
			result = new NetworkResult(false, "400", 0);
		}
		return result;
	}
	
	public NetworkResult deleteRelatedIssue(int relationId) {
		return requestDelete(getSiteUrl() + "/relations/" + relationId + ".json");
	}
	
	// ================
	// WorkHistory 取得
	// ================
	public WorkHistoryList allWorkHistoryList(Context context, int projectId) {
		// Builds the list with the site's own context rather than the context argument, and sets
		// only the project's Atom activity feed URL.
		WorkHistoryList list = new WorkHistoryList(getContext(), this);
		list.setRequestUrl(getSiteUrl() + "/projects/" + projectId + "/activity.atom");
		return list;
	}

	public WorkHistoryList allWorkHistoryListForAllProject(Context context) {
		WorkHistoryList list = new WorkHistoryList(getContext(), this);
		list.setRequestUrl(getSiteUrl() + "/activity.atom");
		return list;
	}

	public BaseList allNews(int projectId) {
		BaseList list = new BaseList();
		list.setSite(this);
		list.setRequestUrl(getSiteUrl() + "/projects/" + projectId + "/news.json");
		return list;
	}

	public BaseList allProjectNews() {
		BaseList list = new BaseList();
		list.setSite(this);
		list.setRequestUrl(getSiteUrl() + "/news.json");
		return list;
	}

	/**
	 * Creating and editing are the same PUT. The title is URI-encoded, so "My Page" becomes
	 * "My%20Page" in the path.
	 */
	public NetworkResult createAndEditWiki(int projectId, String title, String content) {
		// wikiを作成する場合とwikiを編集する場合
		// 上記2つの場合はPUTによる同じ処理
		return requestPut(getSiteUrl() + "/projects/" + projectId + "/wiki/" + Uri.encode(title) + ".json",
				content);
	}
	// ================
	// WIKI 取得
	// ================

	public WikiDetail wikiMain(int projectId) {
		WikiDetail wiki = null;

		String requestUrl = getSiteUrl() + "/projects/" + projectId + "/wiki.json";

		NetworkResult result = requestGet(requestUrl);
		if (result.isSuccess) {
			try {
				JSONObject obj = new JSONObject(result.response).getJSONObject("wiki_page");
				wiki = new WikiDetail(this, obj.toString());
				if (wiki != null) {
					wikies.remove(wiki);
				}
				wikies.add(wiki);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wiki;
	}

	public WikiDetail wiki(int projectId, String wikiTitle) {
		return wiki(projectId, wikiTitle, -1);
	}

	/**
	 * A version of -1 requests the current page (/wiki/Title.json); any other value requests that
	 * revision, for example /wiki/Title/3.json. The title is inserted as given, without encoding.
	 * On failure it returns null and the cached page stays.
	 */
	public WikiDetail wiki(int projectId, String wikiTitle, int wikiVersion) {
		WikiDetail wiki = null;
		WikiDetail cacheWiki = null;

		if (wikiTitle != null) {
			// The cached page is found before the request so it can be replaced by the fresh one
			// afterwards.
			cacheWiki = findWiki(wikiTitle);
		}

		String requestUrl;
		if (wikiVersion == -1) {
			requestUrl = getSiteUrl() + "/projects/" + projectId + "/wiki/" + wikiTitle + ".json" + "?include=attachments";
		} else {
			requestUrl = getSiteUrl() + "/projects/" + projectId + "/wiki/" + wikiTitle + "/"
					+ wikiVersion + ".json" + "?include=attachments";
		}

		NetworkResult result = requestGet(requestUrl);
		if (result.isSuccess) {
			try {
				JSONObject obj = new JSONObject(result.response).getJSONObject("wiki_page");
				wiki = new WikiDetail(this, obj.toString());
				if (cacheWiki != null) {
					wikies.remove(cacheWiki);
				}
				wikies.add(wiki);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wiki;
	}

	@SuppressLint("DefaultLocale")
	public WikiDetail findWiki(String wikiTitle) {
		WikiDetail wiki = null;
		for (int i = 0; i < wikies.size(); i++) {
			if (wikiTitle.toLowerCase().equals(wikies.get(i).getTitle().toLowerCase())) {
				wiki = wikies.get(i);
			}
		}
		return wiki;
	}

	/**
	 * プロジェクトのquery一覧を取得します
	 */
	public ArrayList<Query> queries(int projectId, boolean forceReload) {

		if (!forceReload) {
			if (queries.get(projectId) != null) {
				return queries.get(projectId);
			}
		}

		NetworkResult result = requestGet(getSiteUrl() + "/queries.json");
		if (result.isSuccess) {
			// A successful response also empties allQueries, which this method does not refill.
			allQueries.clear();
			try {
				JSONArray array = new JSONObject(result.response).getJSONArray("queries");
				ArrayList<Query> tempArray = new ArrayList<Query>();

				for (int i = 0; i < array.length(); i++) {
					Query query = new Query(this, array.getJSONObject(i).toString());
					tempArray.add(query);
				}
				queries.put(projectId, tempArray);
				writeFile("queries", result.response);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return queries.get(projectId);
	}

	/**
	 * Rebuilds allQueries from the "queries" file; an empty or unreadable file leaves it empty.
	 * The same list object is returned each time.
	 */
	public ArrayList<Query> fetchQueryInDisk() {
		if (allQueries.size() > 0) {
			allQueries.clear();
		}
		try {
			String content = getFileContent("queries");
			if (!TextUtils.isEmpty(content)) {
				JSONArray queriesArray = new JSONObject(content).getJSONArray("queries");
				for (int i = 0; i < queriesArray.length(); i++) {
					Query query = new Query(this, queriesArray.getJSONObject(i).toString());
					allQueries.add(query);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allQueries;
	}

	/**
	 * サイトのquery一覧を取得します
	 */
	public ArrayList<Query> allQueries() {
		if (allQueries != null) {
			if (allQueries.size() > 0) {
				allQueries.clear();
			}
		}
		NetworkResult result = requestGet(getSiteUrl() + "/queries.json");
		if (result.isSuccess) {
			try {
				JSONArray array = new JSONObject(result.response).getJSONArray("queries");
				for (int i = 0; i < array.length(); i++) {
					Query query = new Query(this, array.getJSONObject(i).toString());
					allQueries.add(query);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return allQueries;
	}

	/**
	 * Refetches every kind of project metadata from the network, forcing a fresh membership load
	 * instead of reading the cached file.
	 */
	public void fetchAllProjectInfo(int projectId) {
		fetchStatus();
		fetchCategories(projectId);
		fetchMemberships(projectId, true);
		fetchTracker();
		fetchVersions(projectId);
		getFileContent("trakers");
	}

	/**
	 * Fetches only what is missing from memory. The defaults passed to get avoid a null list for
	 * projects not seen yet. Memberships always go through the disk-first path.
	 */
	public void checkDiskCacheAndFetchProjectInfos(int projectId) {

		if (status.size() == 0) {
			fetchStatus();
		}
		if (categories.get(projectId, new ArrayList<IssueCategory>()).size() == 0) {
			fetchCategories(projectId);
		}
		fetchMemberships(projectId);

		if (trackers.size() == 0) {
			fetchTracker();
		}
		if (versions.get(projectId, new ArrayList<RedmineVersion>()).size() == 0) {
			fetchVersions(projectId);
		}

	}

	/**
	 * Reads the file named "memberships". Each user entry goes through user(), which may still
	 * make a network request when a user's own cache file lacks mail.
	 */
	public void fetchMembershipsInDisk() {
		try {
			String content = getFileContent("memberships");
			if (!TextUtils.isEmpty(content)) {
				JSONArray memberships = new JSONObject(content).getJSONArray("memberships");

				for (int i = 0; i < memberships.length(); i++) {
					JSONObject membership = (JSONObject) memberships.get(i);
					if (membership.has("user")) {
						user(membership.getJSONObject("user").getInt("id"), membership.getJSONObject("user").getString("name"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fetchMemberships(int projectId) {
		fetchMemberships(projectId, false);
	}

	/**
	 * Without forceUpdated the per-project file is used, and a non-empty file means no request at
	 * all. Memberships lacking a "user" key, such as group memberships, are skipped.
	 */
	public void fetchMemberships(int projectId, boolean forceUpdated) {
		String content = null;
		if (!forceUpdated) {
			try {
				content = getFileContent("memberships_" + projectId);
				if (!TextUtils.isEmpty(content)) {
					JSONArray memberships = new JSONObject(content).getJSONArray("memberships");

					for (int i = 0; i < memberships.length(); i++) {
						JSONObject membership = (JSONObject) memberships.get(i);
						if (membership.has("user")) {
							user(membership.getJSONObject("user").getInt("id"), membership.getJSONObject("user").getString("name"));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (TextUtils.isEmpty(content)) {
			NetworkResult result = requestGet(getSiteUrl() + "/projects/" + projectId + "/memberships.json");
			if (result.isSuccess) {
				try {
					JSONArray memberships = new JSONObject(result.response).getJSONArray("memberships");

					for (int i = 0; i < memberships.length(); i++) {
						JSONObject membership = (JSONObject) memberships.get(i);
						if (membership.has("user")) {
							user(membership.getJSONObject("user").getInt("id"), membership.getJSONObject("user").getString("name"));
						}
					}
					// Written only after every membership parsed, so a partial parse leaves the
					// previous file in place.
					writeFile("memberships_" + projectId, result.response);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The "versions" file is a JSON array of objects like {"key": "12", "content": "[...]"}, each
	 * content being the project's version list as a JSON string. Every project in the file is
	 * reloaded, not just projectId, which is only used for the return value.
	 */
	public ArrayList<RedmineVersion> fetchVersionsInDisk(int projectId) {
		if (versions.get(projectId) != null) {
			if (versions.get(projectId).size() > 0) {
				versions.get(projectId).clear();
			}
		}
		try {
			String content = getFileContent("versions");
			// Treating a missing file as "[]" makes the loop run zero times instead of failing.
			if (TextUtils.isEmpty(content)) {
				content = "[]";
			}

			JSONArray cacheArray = new JSONArray(content);
			for (int i = 0; i < cacheArray.length(); i++) {
				JSONObject obj = cacheArray.getJSONObject(i);
				int id = Integer.parseInt(obj.getString("key"));
				String cacheContent = obj.getString("content");
				JSONArray cacheVersions = new JSONArray(cacheContent);
				ArrayList<RedmineVersion> initArray = new ArrayList<RedmineVersion>();
				for (int j = 0; j < cacheVersions.length(); j++) {
					RedmineVersion version = new RedmineVersion(this, cacheVersions.getJSONObject(j).toString());
					initArray.add(version);
				}
				versions.put(id, initArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versions.get(projectId);
	}

	/**
	 * On success, stores the project's versions, then writes the whole map to the "versions" file
	 * so cached versions of other projects stay in it. If the request fails, the project's old
	 * list has already been cleared and stays empty.
	 */
	public void fetchVersions(int projectId) {
		if (versions.get(projectId) != null) {

			if (versions.get(projectId).size() > 0) {
				versions.get(projectId).clear();
			}
		}
		NetworkResult result = requestGet(getSiteUrl() + "/projects/" + projectId + "/versions.json");
		ArrayList<RedmineVersion> tempArray = new ArrayList<RedmineVersion>();

		if (result.isSuccess) {
			try {
				JSONArray json = new JSONObject(result.response).getJSONArray("versions");
				for (int i = 0; i < json.length(); i++) {
					RedmineVersion version = new RedmineVersion(this, json.getJSONObject(i).toString());
					tempArray.add(version);
				}
				versions.put(projectId, tempArray);

				JSONArray cacheArray = new JSONArray();
				ArrayList<Integer> keyset = new ArrayList<Integer>();
				for (int i = 0; i < versions.size(); i++) {
					if (!keyset.contains(versions.keyAt(i))) {
						keyset.add(versions.keyAt(i));
					}
				}
				for (int i = 0; i < keyset.size(); i++) {
					JSONObject cacheObj = new JSONObject();

					int id = (int) keyset.get(i);
					ArrayList<RedmineVersion> arr = versions.get(id);

					JSONArray cacheArr = new JSONArray();

					for (int j = 0; j < arr.size(); j++) {
						cacheArr.put(arr.get(j).toJSONObject());
					}

					// The key is stored as a string, which is why fetchVersionsInDisk parses it
					// with Integer.parseInt.
					cacheObj.put("key", Integer.toString(id));
					cacheObj.put("content", cacheArr.toString());
					cacheArray.put(cacheObj);
				}
				writeFile("versions", cacheArray.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds status from the "status" file, which holds the raw /issue_statuses.json response;
	 * an empty file leaves the list empty.
	 */
	public ArrayList<IssueStatus> fetchStatusInDisk() {
		if (status.size() > 0) {
			status.clear();
		}
		try {
			String content = getFileContent("status");
			if (!TextUtils.isEmpty(content)) {
				JSONArray json = new JSONObject(content).getJSONArray("issue_statuses");

				for (int i = 0; i < json.length(); i++) {
					IssueStatus statusObj = new IssueStatus(json.getJSONObject(i).getInt("id"), json.getJSONObject(i).getString("name"));
					status.add(statusObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Clears before the request, so a failed request leaves no statuses; on success the raw
	 * response is saved for fetchStatusInDisk.
	 */
	public ArrayList<IssueStatus> fetchStatus() {
		if (status.size() > 0) {
			status.clear();
		}
		NetworkResult result = requestGet(getSiteUrl() + "/issue_statuses.json");
		if (result.isSuccess) {
			try {

				JSONArray json = new JSONObject(result.response).getJSONArray("issue_statuses");
				for (int i = 0; i < json.length(); i++) {
					IssueStatus statusObj = new IssueStatus(json.getJSONObject(i).getInt("id"), json
							.getJSONObject(i).getString("name"));
					status.add(statusObj);
				}
				writeFile("status", result.response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Same pattern as fetchStatusInDisk, reading the raw priorities response from the "priority"
	 * file.
	 */
	public ArrayList<Priority> fetchPriorityInDisk() {
		if (priorities.size() > 0) {
			priorities.clear();
		}
		try {
			String content = getFileContent("priority");
			if (!TextUtils.isEmpty(content)) {
				JSONArray json = new JSONObject(content).getJSONArray("issue_priorities");
				for (int i = 0; i < json.length(); i++) {
					Priority priorityObj = new Priority(json.getJSONObject(i).getInt("id"), json
							.getJSONObject(i).getString("name"));
					priorities.add(priorityObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priorities;
	}

	/**
	 * Saves the raw response to the "priority" file only after every entry parsed.
	 */
	public ArrayList<Priority> fetchPriority() {
		if (priorities.size() > 0) {
			priorities.clear();
		}
		NetworkResult result = requestGet(getSiteUrl() + "/enumerations/issue_priorities.json");
		if (result.isSuccess) {
			try {

				JSONArray json = new JSONObject(result.response).getJSONArray("issue_priorities");
				for (int i = 0; i < json.length(); i++) {
					Priority priorityObj = new Priority(json.getJSONObject(i).getInt("id"), json
							.getJSONObject(i).getString("name"));
					priorities.add(priorityObj);
				}
				writeFile("priority", result.response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return priorities;
	}

	/**
	 * Same key and content file format as versions. Parse errors are ignored silently, so a
	 * damaged file leaves whatever entries were loaded before the error.
	 */
	public void fetchCategoriesInDisk(int projectId) {
		if (categories.get(projectId) != null) {
			if (categories.get(projectId).size() > 0) {
				categories.get(projectId).clear();
			}
		}
		try {
			String content = getFileContent("issue_categories");
			if (!TextUtils.isEmpty(content)) {
				JSONArray cacheArray = new JSONArray(content);
				for (int i = 0; i < cacheArray.length(); i++) {
					JSONObject obj = cacheArray.getJSONObject(i);
					int id = Integer.parseInt(obj.getString("key"));
					String cacheContent = obj.getString("content");
					JSONArray cacheVersions = new JSONArray(cacheContent);
					ArrayList<IssueCategory> initArray = new ArrayList<IssueCategory>();
					for (int j = 0; j < cacheVersions.length(); j++) {
						IssueCategory category = new IssueCategory(this, cacheVersions.getJSONObject(j)
								.toString());
						initArray.add(category);
					}
					categories.put(id, initArray);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Mirrors fetchVersions: on success the whole category map is written to "issue_categories",
	 * keeping other projects' entries.
	 */
	public void fetchCategories(int projectId) {
		if (categories.get(projectId) != null) {
			if (categories.get(projectId).size() > 0) {
				categories.get(projectId).clear();
			}
		}
		NetworkResult result = requestGet(getSiteUrl() + "/projects/" + projectId
				+ "/issue_categories.json");
		if (result.isSuccess) {
			try {
				JSONArray json = new JSONObject(result.response)
						.getJSONArray("issue_categories");
				ArrayList<IssueCategory> tempArray = new ArrayList<IssueCategory>();
				for (int i = 0; i < json.length(); i++) {
					IssueCategory category = new IssueCategory(this, json.getJSONObject(i).toString());
					tempArray.add(category);
				}
				categories.put(projectId, tempArray);

				JSONArray cacheArray = new JSONArray();
				ArrayList<Integer> keyset = new ArrayList<Integer>();
				for (int i = 0; i < categories.size(); i++) {
					if (!keyset.contains(categories.keyAt(i))) {
						keyset.add(categories.keyAt(i));
					}
				}
				for (int i = 0; i < keyset.size(); i++) {
					JSONObject cacheObj = new JSONObject();
					int id = (int) keyset.get(i);

					ArrayList<IssueCategory> arr = categories.get(id);
					JSONArray cacheArr = new JSONArray();
					for (int j = 0; j < arr.size(); j++) {
						cacheArr.put(arr.get(j).toJSONObject());
					}

					cacheObj.put("key", Integer.toString(id));
					cacheObj.put("content", cacheArr.toString());
					cacheArray.put(cacheObj);
				}
				writeFile("issue_categories", cacheArray.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds trackers from the raw /trackers.json response saved by fetchTracker.
	 */
	public ArrayList<Tracker> fetchTrackerInProjectInDisk() {
		if (trackers.size() > 0) {
			trackers.clear();
		}
		try {
			String content = getFileContent("trackers");
			if (!TextUtils.isEmpty(content)) {
				JSONArray trackerArray = new JSONObject(content).getJSONArray("trackers");
				for (int i = 0; i < trackerArray.length(); i++) {
					Tracker tracker = new Tracker();
					tracker.setJSONObject(this, trackerArray.getJSONObject(i).toString());
					trackers.add(tracker);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trackers;
	}

	public ArrayList<Tracker> fetchTracker() {
		if (trackers.size() > 0) {
			trackers.clear();
		}
		NetworkResult result = requestGet(getSiteUrl() + "/trackers.json");
		if (result.isSuccess) {
			try {
				// Reads trackers as a string and parses it again into an array; the result is the
				// same array the disk variant gets with getJSONArray.
				JSONArray trackerArray = new JSONArray(new JSONObject(result.response).getString("trackers"));
				for (int i = 0; i < trackerArray.length(); i++) {
					Tracker tracker = new Tracker();
					tracker.setJSONObject(this, trackerArray.getJSONObject(i).toString());
					trackers.add(tracker);
				}
				writeFile("trackers", result.response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return trackers;
	}

	/**
	 * Returns null both when the project's versions are not loaded and when the id is absent.
	 */
	public RedmineVersion findVersion(int projectid, int versionId) {
		ArrayList<RedmineVersion> versionArray = versions.get(projectid);
		if (versionArray != null) {
			for (int i = 0; i < versionArray.size(); i++) {
				if (versionArray.get(i).getRemoteId() == versionId) {
					return versionArray.get(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public Priority findPriority(int priorityId) {
		for (int i = 0; i < priorities.size(); i++) {
			if (priorities.get(i).getRemoteId() == priorityId) {
				return priorities.get(i);
			}
		}
		return null;
	}

	public IssueStatus findStatus(int id) {
		for (int i = 0; i < status.size(); i++) {
			if (status.get(i).getRemoteId() == id) {
				return status.get(i);
			}
		}
		return null;
	}

	/**
	 * The project's category list must already be loaded by fetchCategories or
	 * fetchCategoriesInDisk, since it is used without a null check.
	 */
	public IssueCategory findCategory(int projectId, int id) {
		ArrayList<IssueCategory> tempCategories = categories.get(projectId);
		for (int i = 0; i < tempCategories.size(); i++) {
			if (tempCategories.get(i).getRemoteId() == id) {
				return tempCategories.get(i);
			}
		}
		return null;
	}

	public Tracker findTracker(int id) {
		for (int i = 0; i < trackers.size(); i++) {
			if (trackers.get(i).getRemoteId() == id) {
				return trackers.get(i);
			}
		}
		return null;
	}

	public CustomField findCustomField(int id) {
		for (int i = 0; i < customFields.size(); i++) {
			if (customFields.get(i).getRemoteId() == id) {
				return customFields.get(i);
			}
		}
		return null;
	}

	public BaseList getVersionIssues() {
		return cachedVersionIssues;
	}

	public ArrayList<RedmineVersion> getVersions(int projectId) {
		return versions.get(projectId);
	}

	// ==============
	// Request Views
	// ==============
	public ArrayList<SettingBean> requestIssueCreateForm(Context context, String url) {
		return requestIssueEditForm(context, url, -1);
	}

	/**
	 * Turns the issue form page, loaded with the session cookie from login, into SettingBeans.
	 * Each p element under #all_attributes becomes one bean with title, key, type, current value
	 * and options. The notes field follows, and titles are then replaced with localized ones.
	 * Returns null on any exception, and an empty list when the page request fails.
	 */
	public ArrayList<SettingBean> requestIssueEditForm(Context context, String url, int issueId) {
		// title & htmlid
		HashMap<String, String> titleHashMap = new HashMap<String, String>();
		titleHashMap.put("tracker_id", context.getString(R.string.field_tracker));
		titleHashMap.put("subject", context.getString(R.string.field_subject));
		titleHashMap.put("description", context.getString(R.string.field_description));
		titleHashMap.put("status_id", context.getString(R.string.field_status));
		titleHashMap.put("priority_id", context.getString(R.string.field_priority));
		titleHashMap.put("assigned_to_id", context.getString(R.string.field_assigned_to));
		titleHashMap.put("category_id", context.getString(R.string.field_category));
		titleHashMap.put("fixed_version_id", context.getString(R.string.field_fixed_version));
		titleHashMap.put("parent_issue_id", context.getString(R.string.field_parent_issue));
		titleHashMap.put("start_date", context.getString(R.string.field_start_date));
		titleHashMap.put("due_date", context.getString(R.string.field_due_date));
		titleHashMap.put("estimated_hours", context.getString(R.string.field_estimated_hours));
		titleHashMap.put("done_ratio", context.getString(R.string.field_done_ratio));
		titleHashMap.put("notes", context.getString(R.string.permission_add_issue_notes));

		ArrayList<SettingBean> settingBeans = new ArrayList<SettingBean>();
		try {	
			NetworkResult result = UsingSessionCookieUtil.getInstance(getContext(), this).getHtmlForm(url);	
			if (result.isSuccess()) {
				Document document = XMLUtil.getDocument(result);
				Element attributesElement = document.getElementById("all_attributes");
				NodeList list = attributesElement.getElementsByTagName("p");
				for (int i = 0; i < list.getLength(); i++) {
					SettingBean settingBean = new SettingBean();
					String title = "";
					NodeList labelList = ((Element) list.item(i)).getElementsByTagName("label");
					for (int j = 0; j < labelList.getLength(); j++) {
						NodeList spanList = ((Element) labelList.item(j)).getElementsByTagName("span");
						for (int k = 0; k < spanList.getLength(); k++) {
							if (((Element) spanList.item(k)).hasAttribute("class")) {
								if (((Element) spanList.item(k)).getAttribute("class")
										.equals("required")) {
									// A span with class "required" inside the label marks the
									// field; the "* " prefix is later colored and bolded.
									title = "* ";
									settingBean.setRequired(true);
								}
							}
						}
					}
					title = title + XMLUtil.getValue(((Element) list.item(i)), "label");
					SpannableString titleSpannableString = new SpannableString(title);
					if (settingBean.isRequired()) {
						// The span covers only index 0, the asterisk, so the rest of the title
						// keeps default styling.
						titleSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#bb0000")),
								0, 1, 0);
						titleSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					settingBean.setTitle(titleSpannableString);

					NodeList selectList = ((Element) list.item(i)).getElementsByTagName("select");
					NodeList inputList = ((Element) list.item(i)).getElementsByTagName("input");
					NodeList textAreaList = ((Element) list.item(i)).getElementsByTagName("textarea");
					if (selectList.getLength() > 0) {
						// selectboxがある場合
						settingBean.setType(1);
						settingBean.setKey(XMLUtil.getKey(selectList));
						for (int j = 0; j < selectList.getLength(); j++) {
							NodeList optionList = ((Element) selectList.item(j))
									.getElementsByTagName("option");
							for (int k = 0; k < optionList.getLength(); k++) {
								OptionBean optionBean = new OptionBean();
								if (((Element) optionList.item(k)).hasAttribute("value")) {
									optionBean.setValue(((Element) optionList.item(k)).getAttribute("value"));
								}
								if (((Element) optionList.item(k)).hasAttribute("selected")) {
									optionBean.setSelected(true);
									// The bean's content is the value of the selected option; if
									// several are marked selected, the last one wins.
									settingBean.setContent(optionBean.getValue());
								}
								optionBean.setName(((Element) optionList.item(k)).getTextContent());
								settingBean.addOption(optionBean);
							}
						}
					} else if (inputList.getLength() > 0) {
						// inputboxがある場合
						settingBean.setKey(XMLUtil.getKey(inputList));
						if (settingBean.getKey().equals("start_date") || settingBean.getKey().equals("due_date")) {
							settingBean.setType(2);
						} else {
							settingBean.setType(0);
						}
						// A DOM getAttribute returns an empty string for a missing attribute, so
						// an input without a value gets "" as content.
						if (((Element) inputList.item(0)).getAttribute("value") != null) {
							settingBean.setContent(((Element) inputList.item(0)).getAttribute("value"));
						}

					} else if (textAreaList.getLength() > 0) {
						// textAraeがある場合
						settingBean.setType(0);
						settingBean.setKey(XMLUtil.getKey(textAreaList));
						// For an edit, the description comes from the issue cached by issueDetail;
						// when it is not cached, the exception is swallowed and the content stays
						// unset.
						if (settingBean.getKey().equals("description") && issueId != -1) {
							try {
								String description = findIssue(issueId).getDescription();
								settingBean.setContent(description);
							} catch (Exception e) {
								
							}
						} else {
							settingBean.setContent(((Element) textAreaList.item(0)).getTextContent());
						}
					}
					// The private flag is left out of the returned beans.
					if (!"is_private".equals(settingBean.getKey())) {
						settingBeans.add(settingBean);
					}
				}
				// ===========================================
				// note(part)の場合
				// ===========================================
				final Element note = document.getElementById("issue_notes");
				if (note != null) {
					SettingBean settingBean = new SettingBean();
					String noteKey = note.getAttribute("name");
					
			        // name属性の[]内をキーとして取り出す
					Pattern p = Pattern.compile("\\[.+\\]");
			        Matcher m = p.matcher(noteKey);  

			        // The greedy pattern takes everything from the first "[" to the last "]", then
			        // the brackets are stripped, so "issue[notes]" gives "notes" and "a[b][c]"
			        // gives "bc".
			        while(m.find()){
			        	noteKey = m.group().toString().replaceAll("\\[","");
			        	noteKey = noteKey.replaceAll("\\]","");;
			        }
					
					settingBean.setKey(noteKey);
					// The notes title comes from the first legend element in the parent of the
					// textarea.
					String title = ((Element) ((Element) note.getParentNode()).getElementsByTagName("legend").item(0)).getTextContent();
					settingBean.setTitle(new SpannableString(title));
					settingBeans.add(settingBean);
				}
				
				for (SettingBean bean : settingBeans) {
					for (String key : titleHashMap.keySet()) {
						try {
							if (!TextUtils.isEmpty(bean.getKey())) {
								// This is a substring test on the map key, so a bean key of
								// "status" would also match "status_id"; the loop stops at the
								// first match in HashMap order.
								if (key.contains(bean.getKey())) {
									if (bean.isRequired()) {
										String title = "* "+titleHashMap.get(key);
										SpannableString titleSpannableString = new SpannableString(title);
										titleSpannableString.setSpan(
												new ForegroundColorSpan(Color.parseColor("#bb0000")),0, 1, 0);
										titleSpannableString.setSpan(
												new StyleSpan(Typeface.BOLD), 0, 1,
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										bean.setTitle(titleSpannableString);
									} else {
										String title = titleHashMap.get(key);
										bean.setTitle(new SpannableString(title));
									}
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return settingBeans;
			}
		} catch (Exception e) {
			e.printStackTrace();
			settingBeans = null;
		}
		return settingBeans;
	}

	/**
	 * Collects each option with a value attribute inside the #selected_c list as a value and label
	 * pair; any failure returns the beans gathered so far.
	 */
	public ArrayList<ColumnBean> requestColumnRow(Context context, String url) {
		ArrayList<ColumnBean> columnBeans = new ArrayList<ColumnBean>();

		try {
			NetworkResult result = UsingSessionCookieUtil.getInstance(getContext(), this).getHtmlForm(url);
			if (result.isSuccess()) {
				Document document = XMLUtil.getDocument(result);
				Element selectedColumnElement = document.getElementById("selected_c");
				NodeList optionList = selectedColumnElement.getElementsByTagName("option");
				for (int k = 0; k < optionList.getLength(); k++) {
					if (((Element) optionList.item(k)).hasAttribute("value")) {
						ColumnBean columnBean = new ColumnBean(((Element) optionList.item(k)).getAttribute("value"),((Element) optionList.item(k)).getTextContent());
						columnBeans.add(columnBean);
					}
				}
				return columnBeans;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnBeans;
	}

	/**
	 * Reads the selected option of the #group_by list, then collects one title per group row from
	 * every tr in the page. A done_ratio grouping yields percentages instead of names.
	 */
	public GroupBean requestGroup(Context context, String url) {
		GroupBean group = new GroupBean();
		try {
			NetworkResult result = UsingSessionCookieUtil.getInstance(getContext(), this).getHtmlForm(url);
			if (result.isSuccess()) {

				Document document = XMLUtil.getDocument(result);
				Element groupByElement = document.getElementById("group_by");
				NodeList optionList = groupByElement.getElementsByTagName("option");
				for (int k = 0; k < optionList.getLength(); k++) {
					Element optionElement = ((Element) optionList.item(k));
					if (optionElement.hasAttribute("selected")) {

						group.setSelectedOption(optionElement.getAttribute("value"), optionElement.getTextContent());
					}
				}
				// get row
				NodeList trList = document.getElementsByTagName("tr");

				if (group.getKeyOfSelectedOption().equals("done_ratio")) {
					// レーシオ
					group.setGroupTitleList(groupRatioList(trList));
				} else {
					// 手がかりは名前
					group.setGroupTitleList(groupNameList(trList));
				}
				return group;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("In requestNameOfGroupBy ", "Error: " + e.toString());
		}
		return group;
	}

	/**
	 * Works on rows whose class is exactly "group open". It blanks every span except the one with
	 * class "name", and toggle-all links, then joins the remaining whitespace-separated tokens.
	 * For example, text "My  Group" becomes "MyGroup", because the tokens are joined without
	 * spaces.
	 */
	private ArrayList<String> groupNameList(NodeList trList) {
		ArrayList<String> groupNameList = new ArrayList<String>();
		Element element;
		for (int i = 0; i < trList.getLength(); i++) {
			element = (Element) trList.item(i);
			if (element.getAttribute("class").equals("group open")) {
				// spanをキルする (the group's name stays)
				NodeList spanList = element.getElementsByTagName("span");
				for (int j = 0; j < spanList.getLength(); j++) {
					if (!((Element) spanList.item(j)).getAttribute("class").equals("name")) {
						spanList.item(j).setTextContent("");
					}
				}
				// aをキルする
				NodeList aList = element.getElementsByTagName("a");
				for (int j = 0; j < aList.getLength(); j++) {
					if (((Element) aList.item(j)).getAttribute("class").equals("toggle-all")) {
						aList.item(j).setTextContent("");
					}
				}
				// 残った文字列を連結
				StringTokenizer toknizer = new StringTokenizer(element.getTextContent());
				String completeStr = "";
				while (toknizer.hasMoreElements()) {
					String string = (String) toknizer.nextElement();
					completeStr = completeStr + string;
				}
				groupNameList.add(completeStr);
			}
		}

		return groupNameList;
	}

	/**
	 * For each group row, finds the td with class "closed" inside a table whose class starts with
	 * "progress progress-", and strips its style down to the number. For example, "width: 40%;"
	 * becomes "40". A progress table without that td gives "0", while a row with no progress table
	 * adds an empty string.
	 */
	private ArrayList<String> groupRatioList(NodeList trList) {
		ArrayList<String> groupRatioList = new ArrayList<String>();
		Element element;

		for (int i = 0; i < trList.getLength(); i++) {
			element = (Element) trList.item(i);
			String styleString = "";
			if (element.getAttribute("class").equals("group open")) {
				// tableタグ
				NodeList tableList = element.getElementsByTagName("table");
				for (int j = 0; j < tableList.getLength(); j++) {
					if (((Element) tableList.item(j)).getAttribute("class").startsWith(
							"progress progress-")) {
						// tdタグ
						NodeList tdList = ((Element) tableList.item(j)).getElementsByTagName("td");
						for (int k = 0; k < tdList.getLength(); k++) {
							if (((Element) tdList.item(k)).getAttribute("class").equals("closed")) {
								// ここにwidth:xx;
								styleString = ((Element) tdList.item(k)).getAttribute("style");
								break;
							}
						}
						if (TextUtils.isEmpty(styleString) == true) {
							styleString = "0";
						}
					}
				}
				styleString = styleString.replaceAll("width: ", "").replaceAll("%;", "");
				groupRatioList.add(styleString);
			}
		}

		return groupRatioList;
	}

	/**
	 * 一旦Redmineのサイトからデータを取得するこのメソッドをコールすると、取得完了を待ちます。
	 * 
	 */
	public NetworkResult requestGet(String url) {
		NetworkResult result = new NetworkResult(false, "", 0);
		// ネットワーク未接続の場合は処理をはじく
		if (!SystemUtil.isConnectNetwork(getContext())) {
			result.isNetworkFail = true;
			return result;
		}

		try {
			Log.w("WARN","requestGet "+ url);
			DefaultHttpClient client = new DefaultHttpClient();
			// The first client only supplies default parameters for the one actually used on plain
			// HTTP.
			DefaultHttpClient httpclient = new DefaultHttpClient(client.getParams());
			if (url.contains("https://")) {
				httpclient = getHttpClient();
			}
			HttpRequestBase requestBase = new HttpGet(url);
			if (getSiteKey() == null) {
				// Without an API key the login name and password go out as a Basic header in
				// UTF-8, which is the state before login stores a key.
				requestBase.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(getSiteLoginName(),getSiteLoginPassword()), "UTF-8", false));
			} else {
				requestBase.addHeader("X-Redmine-API-Key", getSiteKey());
			}

			if (isHttpBasicAuthentication) {
				// NO_WRAP keeps the encoded credentials on one header line; getBytes uses the
				// platform default charset.
				requestBase.addHeader("Authorization", "Basic " + Base64.encodeToString((httpBasicId + ":" + httpBasicPw).getBytes(), Base64.NO_WRAP));
			}

			HttpResponse response = httpclient.execute(requestBase);
			String responseString = EntityUtils.toString(response.getEntity());
			Log.w("WARN","Https responseString "+response.getEntity());
			if (response.getStatusLine().getStatusCode() < 400) {
				result = new NetworkResult(true, responseString, response.getStatusLine().getStatusCode());
			} else {
				result = new NetworkResult(false, responseString, response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The content type decides the body: for JSON, content is the text itself; for octet-stream,
	 * it is a file path read through a stream whose length comes from available() on a second
	 * stream. Other content types send no body.
	 */
	private NetworkResult requestPost(String url, String contentType, String content) {
		NetworkResult result = new NetworkResult(false, "", 0);

		// ネットワーク未接続の場合は処理をはじく
		if (!SystemUtil.isConnectNetwork(getContext())) {
			result.isNetworkFail = true;
			return result;
		}
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			DefaultHttpClient httpclient = new DefaultHttpClient(client.getParams());
			if (url.contains("https://")) {
				httpclient = getHttpClient();
			}

			HttpRequestBase requestBase = new HttpPost(url);
			requestBase.setHeader("Content-Type", contentType);
			if (isHttpBasicAuthentication) {
				requestBase.addHeader("Authorization", "Basic " + Base64.encodeToString((httpBasicId + ":" + httpBasicPw).getBytes(), Base64.NO_WRAP));
			}
			if (contentType.equals("application/json")) {
				((HttpPost) requestBase).setEntity(new StringEntity(content, "utf-8"));
			} else if (contentType.equals("application/octet-stream")) {
				((HttpPost) requestBase).setEntity(new InputStreamEntity(new FileInputStream(content), new FileInputStream(content).available()));
			}
			if (getSiteKey() == null) {
				requestBase.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(getSiteLoginName(),getSiteLoginPassword()), "UTF-8", false));
			} else {
				requestBase.addHeader("X-Redmine-API-Key", getSiteKey());
			}

			HttpResponse response = httpclient.execute(requestBase);
			String responseString = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() < 400) {
				result = new NetworkResult(true, responseString, response.getStatusLine().getStatusCode());
			} else {
				result = new NetworkResult(false, responseString, response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Always sends a JSON body. Headers and result handling match requestGet.
	 */
	private NetworkResult requestPut(String url, String content) {
		NetworkResult result = new NetworkResult(false, "", 0);

		// ネットワーク未接続の場合は処理をはじく
		if (!SystemUtil.isConnectNetwork(getContext())) {
			result.isNetworkFail = true;
			return result;
		}
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			DefaultHttpClient httpclient = new DefaultHttpClient(client.getParams());
			if (url.contains("https://")) {
				httpclient = getHttpClient();
			}

			HttpRequestBase requestBase = new HttpPut(url);
			requestBase.setHeader("Content-Type", "application/json");
			if (isHttpBasicAuthentication) {
				requestBase.addHeader("Authorization", "Basic " + Base64.encodeToString((httpBasicId + ":" + httpBasicPw).getBytes(), Base64.NO_WRAP));
			}
			((HttpPut) requestBase).setEntity(new StringEntity(content, "utf-8"));
			if (getSiteKey() == null) {
				requestBase.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(getSiteLoginName(),getSiteLoginPassword()), "UTF-8", false));
			}else {
				requestBase.addHeader("X-Redmine-API-Key", getSiteKey());
			}
			HttpResponse response = httpclient.execute(requestBase);
			// An update answers 204 without a body, so there is no entity to read.
			String responseString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() < 400) {
				result = new NetworkResult(true, responseString, response.getStatusLine().getStatusCode());
			} else {
				result = new NetworkResult(false, responseString, response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends no body; headers and result handling match requestGet.
	 */
	private NetworkResult requestDelete(String url) {
		NetworkResult result = new NetworkResult(false, "", 0);
		
		// ネットワーク未接続の場合は処理をはじく
		if (!SystemUtil.isConnectNetwork(getContext())) {
			result.isNetworkFail = true;
			return result;
		}
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			DefaultHttpClient httpclient = new DefaultHttpClient(client.getParams());
			if (url.contains("https://")) {
				httpclient = getHttpClient();
			}
			HttpRequestBase requestBase = new HttpDelete(url);
			if (getSiteKey() == null) {
				requestBase.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(getSiteLoginName(),getSiteLoginPassword()), "UTF-8", false));
			} else {
				requestBase.addHeader("X-Redmine-API-Key", getSiteKey());
			}
			if (isHttpBasicAuthentication) {
				requestBase.addHeader("Authorization", "Basic " + Base64.encodeToString((httpBasicId + ":" + httpBasicPw).getBytes(), Base64.NO_WRAP));
			}
			HttpResponse response = httpclient.execute(requestBase);
			String responseString = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() < 400) {
				result = new NetworkResult(true, responseString, response.getStatusLine().getStatusCode());
			} else {
				result = new NetworkResult(false, responseString, response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * App内部で保持するFavorite QueryにすでにQuery Nameが存在するかしないか
	 * @param queryName
	 * @return true 存在する
	 */
	public boolean existedQueryName(String queryName) {
		ArrayList<Query> queries = getAppQuery();
		for (int i = 0; i < queries.size(); i++) {
			if (queries.get(i).getName().equals(queryName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * App内部で独自でためているQueryを取得します。 File上にapp_queryと言う名前で保存されています。
	 * 
	 * @return Queryの一覧
	 */
	public ArrayList<Query> getAppQuery() {
		ArrayList<Query> queries = new ArrayList<Query>();
		String appQuery = getFileContent("app_query");
		if (TextUtils.isEmpty(appQuery)) {
			appQuery = "[]";
		}
		try {
			JSONArray array = new JSONArray(appQuery);
			for (int i = 0; i < array.length(); i++) {
				Query query = new Query(array.getJSONObject(i));
				queries.add(query);
			}
			return queries;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queries;
	}
	
	/**
	 * Inserts or replaces by name while keeping the stored order. For example, saving "Mine" into
	 * [A, Mine, B] replaces the middle entry, and saving "C" appends it as a fourth. Returns false
	 * when reading or writing throws.
	 */
	public boolean saveAppQueryInFile(String queryName, String query) {
		try {
			JSONObject queryObject = new JSONObject();
			queryObject.put("name", queryName);
			queryObject.put("query", query);

			String cachedQueryJson = getFileContent("app_query");
			if (TextUtils.isEmpty(cachedQueryJson)) {
				cachedQueryJson = "[]";
			}

			ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
			JSONArray cachedQueryArray = new JSONArray(cachedQueryJson);
			for (int i = 0; i < cachedQueryArray.length(); i++) {
				jsonObjects.add(cachedQueryArray.getJSONObject(i));
			}

			boolean isMatch = false;
			JSONArray queryArray = new JSONArray();
			for (JSONObject jsonObject : jsonObjects) {
				if (queryObject.getString("name").equals(jsonObject.getString("name"))) {
					isMatch = true;
					queryArray.put(queryObject);
				} else {
					queryArray.put(jsonObject);
				}
			}
			if (!isMatch) {
				queryArray.put(queryObject);
			}

			writeFile("app_query", queryArray.toString());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Files live under the files directory in a folder named after the site, so renaming a site
	 * points the caches at a different folder.
	 */
	public void writeFile(String fileName, String content) {
		FileUtil.getInstance().writeFile(context, context.getApplicationContext().getFilesDir()+"/"+getName(), fileName, content);
	}
	
	/**
	 * Callers treat an empty result as "nothing cached" and fall back to the network or to "[]".
	 */
	public String getFileContent(String fileName) {
		return DiskCacher.getFileCacheContent(context, (context.getApplicationContext().getFilesDir()+"/"+getName()), fileName);
	}

	/**
	 * Builds an HTTP/1.1 UTF-8 client with the default SSL socket factory and browser-compatible
	 * hostname checking, registered for http on 80 and https on 443. It uses a thread-safe
	 * connection manager, and falls back to a plain DefaultHttpClient if setup throws.
	 */
	private DefaultHttpClient getHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DefaultHttpClient();
	}

	
}
