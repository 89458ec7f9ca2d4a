package com.teltavel.redmine.beans;

import android.text.SpannableString;

import java.util.ArrayList;

/**
 * One field of the issue create/edit form. type is 0 for text, 1 for a select and 2 for a date.
 * Equality stays identity, because beans are map keys while their content changes.
 */
public class SettingBean {
	private String key;
	private SpannableString title;
	private int type = 0;
	private String content = "";
	private boolean required;
	private ArrayList<OptionBean> options = new ArrayList<OptionBean>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public SpannableString getTitle() {
		return title;
	}

	public void setTitle(SpannableString title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public ArrayList<OptionBean> getOptions() {
		return options;
	}

	public void addOption(OptionBean option) {
		options.add(option);
	}
}
