/*
 * Builds one activity entry from an XML feed element. It reads the title, id, updated time, author
 * name and email, a gravatar URL from the email's MD5, and the issue number found in the id. The
 * HTML content is flattened to plain text with one line per paragraph. A paragraph holding an
 * image gives that image's src instead of its text. Exceptions are printed and swallowed, so
 * fields after a failing step keep their defaults.
 */
package com.teltavel.redmine.core.beans;

import android.net.ParseException;
import android.text.TextUtils;

import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.StringUtils;
import com.teltavel.redmine.utils.XMLUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkHistoryContent extends BaseObject {
	private String title;
	private String id;
	private Date updated;
	private String content;
	private String email;
	private String gravatarUrl;
	private int issueId;
	
	public WorkHistoryContent(Element element) {
		try {
			setTitle(XMLUtil.getValue(element, "title"));
			setId(XMLUtil.getValue(element, "id"));
			// The updated time is read as UTC.
			SimpleDateFormat format = DateUtil.getSimpleForamt();
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				setUpdated(format.parse(XMLUtil.getValue(element, "updated")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String rawContent = XMLUtil.getValue(element, "content");
			
			// The content is an HTML fragment. Wrapping it in one <html> root lets it parse as a
			// single document. A fragment that is not well-formed (a bare "<") gives no lines.
			Document document = XMLUtil.getDocument("<html>" + rawContent + "</html>");
			// With no parsed document, the paragraphs are looked up under the entry element itself
			// instead.
			NodeList nodeList = document == null ? element.getElementsByTagName("p")
					: document.getElementsByTagName("p");
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element pElement = (Element)nodeList.item(i);
				NodeList imgList = pElement.getElementsByTagName("img");
				// Only the first img in a paragraph is used, and that paragraph's text is dropped.
				// For a paragraph "Fixed" followed by one with img src a.png, the result is
				// "Fixed\n\!a.png\!". An image paragraph that comes first gets no \! markers.
				if(imgList.getLength() == 0) {
					// The separator depends on whether the builder is still empty, not on the
					// index. Empty leading paragraphs therefore add nothing, and the next
					// non-empty one opens the string.
					if (TextUtils.isEmpty(builder.toString())) {
						builder.append(pElement.getTextContent());						
					} else {
						builder.append("\n" + pElement.getTextContent());
					}
				} else {
					if (TextUtils.isEmpty(builder.toString())) {
						builder.append(((Element)imgList.item(0)).getAttribute("src"));						
					} else {
						builder.append("\n" + "\\!" + ((Element)imgList.item(0)).getAttribute("src") + "\\!");
					}
				}
			}
			setContent(builder.toString());
			
			// The author's name is stored as the base object's name, taken from the first author
			// element.
			setName(XMLUtil.getValue((Element)element.getElementsByTagName("author").item(0), "name"));
			setEmail(XMLUtil.getValue((Element)element.getElementsByTagName("author").item(0), "email"));
			setGravatarUrl("http://gravatar.com/avatar/" + StringUtils.md5Hex(getEmail()) + "?s=100");
			
			// For example, an id ending "issues/123" gives issue id 123. With no match, issueId
			// stays 0.
			Pattern pattern = Pattern.compile(".+(issues/)[0-9]+");
			Matcher reg = pattern.matcher(getId()); 
			
			if(reg.find()){
				// The greedy pattern strips everything through the last issues/, leaving only the
				// digits. A number beyond int range makes parseInt throw, and issueId then stays
				// 0.
				String issueIdString= reg.group(0).replaceAll(".+(issues/)","");
				setIssueId(Integer.parseInt(issueIdString));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getGravatarUrl() {
		return gravatarUrl;
	}
	public void setGravatarUrl(String gravatarUrl) {
		this.gravatarUrl = gravatarUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Date getUpdated() {
		return updated;
	}
	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	public int getIssueId() {
		return issueId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}
	
}
