/*
 * Holds one query filter: a key and display name plus OptionBean lists for operators, values,
 * selected and available columns, and groups. Every list starts empty rather than null. Each
 * setter stores the given list reference itself, so a setter can make a list null.
 */
package com.teltavel.redmine.beans;

import java.util.ArrayList;

public class FilterBean {
	private String key;
	private String name;

	/**
	 * Getters hand out these same list objects. Code that adds to a returned list changes this
	 * bean directly, with no setter call.
	 */
	private ArrayList<OptionBean> operator = new ArrayList<OptionBean>();
	private ArrayList<OptionBean> values = new ArrayList<OptionBean>();
	private ArrayList<OptionBean> selectedColumns = new ArrayList<OptionBean>();
	private ArrayList<OptionBean> availableColumns = new ArrayList<OptionBean>();
	private ArrayList<OptionBean> groups = new ArrayList<OptionBean>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<OptionBean> getOperator() {
		return operator;
	}

	public void setOperator(ArrayList<OptionBean> operator) {
		this.operator = operator;
	}

	public ArrayList<OptionBean> getValues() {
		return values;
	}

	public void setValues(ArrayList<OptionBean> values) {
		this.values = values;
	}

	public ArrayList<OptionBean> getSelectedColumns() {
		return selectedColumns;
	}

	public void setSelectedColumns(ArrayList<OptionBean> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}

	public ArrayList<OptionBean> getAvailableColumns() {
		return availableColumns;
	}

	public void setAvailableColumns(ArrayList<OptionBean> availableColumns) {
		this.availableColumns = availableColumns;
	}

	public ArrayList<OptionBean> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<OptionBean> groups) {
		this.groups = groups;
	}

}
