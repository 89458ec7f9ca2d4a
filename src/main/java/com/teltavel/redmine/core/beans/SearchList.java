/*
 * Collects search results by reading the site's HTML search page, one page at a time. A caller
 * sets the url with setUrl, then calls loadMore repeatedly. Each call fetches the next page with
 * the session cookie helper and turns each dt/dd pair into a SearchIssue, with search words
 * highlighted. It then reads the total from the page heading and takes the offset for the next
 * request from the creation time of the last hit's issue. isLoadEnded stops fetching once the list
 * holds the total.
 */
package com.teltavel.redmine.core.beans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;

import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class SearchList extends ArrayList<SearchIssue> {
	private Site site;
	/**
	 * -1 means the total is not yet known, so isLoadEnded stays false until a page has been read.
	 */
	private int total = -1;
	private String requestUrl;
	private String loadOffset = null;
	private int page = 1;
	private Context context;
	
	public SearchList(Context context, Site site) {
		this.context = context;
		this.site = site;
	}
	
	public boolean isLoadEnded() {
		return (getTotal() != -1 && getTotal() <= this.size());
	}
	
	public void setUrl(String item) {
		// Searches all words across issues and messages; the item text is put into the q parameter
		// as given.
		this.requestUrl = site.getSiteUrl() + "/search?q=" + item + "&all_words=1&issues=1&messages=1";
	}
	
	public void setUrl(String item, int projectId) {
		this.requestUrl = site.getSiteUrl() + "/projects/" + projectId + "/search?q=" + item + "&all_words=1&issues=1&messages=1";
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	
	@SuppressLint("SimpleDateFormat")
	public SearchList loadMore() {
		// Size before this page, so the catch can drop exactly the items this call added.
		int loaded = this.size();
		try {
			if (!this.isLoadEnded()) {
				NetworkResult result;
				// The first page is requested without an offset; later pages send the offset taken
				// from the previous page and the page number, which Redmine 5 reads instead.
				if (page == 1) {
					result = (UsingSessionCookieUtil.getInstance(context, site).getHtmlForm(requestUrl));
				}else{
					result = (UsingSessionCookieUtil.getInstance(context, site).getHtmlForm(requestUrl + "&offset=" + loadOffset + "&page=" + page));
				}
				
				// A failed request changes nothing, and the same page is asked for on the next
				// call.
				if (result.isSuccess()) {
					Source source = new Source(new StringReader(result.response));
					Element searchElement = source.getElementById("search-results");
					if (searchElement != null) {
						List<Element> dtList = searchElement.getAllElements("dt");
						List<Element> ddList = searchElement.getAllElements("dd");
						// Titles and excerpts are paired by index, the i-th dt with the i-th dd.
						for (int i=0; i<dtList.size(); i++) {
							Element dtElement = dtList.get(i);
							Element ddElement = ddList.get(i);
							SearchIssue searchIssue = new SearchIssue();
							
							if (dtElement.getAllElements("span").size() > 0) {
								searchIssue.setProject(Html.fromHtml(dtElement.getAllElements("span").get(0).getTextExtractor().toString()).toString());
							}
							
							if (dtElement.getAllElements("a").size() > 0 && dtElement.getAllElements("a").get(0).getAttributeValue("href").matches(".*/issues/\\d+")) {
								// The issue id ends the href, e.g. "/issues/42" gives 42. Other
								// hits, such as forum messages, keep the issue id 0.
								searchIssue.setIssueId(Integer.parseInt(dtElement.getAllElements("a").get(0).getAttributeValue("href").replaceAll(".*/issues/", "")));
							}
							
							// search words to highlight, taken from the request url
							String query = Uri.parse(requestUrl).getQueryParameter("q");
							// The search text is split on spaces into words, and each word is
							// highlighted separately.
							String[] querys = query.split(" ");
							
							if (dtElement.getAllElements("a").size() > 0) {
								String title = Html.fromHtml(dtElement.getAllElements("a").get(0).getTextExtractor().toString()).toString();
								SpannableString titleSpannableString = new SpannableString(title);
								for (String q : querys) {
									q = q.replaceAll(" ", "");
									if (q.length() == 0) {
										continue;
									}
									int start = 0;
									// Marks every non-overlapping, case-sensitive occurrence:
									// "abab" with "ab" gets spans at 0-2 and 2-4.
									while (title.indexOf(q, start) != -1) {
										int idx = title.indexOf(q, start);
										titleSpannableString.setSpan(new BackgroundColorSpan(Color.YELLOW),idx, idx+q.length(),0);
										start = idx+q.length();
									}
								}
								searchIssue.setTitle(titleSpannableString);
							}
							
							if (ddElement.getAllElements("span").size() > 0) {
								String content = Html.fromHtml(ddElement.getAllElements("span").get(0).getTextExtractor().toString()).toString();
								SpannableString contentSpannableString = new SpannableString(content);
								for (String q : querys) {
									q = q.replaceAll(" ", "");
									if (q.length() == 0) {
										continue;
									}
									int start = 0;
									while (content.indexOf(q, start) != -1) {
										int idx = content.indexOf(q, start);
										contentSpannableString.setSpan(new BackgroundColorSpan(Color.YELLOW), idx, idx + q.length(),0);
										start = idx+q.length();
									}
								}
								// The whole excerpt is italic, on top of the word highlights.
								contentSpannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, contentSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								searchIssue.setContent(contentSpannableString);
							}
							
							this.add(searchIssue);
						}
						
						Element contentElement = source.getElementById("content");
						String totalString = contentElement.getAllElements("h3").get(0).getTextExtractor().toString();
						// Greedy match from the first "(" to the last ")" in the heading, e.g.
						// "Issues (42)" gives "42". A heading without parentheses leaves the text
						// unparsable, and the exception rolls back the page.
						Pattern pattern = Pattern.compile("\\(.+\\)");
						Matcher matcher = pattern.matcher(totalString);
						
						while(matcher.find()) {
							totalString = matcher.group().toString().replaceAll("\\(", "");
							totalString = totalString.replaceAll("\\)", "");
						}
						
						this.setTotal(Integer.parseInt(totalString));
						
						//다음페이지 불러오기 위해 offset값을 구함.
						SearchIssue searchIssue = this.get(this.size()-1);
						Issue issue = site.findIssue(searchIssue.getIssueId());
						if (issue == null) {
							// When the issue is not in the site's store, it is fetched; if that
							// also gives null, the offset keeps its earlier value.
							issue = site.issueDetail(searchIssue.getIssueId());
						}
						
						SimpleDateFormat format = DateUtil.getSimpleForamt();
						// The offset is written in GMT, matching the UTC reading of created_on in
						// Journal.
						format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						if (issue != null) {
							loadOffset = format.format(issue.getCreatedOn());
						}
						// The page number only advances after a page has been fully read.
						page++;
						
					}else{
						// A page without a results block sets the total to 0, which ends loading
						// for a list still empty.
						this.setTotal(0);
					}
				}
			}
		} catch (Exception e) {
			// Errors are only printed. Items added from this page go, so that another call reads
			// the page again; total may keep its earlier value.
			e.printStackTrace();
			this.removeRange(loaded, this.size());
		}
		
		return this;
	}
}
