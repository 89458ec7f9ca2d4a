/*
 * Stores the app's settings in the default shared preferences behind static typed put and get
 * helpers, each of which obtains the store through instance() and commits every write at once.
 * Most setters and getters are one-line wrappers that pair a key constant with a default. Per-site
 * notification choices and per-project query settings are kept as JSON text: their setters read
 * the current string, rebuild it with one site or project replaced, and write the whole string
 * back. The store is cached lazily in a static field, so a context must reach the class through
 * setContext, getInstance or instance(Context) before the first helper runs.
 */
package com.teltavel.redmine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.Project;
import com.teltavel.redmine.core.beans.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtil {
    /**
     * Cached store shared by every static helper; volatile so the double-checked locking in
     * instance() sees a fully published value. Once set, contexts passed to later factory calls
     * are ignored.
     */
    private static volatile SharedPreferences _preference;
    /**
     * Read by instance() to build the store and by getAppVersionCode; it stays null until
     * setContext is called.
     */
    public static Context context;

    public static final String KEY_SESSION_COOKIE = "key_session_cookie";

    public static final String KEY_NOTIFICATION_ENABLED = "key_notification_enabled";

    public static final String KEY_SELECT_ALL_VISIBLE = "key_select_all_visible";

    /**
     * Private, so the main page count is reached only through the two instance methods below.
     */
    private static final String KEY_MAIN_PAGE_COUNT = "key_main_page_count";

    public static final String KEY_ACTIVITY_VISIBLE = "key_activity_visible";

    public static final String KEY_ROADMAP_VISIBLE = "key_roadmap_visible";

    public static final String KEY_ALL_ISSUES_VISIBLE = "key_all_issues_visible";

    public static final String KEY_WATCHING_ISSUE_VISIBLE = "key_watching_issue_visible";

    public static final String KEY_NEWS_VISIBLE = "key_news_visible";

    public static final String KEY_WIKI_VISIBLE = "key_wiki_visible";

    public static final String KEY_FONT_SIZE = "key_font_size";

    public static final String KEY_START_TIME = "key_start_time";

    public static final String KEY_END_TIME = "key_end_time";

    public static final String KEY_PROJECT_ID = "key_project_id";

    /**
     * Holds a JSON array with one object per site, each mapping the site name to an object of
     * project name to boolean, for example [{"SiteA":{"Proj1":true,"Proj2":false}}].
     */
    public static final String KEY_NOTIFCATION_PROJECTS = "key_notification_projects";

    public static final String KEY_FINAL_SELECTED_SITE = "key_selected_site";

    public static final String KEY_PURCHASE_PRO_VERSION = "key_purchase_pro_version";

    public static final String KEY_APP_CODE = "key_app_code";

    public static final String KEY_CLEAR_CACHE_APP_CODE = "key_compare_app_code";
    
    /**
     * This key and the three below each hold a JSON array of objects with a project id under "key"
     * plus one value field: "isUse" here and for the app-query key, "query" for the append key,
     * and "name" for the query name key.
     */
    public static final String KEY_USE_QUERY_ALL_ISSUE = "key_use_query";
    
    public static final String KEY_USE_QUERY_ALL_ISSUE_USE_APPQUERY = "key_use_query_use_appquery";
    
    public static final String KEY_APPEND_QUERY = "key_sort_append_query";
    
    public static final String KEY_QUERY_NAME = "key_query_name";

    private static PreferenceUtil _instance;

    /**
     * Caches the store from the given context if none is cached yet and returns one shared
     * instance; the instance has no fields of its own, and its two methods read and write the same
     * static store as everything else.
     */
    public static PreferenceUtil getInstance(Context context) {
        if (_preference == null) {
            _preference = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (_instance == null) {
            _instance = new PreferenceUtil();
        }
        return _instance;
    }

    /**
     * Double-checked lazy init that builds the store from the static context field, so setContext
     * must have run unless the store is already cached.
     */
    public static SharedPreferences instance() {
        if (_preference == null) {
            synchronized (PreferenceUtil.class) {
                if (_preference == null) {
                    _preference = PreferenceManager.getDefaultSharedPreferences(context);
                }
            }
        }
        return _preference;
    }

    /**
     * Same as instance() but takes the context directly, so it can be the very first call without
     * setContext.
     */
    public static SharedPreferences instance(Context context) {
        if (_preference == null) {
            synchronized (PreferenceUtil.class) {
                if (_preference == null) {
                    _preference = PreferenceManager.getDefaultSharedPreferences(context);
                }
            }
        }
        return _preference;
    }

    public static void setContext(Context contextP) {
        context = contextP;
    }

    public static void setAppVersionCode(int versionCode) {
        put(KEY_APP_CODE, versionCode);
    }

    /**
     * Instance method, reached only through getInstance; the count defaults to 0 when never
     * stored.
     */
    public void setMainPageCount(int value) {
        put(KEY_MAIN_PAGE_COUNT, value);
    }

    public int getMainPageCount() {
        return get(KEY_MAIN_PAGE_COUNT, 0);
    }

    /**
     * A stored -1, or no value at all, means not yet recorded: the current version is read from
     * SystemUtil using the static context, persisted, and read back, so later calls return the
     * stored value without asking SystemUtil again.
     */
    public static int getAppVersionCode() {
        if (get(KEY_APP_CODE, -1) == -1) {
            setAppVersionCode(SystemUtil.versionCode(context));
        }
        return get(KEY_APP_CODE, -1);
    }

    public static void setClearAppCode(int versionCode) {
        put(KEY_CLEAR_CACHE_APP_CODE, versionCode);
    }

    public static int getClearAppCode() {
        return get(KEY_CLEAR_CACHE_APP_CODE, -1);
    }

    public static void setPurchaseProVersion(boolean versionCode) {
        put(KEY_PURCHASE_PRO_VERSION, versionCode);
    }

    public static boolean getPurchaseProVersion() {
        return get(KEY_PURCHASE_PRO_VERSION, false);
    }

    public static void setSelectedSiteName(String siteName) {
        put(KEY_FINAL_SELECTED_SITE, siteName);
    }

    /**
     * Returns null when no site has been selected, since get(String) defaults to null.
     */
    public static String getSelectedSiteName() {
        return get(KEY_FINAL_SELECTED_SITE);
    }

    public static void setSessionCookie(String cookie) {
        put(KEY_SESSION_COOKIE, cookie);
    }

    public static String getSessionCookie() {
        return get(KEY_SESSION_COOKIE);
    }

    public static void setNotificationEnabled(boolean isEnabled) {
        put(KEY_NOTIFICATION_ENABLED, isEnabled);
    }

    public static boolean isNotificationEnabled() {
        // Notifications and each visibility flag below default to true when never set.
        return get(KEY_NOTIFICATION_ENABLED, true);
    }

    public static void setSelectAllVisible(boolean Visible) {
        put(KEY_SELECT_ALL_VISIBLE, Visible);
    }

    public static boolean isSelectAllVisible() {
        return get(KEY_SELECT_ALL_VISIBLE, true);
    }

    public static void setActivityVisible(boolean Visible) {
        put(KEY_ACTIVITY_VISIBLE, Visible);
    }

    public static boolean isActivityVisible() {
        return get(KEY_ACTIVITY_VISIBLE, true);
    }

    public static void setRoadMapVisible(boolean Visible) {
        put(KEY_ROADMAP_VISIBLE, Visible);
    }

    public static boolean isRoadMapVisible() {
        return get(KEY_ROADMAP_VISIBLE, true);
    }

    public static void setAllissueVisible(boolean Visible) {
        put(KEY_ALL_ISSUES_VISIBLE, Visible);
    }

    public static boolean isAllissueVisible() {
        return get(KEY_ALL_ISSUES_VISIBLE, true);
    }

    public static void setWatchingVisible(boolean Visible) {
        put(KEY_WATCHING_ISSUE_VISIBLE, Visible);
    }

    public static boolean isWatchingVisible() {
        return get(KEY_WATCHING_ISSUE_VISIBLE, true);
    }

    public static void setNewsVisible(boolean Visible) {
        put(KEY_NEWS_VISIBLE, Visible);
    }

    public static boolean isNewsVisible() {
        return get(KEY_NEWS_VISIBLE, true);
    }

    public static void setWikiVisible(boolean Visible) {
        put(KEY_WIKI_VISIBLE, Visible);
    }

    public static boolean isWikiVisible() {
        return get(KEY_WIKI_VISIBLE, true);
    }

    public static void setFontSize(int size) {
        put(KEY_FONT_SIZE, size);
    }

    public static int getFontSize() {
        // -1 means no font size has been chosen yet.
        return get(KEY_FONT_SIZE, -1);
    }

    public static void setStartTime(int hour) {
        put(KEY_START_TIME, hour);
    }

    public static int getStartTime() {
        // Defaults are 9 and 18 when unset; the setters apply no range check.
        return get(KEY_START_TIME, 9);
    }

    public static void setEndTime(int hour) {
        put(KEY_END_TIME, hour);
    }

    public static int getEndTime() {
        return get(KEY_END_TIME, 18);
    }

    public static void setPauseProjectId(int projectId) {
        put(KEY_PROJECT_ID, projectId);
    }

    public static int getPauseProjectId() {
        // -1 when no project id has been stored.
        return get(KEY_PROJECT_ID, -1);
    }

    /**
     * Merges the site's current project list into the stored notification JSON: projects in result
     * keep a previously saved choice, new ones start false, and projects no longer in result are
     * dropped. For example, saved {"A":true,"B":true} with result A, C becomes
     * {"A":true,"C":false}. Every element of result must be a Project because of the cast below.
     */
    public static void setNotificationProjects(final Context context, final Site site,
            final BaseList result) {
        // Sets the static context so the reads and writes below can build the store if it is not
        // cached yet.
        setContext(context);
        JSONObject beforeProjects = null;
        JSONArray saveSiteArray = new JSONArray();
        JSONArray siteArray;
        try {
            siteArray = new JSONArray(getNotificationProjects());

            // Only the first entry naming this site supplies the earlier choices.
            for (int i = 0; i < siteArray.length(); i++) {
                if (siteArray.getJSONObject(i).has(site.getName())) {
                    beforeProjects = siteArray.getJSONObject(i).getJSONObject(site.getName());
                    break;
                }
            }

            JSONObject saveSiteObject = new JSONObject();
            JSONObject saveProjectsObject = new JSONObject();
            for (BaseObject object : result) {
                Project project = (Project) object;
                if (null != beforeProjects && beforeProjects.has(project.getName())) {
                    saveProjectsObject.put(project.getName(),
                            beforeProjects.getBoolean(project.getName()));
                } else {
                    saveProjectsObject.put(project.getName(), false);
                }
            }

            saveSiteObject.put(site.getName(), saveProjectsObject);

            // Rebuilds the array in its original order, putting the new site object in place of
            // each entry that names the site and copying the others; a site seen for the first
            // time is appended at the end.
            boolean isMatch = false;
            for (int j = 0; j < siteArray.length(); j++) {
                if (siteArray.getJSONObject(j).has(site.getName())) {
                    saveSiteArray.put(saveSiteObject);
                    isMatch = true;
                } else {
                    saveSiteArray.put(siteArray.getJSONObject(j));
                }
            }

            if (!isMatch) {
                saveSiteArray.put(saveSiteObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setNotificationProjects(saveSiteArray.toString());
    }

    /**
     * Replaces the site's project map outright with the given names and flags, discarding earlier
     * choices; the arrays are parallel, so selectedProjects needs at least as many entries as
     * projectNames or the indexing fails.
     */
    public static void setNotificationProjects(final Context context, final Site site,
            final String[] projectNames, final boolean[] selectedProjects) {
        setContext(context);
        JSONArray siteArray;
        JSONArray saveSiteArray = new JSONArray();
        JSONObject saveSiteObject = new JSONObject();
        JSONObject saveProjectsObject = new JSONObject();

        try {
            for (int i = 0; i < projectNames.length; i++) {
                saveProjectsObject.put(projectNames[i], selectedProjects[i]);
            }

            saveSiteObject.put(site.getName(), saveProjectsObject);

            // Same replace-or-append merge as the other overload, leaving other sites untouched
            // and in order.
            siteArray = new JSONArray(getNotificationProjects());
            boolean isMatch = false;
            for (int j = 0; j < siteArray.length(); j++) {
                if (siteArray.getJSONObject(j).has(site.getName())) {
                    saveSiteArray.put(saveSiteObject);
                    isMatch = true;
                } else {
                    saveSiteArray.put(siteArray.getJSONObject(j));
                }
            }

            if (!isMatch) {
                saveSiteArray.put(saveSiteObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setNotificationProjects(saveSiteArray.toString());
    }

    /**
     * Overwrites the whole stored string; the two overloads above rebuild it before calling this.
     */
    public static void setNotificationProjects(final String projects) {
        put(KEY_NOTIFCATION_PROJECTS, projects);
    }

    public static String getNotificationProjects() {
        // Returns "[]" when nothing is stored or the value is empty, so callers can parse it
        // straight into a JSONArray.
        return TextUtils.isEmpty(get(KEY_NOTIFCATION_PROJECTS)) ? "[]" : get(KEY_NOTIFCATION_PROJECTS);
    }
    
    /**
     * Upserts the flag for one project: entries with this project id are removed and the new one
     * appended, so the updated project moves to the end, e.g. entries for 1 and 2 become 2 then 1
     * after setting 1. A parse or missing-key failure is logged and nothing is written.
     */
    public static void setIsQueryInAllIssueAppQuery(int projectId, boolean isUse){
        try {
            JSONArray jArray;
            // An unset or empty value starts a fresh array instead of reaching the parser.
            if(TextUtils.isEmpty(getIsQueryInAllIssueAppQuery())){
                jArray = new JSONArray();
            } else {
                jArray = new JSONArray(getIsQueryInAllIssueAppQuery());
            }
            
            JSONObject obj = new JSONObject();
            obj.put("key", projectId);
            obj.put("isUse", isUse);
            
            ArrayList<JSONObject> objects = new ArrayList<JSONObject>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject tempObj = jArray.getJSONObject(i);
                objects.add(tempObj);
            }
            
            for(int i = 0; i < objects.size(); i ++){
                if(objects.get(i).getInt("key") == projectId){
                    objects.remove(i);
                }
            }
            
            // Builds the array from the remaining objects before appending the new entry last.
            JSONArray finalArray = new JSONArray(objects);
            finalArray.put(obj);
            
            put(KEY_USE_QUERY_ALL_ISSUE_USE_APPQUERY, finalArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getIsQueryInAllIssueAppQuery() {
        return get(KEY_USE_QUERY_ALL_ISSUE_USE_APPQUERY);
    }
    
    /**
     * Scans every entry without stopping, so the last one with this project id wins; with no match
     * the empty object has no "isUse", getBoolean throws, and the catch turns that into false.
     */
    public static boolean getIsQueryInAllIssueAppQuery(int projectId){
        // Unlike getIsQueryInAllIssue(int), there is no empty check here; the stored value goes
        // straight to the parser, and any failure there also ends in false.
        String queries = get(KEY_USE_QUERY_ALL_ISSUE_USE_APPQUERY);
        try {
            JSONArray jArray = new JSONArray(queries);
            JSONObject obj = new JSONObject();

            for (int i = 0; i < jArray.length(); i++) {
                if (projectId == jArray.getJSONObject(i).getInt("key")) {
                    obj = jArray.getJSONObject(i);
                }
            }
            return obj.getBoolean("isUse");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    
    /**
     * Same upsert as the app-query variant, written under KEY_USE_QUERY_ALL_ISSUE.
     */
    public static void setIsQueryInAllIssue(int projectId, boolean isUse){
        try {
            JSONArray jArray;
            if(TextUtils.isEmpty(getIsQueryInAllIssue())){
                jArray = new JSONArray();
            } else {
                jArray = new JSONArray(getIsQueryInAllIssue());
            }
            
            JSONObject obj = new JSONObject();
            obj.put("key", projectId);
            obj.put("isUse", isUse);
            
            ArrayList<JSONObject> objects = new ArrayList<JSONObject>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject tempObj = jArray.getJSONObject(i);
                objects.add(tempObj);
            }
            
            for(int i = 0; i < objects.size(); i ++){
                if(objects.get(i).getInt("key") == projectId){
                    objects.remove(i);
                }
            }
            
            JSONArray finalArray = new JSONArray(objects);
            finalArray.put(obj);
            
            put(KEY_USE_QUERY_ALL_ISSUE, finalArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getIsQueryInAllIssue() {
        return get(KEY_USE_QUERY_ALL_ISSUE);
    }
    
    /**
     * Returns false when nothing is stored, when the project has no entry, or when parsing fails;
     * the last matching entry wins.
     */
    public static boolean getIsQueryInAllIssue(int projectId){
        String queries = get(KEY_USE_QUERY_ALL_ISSUE);
        try {
            if(!TextUtils.isEmpty(queries)){
                JSONArray jArray = new JSONArray(queries);
                JSONObject obj = new JSONObject();
    
                for (int i = 0; i < jArray.length(); i++) {
                    if (projectId == jArray.getJSONObject(i).getInt("key")) {
                        obj = jArray.getJSONObject(i);
                    }
                }
                return obj.getBoolean("isUse");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Upserts the query string for one project, moving its entry to the end of the stored array as
     * the other setters do.
     */
    public static void setProjectQuery(int projectId, String query){
        try {
            JSONArray jArray;
            if(TextUtils.isEmpty(getProjectQuery())){
                jArray = new JSONArray();
            } else {
                jArray = new JSONArray(getProjectQuery());
            }
            
            JSONObject obj = new JSONObject();
            obj.put("key", projectId);
            obj.put("query", query);
            
            ArrayList<JSONObject> objects = new ArrayList<JSONObject>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject tempObj = jArray.getJSONObject(i);
                objects.add(tempObj);
            }
            
            for(int i = 0; i < objects.size(); i ++){
                if(objects.get(i).getInt("key") == projectId){
                    objects.remove(i);
                }
            }
            
            JSONArray finalArray = new JSONArray(objects);
            finalArray.put(obj);
            
            put(KEY_APPEND_QUERY, finalArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getProjectQuery(){
        return get(KEY_APPEND_QUERY);
    }
    
    /**
     * Returns the last stored query for the project, or the empty string when nothing is stored,
     * no entry matches (getString on the empty object throws), or parsing fails.
     */
    public static String getProjectQuery(int projectId){
        String queries = get(KEY_APPEND_QUERY);
        String string = "";
        try {
            if(!TextUtils.isEmpty(queries)){
                JSONArray jArray = new JSONArray(queries);
                JSONObject obj = new JSONObject();
    
                for (int i = 0; i < jArray.length(); i++) {
                    if (projectId == jArray.getJSONObject(i).getInt("key")) {
                        obj = jArray.getJSONObject(i);
                    }
                }
                return obj.getString("query");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }
    
    /**
     * Same upsert, storing the name under "name".
     */
    public static void setProjectQueryName(int projectId, String name){
        try {
            JSONArray jArray;
            if(TextUtils.isEmpty(getProjectQueryName())){
                jArray = new JSONArray();
            } else {
                jArray = new JSONArray(getProjectQueryName());
            }
            
            JSONObject obj = new JSONObject();
            obj.put("key", projectId);
            obj.put("name", name);
            
            ArrayList<JSONObject> objects = new ArrayList<JSONObject>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject tempObj = jArray.getJSONObject(i);
                objects.add(tempObj);
            }
            
            for(int i = 0; i < objects.size(); i ++){
                if(objects.get(i).getInt("key") == projectId){
                    objects.remove(i);
                }
            }
            
            JSONArray finalArray = new JSONArray(objects);
            finalArray.put(obj);
            
            put(KEY_QUERY_NAME, finalArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getProjectQueryName(){
        return get(KEY_QUERY_NAME);
    }
    
    /**
     * Mirrors getProjectQuery(int) for names: the empty string on no value, no match or a parse
     * failure.
     */
    public static String getProjectQueryName(int projectId){
        String queries = get(KEY_QUERY_NAME);
        String string = "";
        try {
            if(!TextUtils.isEmpty(queries)){
                JSONArray jArray = new JSONArray(queries);
                JSONObject obj = new JSONObject();
    
                for (int i = 0; i < jArray.length(); i++) {
                    if (projectId == jArray.getJSONObject(i).getInt("key")) {
                        obj = jArray.getJSONObject(i);
                    }
                }
                return obj.getString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * commit writes to storage synchronously, and its success result is ignored.
     */
    public static void put(String key, String value) {
        SharedPreferences p = instance();
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key is absent, unlike getWithNullToBlank, which returns "".
     */
    public static String get(String key) {
        SharedPreferences p = instance();
        return p.getString(key, null);
    }

    public static String getWithNullToBlank(String key) {
        SharedPreferences p = instance();
        return p.getString(key,"");
    }

    public static void put(String key, boolean value) {
        SharedPreferences p = instance();
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * SharedPreferences throws ClassCastException if the key was stored with another type, so each
     * key must always be written through the same typed put.
     */
    public static boolean get(String key, boolean defaultValue) {
        SharedPreferences p = instance();
        return p.getBoolean(key, defaultValue);
    }

    public static void put(String key, int value) {
        SharedPreferences p = instance();
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * The default applies only when the key is absent; a key stored as a boolean or string throws
     * instead.
     */
    public static int get(String key, int defaultValue) {
        SharedPreferences p = instance();
        return p.getInt(key, defaultValue);
    }
}
