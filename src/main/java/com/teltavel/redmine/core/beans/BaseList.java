/*
 * Paged list of BaseObjects fetched from a site's REST endpoint: callers set the site and
 * requestUrl, then call a load method repeatedly. total holds the server's total_count and starts
 * at FIRST_LOAD, and fSize is set to size() after every load. moreAvailable combines the two to
 * decide whether loadMore or loadAllProject sends another request. loadAllProject also marks child
 * projects with an indent, and loadAll walks issue pages recursively in steps of MAX_LIMIT.
 * Request or JSON errors are printed, and the list keeps whatever it had.
 */
package com.teltavel.redmine.core.beans;

import com.teltavel.redmine.helpers.NetworkResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class BaseList extends ArrayList<BaseObject> {

	/**
	 * Sentinel for "nothing fetched yet", so it counts as more available.
	 */
	public static final int FIRST_LOAD = -1;
	private Site site;
	private String requestUrl;
	private int total = FIRST_LOAD;
	private int fSize = 0;
	private static final int MAX_LIMIT = 100;

	public BaseList() {
		super();
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * True before the first load or while the stored count is below the server total. For example,
	 * 25 of 60 gives true, and 60 of 60 gives false.
	 */
	public boolean moreAvailable() {
		return getSize() < getTotal() || getTotal() == FIRST_LOAD;
	}

	public int getSize() {
		return fSize;
	}

	public void setSize(int size) {
		this.fSize = size;
	}

	/**
	 * Returns to the first-load state, so the next load starts at offset 0 and moreAvailable
	 * allows it.
	 */
	public void destroy() {
		this.clear();
		this.setSize(this.size());
		this.setTotal(FIRST_LOAD);
	}
	
	/**
	 * Keeps fSize in step with the real size after a removal.
	 */
	public void removeProject(Object objectAt) {
		this.remove(objectAt);
		this.setSize(this.size());
	}

	public BaseList loadAllProject() {
		try {
			if (moreAvailable()) {
				// The first request asks for MAX_LIMIT items. Later ones ask for limit=total from
				// the current offset, e.g. ?offset=100&limit=250 after 100 of 250.
				String url = getTotal() == FIRST_LOAD ? getRequestUrl()
						+ "?offset=" + size() + "&limit=" + MAX_LIMIT
						: getRequestUrl() + "?offset=" + size() + "&limit="
								+ getTotal();
				NetworkResult result = getSite().requestGet(url);

				if (result.isSuccess()) {
					JSONObject json = new JSONObject(result.response);
					setTotal(json.getInt("total_count"));
					JSONArray listObject = json.getJSONArray("projects");
					for (int i = 0; i < listObject.length(); i++) {
						BaseObject object = new Project(getSite(), listObject.getJSONObject(i).toString());
						add(object);
					}
				}
				// Runs even when the request failed. A project is indented with four spaces when
				// its parentId equals the remoteId of any project in the list, and the list order
				// is kept.
				BaseList projects = new BaseList();
				for (BaseObject object1 : this) {
					boolean isChild = false;
					Project p1 = (Project) object1;
					for (BaseObject object2 : this) {
						Project p2 = (Project) object2;
						if (p1.getParentId() == p2.getRemoteId()) {
							isChild = true;
							break;
						} 
					}
					if (isChild) {
						p1.setIndent("    ");
					}
					projects.add(p1);
				}
				this.clear();
				this.addAll(projects);
				// Caches only this request's raw JSON under "projects", not the merged list.
				if (result.isSuccess()) {
					getSite().writeFile("projects", result.response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.setSize(this.size());
		return this;
	}

	public BaseList loadMore(String objectName) {
		try {
			if (moreAvailable()) {
				// Joins offset with & or ? depending on whether requestUrl already has a query. No
				// limit is added, so the page size is whatever requestUrl carries or the server
				// returns.
				String url = getRequestUrl().contains("?") ? getRequestUrl()
						+ "&offset=" + size() : getRequestUrl() + "?offset="
						+ size();
				NetworkResult result = getSite().requestGet(url);

				if (result.isSuccess()) {
					JSONObject json = new JSONObject(result.response);
					setTotal(json.getInt("total_count"));
					JSONArray listObject = json.getJSONArray(objectName);
					// objectName picks both the JSON array key and the bean type. "project" is
					// checked first, then "news", and anything else is parsed as Issue.
					if (objectName.contains("project")) {
						for (int i = 0; i < listObject.length(); i++) {
							BaseObject object = new Project(getSite(),
									listObject.getJSONObject(i).toString());
							add(object);
						}
					} else if (objectName.contains("news")) {
						for (int i = 0; i < listObject.length(); i++) {
							BaseObject object = new News(getSite(),
									listObject.getJSONObject(i).toString());
							add(object);
						}
					} else {
						for (int i = 0; i < listObject.length(); i++) {
							BaseObject object = new Issue(getSite(),
									listObject.getJSONObject(i).toString());
							add(object);
						}
					}
				}
				if (result.isSuccess() && objectName.contains("project")) {
					getSite().writeFile("projects", result.response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.setSize(this.size());
		return this;
	}

	public BaseList loadAll() {
		return loadAll(MAX_LIMIT);
	}

	/**
	 * limit marks the end of the window, and offset is limit minus MAX_LIMIT. requestUrl must
	 * already have a query string, since parameters are joined with &.
	 */
	public BaseList loadAll(int limit) {
		try {
			String url = getRequestUrl() + "&offset=" + (limit - MAX_LIMIT) + "&limit=" + MAX_LIMIT;
			NetworkResult result = getSite().requestGet(url);

			if (result.isSuccess()) {
				JSONObject json = new JSONObject(result.response);
				setTotal(json.getInt("total_count"));
				JSONArray listObject = json.getJSONArray("issues");
				for (int i = 0; i < listObject.length(); i++) {
					BaseObject object = new Issue(getSite(), listObject
							.getJSONObject(i).toString());
					add(object);
				}

				// With total 230, requests go to offsets 0, 100, 200 and 300, and the recursion
				// stops once total no longer exceeds the offset.
				if (getTotal() > (limit - MAX_LIMIT)) {
					return loadAll(limit + MAX_LIMIT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.setSize(this.size());
		return this;
	}

}
