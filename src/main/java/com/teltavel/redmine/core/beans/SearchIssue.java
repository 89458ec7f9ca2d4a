/*
 * Holds one search hit for display: the project label, the issue id (0 unless the hit links to an
 * issue), and a highlighted title and excerpt that SearchList fills in.
 */
package com.teltavel.redmine.core.beans;

import android.text.SpannableString;

public class SearchIssue {
	private String project;
	private SpannableString title;
	private int issueId;
	private SpannableString content;
	
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public SpannableString getTitle() {
		return title;
	}
	public void setTitle(SpannableString title) {
		this.title = title;
	}
	public int getIssueId() {
		return issueId;
	}
	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}
	public SpannableString getContent() {
		return content;
	}
	public void setContent(SpannableString spannableString) {
		this.content = spannableString;
	}
}
