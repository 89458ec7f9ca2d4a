package com.teltavel.redmine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/** The local Redmine that .ci/start-redmine runs, and what the tests need around it. */
public class Redmine {
	public static final String URL = System.getProperty("redmine.url", "http://127.0.0.1:3000");
	/** The same Redmine behind a proxy that asks for HTTP basic authentication (proxy/proxypw). */
	public static final String PROXY_URL = System.getProperty("redmine.proxy.url", "http://127.0.0.1:3001");

	/** A name no other test or run has used. */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** A REST call as admin; the answer's JSON, or null when the body is empty. */
	public static JSONObject api(String method, String path, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:admin".getBytes(), Base64.NO_WRAP));
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		if (code >= 400) {
			throw new IllegalStateException(method + " " + path + ": " + code + " " + body);
		}
		return body.size() == 0 ? null : new JSONObject(body.toString("UTF-8"));
	}

	/** A new project with admin as its Manager, so the app's permission checks pass; its id. */
	public static int project(String name) throws Exception {
		JSONObject project = new JSONObject().put("name", name).put("identifier", name.toLowerCase(Locale.US));
		int id = api("POST", "/projects.json", new JSONObject().put("project", project).toString())
				.getJSONObject("project").getInt("id");
		JSONObject membership = new JSONObject().put("user_id", 1).put("role_ids", new JSONArray().put(3));
		api("POST", "/projects/" + id + "/memberships.json", new JSONObject().put("membership", membership).toString());
		return id;
	}

	/** A new issue in the project with the given fields besides project_id and subject; its id. */
	public static int issue(int projectId, String subject, JSONObject fields) throws Exception {
		JSONObject issue = (fields == null ? new JSONObject() : fields).put("project_id", projectId).put("subject", subject);
		return api("POST", "/issues.json", new JSONObject().put("issue", issue).toString())
				.getJSONObject("issue").getInt("id");
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** As waitUntil, with the main looper's clock going on, for what the screens post delayed. */
	public static void await(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/**
	 * Waits until no AsyncTask has run for 100 ms and the main looper is idle, so nothing spills
	 * into the next test (a task handed to a new pool thread counts as neither active nor queued
	 * for a moment).
	 */
	public static void settle() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60000;
		long done;
		do {
			waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle());
			done = pool.getCompletedTaskCount();
			Thread.sleep(100);
		} while ((done != pool.getCompletedTaskCount() || pool.getActiveCount() > 0
				|| !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
	}

	/** The first view of the type in the tree, depth first; null when there is none. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of the view with that id; null when the tree has no such view. */
	public static String text(View root, int id) {
		View view = root.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Every text in the tree, depth first, each followed by a line break. */
	public static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	/** Saves a site as the add-site dialog does, with the app's own Site. */
	public static Site addSite(Context context, String name, String url, String login, String password) {
		Site.allSites(context);
		Site site = new Site(context, name, url, null);
		site.setSiteLoginName(login);
		site.setSiteLoginPassword(password);
		site.save();
		Site.allSites(context);
		return Site.findSite(context, name);
	}

	/** A saved site for admin that has logged in as a tap on it in SiteListActivity does. */
	public static Site loggedInSite(Context context, String name) {
		Site site = addSite(context, name, URL, "admin", "admin");
		if (site.login() != 200) {
			throw new AssertionError("login failed");
		}
		return site;
	}

	/**
	 * Clears the app's static caches, which outlive one test's application in Robolectric.
	 */
	public static void reset() throws Exception {
		setStatic(PreferenceUtil.class, "_preference", null);
		setStatic(Site.class, "allSites", null);
		setStatic(Site.class, "preferences", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
