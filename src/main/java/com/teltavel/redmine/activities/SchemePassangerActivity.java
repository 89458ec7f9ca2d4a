/*
 * Handles a custom-scheme link whose query parameters describe a wiki page. When type is wiki, it
 * normally opens WikiDetailActivity with the project id, title and site name. When the link names
 * IssueActivity as its caller, it instead parks the id and title in the static data field without
 * starting a new screen. Either way it then finishes.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.os.Bundle;

import com.teltavel.redmine.bases.BaseActivity;

public class SchemePassangerActivity extends BaseActivity {
	public static WikiData data;
	public class WikiData{
		public int projectId;
		public String wikiTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getData().getQueryParameter("type");
		
		if("wiki".equals(action)) {
			// 위키 페이지 요청 처리
			int projectId = Integer.parseInt(getIntent().getData().getQueryParameter("projectId"));
			String wikiTitle = getIntent().getData().getQueryParameter("wikiTitle");
			
			if(!isStartedInIssueActivity()) {
				Intent wikiIntent = new Intent(this, WikiDetailActivity.class);
				wikiIntent.putExtra("projectId", projectId);
				wikiIntent.putExtra("wikiTitle", wikiTitle);
				wikiIntent.putExtra("siteName", getIntent().getData().getQueryParameter("siteName"));
				startActivity(wikiIntent);
			}else {
				data = new WikiData();
				data.projectId = projectId;
				data.wikiTitle = wikiTitle;
			}
			finish();
		}
	}
	
	/**
	 * True only when the callActivity parameter equals IssueActivity's fully qualified class name.
	 */
	private boolean isStartedInIssueActivity() {
		return IssueActivity.class.getName().equals(getIntent().getData().getQueryParameter("callActivity"));
	}
}
