/*
 * Pages backwards through an activity feed into one list that mixes WorkHistoryDate headers and
 * WorkHistoryContent entries. Each loadMore requests requestUrl with the session atom key and a
 * from= date taken from dateOffset. It appends unseen entries, with a header wherever the date
 * changes. It then moves dateOffset one day before the last added entry, so the next call fetches
 * older items. requestUrl must be set before the first load. clearHistory empties the list and
 * resets the cursor to now.
 */
package com.teltavel.redmine.core.beans;

import android.content.Context;

import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.utils.XMLUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkHistoryList extends ArrayList<BaseObject> {

	private Context context;
	private Site site;
	private String requestUrl;
	/**
	 * The cursor for the from= parameter; it starts at the current time.
	 */
	private Calendar dateOffset = Calendar.getInstance();

	private static final int MAX_RETRY = 30;
	private int retryCount = 0;
	/**
	 * Only when this is set do empty pages trigger day-by-day retries. Nothing here resets it to
	 * false, and clearHistory leaves both it and isEnd as they are.
	 */
	private boolean isContinuationLoad = false;
	private boolean isEnd = false;

	public WorkHistoryList(Context context, Site site) {
		this.context = context;
		this.site = site;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public WorkHistoryList loadMore() {
		return loadMore(null);
	}

	public void setContinuationLoad() {
		isContinuationLoad = true;
	}
	
	public boolean getContinuationLoad() {
		return isContinuationLoad;
	}
	
	public boolean getIsEnd() {
		return isEnd;
	}
	public void setIsEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public void clearHistory() {
		clear();
		dateOffset = Calendar.getInstance();
		retryCount = 0;
	}
	
	public WorkHistoryList loadMore(String rawSelectedDate) {
		SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();

		// An unparseable date is printed and ignored, and the cursor keeps its value.
		if (rawSelectedDate != null) {
			try {
				dateOffset.setTime(format.parse(rawSelectedDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		String url = getRequestUrl() + "?key="
				+ UsingSessionCookieUtil.getInstance(context, site).getAtomKey()
				+ "&from=" + format.format(dateOffset.getTime());

		NetworkResult networkResult = site.requestGet(url);
		// The response is parsed unless the network failed without success; only isNetworkFail
		// true with isSuccess false skips it.
		if (!networkResult.isNetworkFail || networkResult.isSuccess) {
			Document document = XMLUtil.getDocument(networkResult);
			if (document != null) {
				NodeList nodeList = document.getElementsByTagName("entry");

				try {
					if (nodeList.getLength() == 0) {
						if (isContinuationLoad) {
							// Step back one day and retry until entries appear or the limit is reached
							if(retryCount < MAX_RETRY) {
								dateOffset.add(Calendar.DATE, -1);
								retryCount++;
								// Each retry is a fresh request made through recursion. After 30
								// empty pages in a row isEnd is set, and retryCount stays at 30.
								// Later empty pages then end at once, until clearHistory or a page
								// with entries resets the count.
								return loadMore();
							} else {
								setIsEnd(true);
							}
						}
						return this;
					} else {
						boolean isNew = false;
						for (int i = 0; i < nodeList.getLength(); i++) {
							String rawDate = XMLUtil.getValue((Element) nodeList.item(i), "updated");
							// Parsed with the same format used for from=, so the headers and the
							// cursor share its granularity.
							Date date = format.parse(rawDate);

							// A server that ignores from= sends the same entries again; each
							// entry (named by its <id>) is added once.
							WorkHistoryContent content = new WorkHistoryContent((Element) nodeList.item(i));
							if (holds(content.getId())) {
								continue;
							}
							// A header goes wherever the date differs from the entries above.
							if (!date.equals(lastHeaderDate())) {
								add(new WorkHistoryDate(date));
							}
							dateOffset.setTime(date);
							add(content);
							isNew = true;
						}
						// A page with nothing new ends the list.
						if (!isNew) {
							setIsEnd(true);
						}
						// If the last new entry is on day D, the next request asks from D minus
						// one day. A page with no new entries still moves the cursor back a day.
						dateOffset.add(Calendar.DATE, -1);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				retryCount = 0;
			}
		}
		return this;
	}

	private boolean holds(String id) {
		for (BaseObject object : this) {
			if (object instanceof WorkHistoryContent && ((WorkHistoryContent) object).getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the newest header's date, or null when there is none, so the first entry added
	 * always gets a header.
	 */
	private Date lastHeaderDate() {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i) instanceof WorkHistoryDate) {
				return ((WorkHistoryDate) get(i)).getUpdated();
			}
		}
		return null;
	}
}
