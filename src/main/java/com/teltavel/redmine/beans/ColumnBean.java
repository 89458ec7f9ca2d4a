package com.teltavel.redmine.beans;

/**
 * One selected issue-list column, e.g. key "tracker" or "cf_5" with its display name.
 */
public class ColumnBean {
	private String key;
	private String name;

	public ColumnBean(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}
}
