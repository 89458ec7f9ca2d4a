package com.teltavel.redmine.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.teltavel.redmine.consts.StringConsts;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

/**
 * Redmine's web session beside the REST API, for the pages that the API does not serve: it logs
 * in through the login form, keeps the session cookie per site, and logs in again when a page
 * comes back as the login form.
 */
public class UsingSessionCookieUtil {
	/** Set once an Atom key was read off a logged-in page, so scraped columns can be trusted. */
	public static boolean isAtomKeyExist = false;

	private static final HashMap<String, UsingSessionCookieUtil> instances = new HashMap<String, UsingSessionCookieUtil>();

	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private Site site;

	public static synchronized UsingSessionCookieUtil getInstance(Context context, Site site) {
		UsingSessionCookieUtil instance = instances.get(site.getName());
		if (instance == null) {
			instance = new UsingSessionCookieUtil();
			instances.put(site.getName(), instance);
		}
		instance.site = site;
		return instance;
	}

	/** Logs in to the web UI with the site's login and password; true when Redmine accepted them. */
	public synchronized boolean isExistSessionCookie() {
		try {
			cookieStore.clear();
			NetworkResult loginPage = request(new HttpGet(site.getSiteUrl() + "/login"));
			Element token = Jsoup.parse(loginPage.response).selectFirst("input[name=authenticity_token]");
			if (token == null) {
				return false;
			}
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("authenticity_token", token.attr("value")));
			form.add(new BasicNameValuePair("username", site.getSiteLoginName()));
			form.add(new BasicNameValuePair("password", site.getSiteLoginPassword()));
			HttpPost post = new HttpPost(site.getSiteUrl() + "/login");
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = execute(post);
			EntityUtils.consume(response.getEntity());
			// A wrong password shows the form again with 200; success redirects away from it.
			return response.getStatusLine().getStatusCode() == 302
					&& !response.getFirstHeader("Location").getValue().contains("/login");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * GETs a page with the session. HTML comes back as well-formed XHTML, so that the callers'
	 * XML parser reads it; other bodies, such as Atom, come as they are. Never null.
	 */
	public NetworkResult getHtmlForm(String url) {
		NetworkResult result = request(new HttpGet(url));
		if (result.response.contains("id=\"login-form\"") && isExistSessionCookie()) {
			result = request(new HttpGet(url));
		}
		return result;
	}

	/** The user's Atom key, read once off the activity page and then kept in the site's cache. */
	public String getAtomKey() {
		String key = site.getFileContent(StringConsts.FILE_ATOM_KEY);
		if (TextUtils.isEmpty(key)) {
			Matcher matcher = Pattern.compile("\\.atom\\?key=(\\w+)").matcher(
					getHtmlForm(site.getSiteUrl() + "/activity").response);
			if (matcher.find()) {
				key = matcher.group(1);
				site.writeFile(StringConsts.FILE_ATOM_KEY, key);
			}
		}
		isAtomKeyExist = !TextUtils.isEmpty(key);
		return key;
	}

	/** Tries the site through a proxy that asks for HTTP basic authentication. */
	public boolean loginHttpBasicAuthentication(String id, String pw) {
		try {
			HttpGet get = new HttpGet(site.getSiteUrl() + "/login");
			get.addHeader("Authorization", "Basic " + Base64.encodeToString((id + ":" + pw).getBytes(), Base64.NO_WRAP));
			HttpResponse response = new DefaultHttpClient().execute(get);
			EntityUtils.consume(response.getEntity());
			return response.getStatusLine().getStatusCode() < 400;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private HttpResponse execute(HttpRequestBase request) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cookieStore);
		if (site.isHttpBasicAuthentication) {
			request.addHeader("Authorization", "Basic " + Base64.encodeToString((site.httpBasicId + ":" + site.httpBasicPw).getBytes(), Base64.NO_WRAP));
		}
		return client.execute(request);
	}

	private NetworkResult request(HttpRequestBase request) {
		try {
			HttpResponse response = execute(request);
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			if (entity != null && entity.getContentType() != null
					&& entity.getContentType().getValue().contains("text/html")) {
				Document document = Jsoup.parse(body);
				document.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
						.escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
				body = document.outerHtml();
			}
			int code = response.getStatusLine().getStatusCode();
			return new NetworkResult(code < 400, body, code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new NetworkResult(false, "", 0);
	}
}
