/*
 * Pairs one selected key/value option with a list of group titles. The no-argument constructor
 * starts with empty strings and an empty list. The three-argument one runs it first, then
 * overwrites the key, value and list.
 */
package com.teltavel.redmine.beans;

import java.util.ArrayList;

public class GroupBean {
	
private class SelectedOption {
		private String selectedKey = "";
		private String selectedValue = "";
	}

	private SelectedOption selectedOption;
	private ArrayList<String> groupTitleList;
	
	public GroupBean () {
		selectedOption = new SelectedOption();
		groupTitleList = new ArrayList<String>();
	}
	
	public GroupBean (String key, String value, ArrayList<String> groupList) {
		this();
		selectedOption.selectedKey = key;
		selectedOption.selectedValue = value;
		// Keeps the caller's list object itself, so later changes to it show up here.
		groupTitleList = groupList;
	}
	
	// Getter functions
	public String getKeyOfSelectedOption () {
		return selectedOption.selectedKey;
	}
	
	public String getValueOfSelectedOption () {
		return selectedOption.selectedValue;
	}
	

	// Setter functions
	public void setSelectedOption (String key, String value) {
		selectedOption.selectedKey = key;
		selectedOption.selectedValue = value;
	}
	
	public ArrayList<String> getGroupTitleList() {
		return groupTitleList;
	}

	public void setGroupTitleList(ArrayList<String> groupTitleList) {
		this.groupTitleList = groupTitleList;
	}
	
}
