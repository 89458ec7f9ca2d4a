/*
 * Issue status bean holding only BaseObject's id and name, with toString returning the name so it
 * shows as that name wherever it is rendered as a string.
 */
package com.teltavel.redmine.core.beans;

public class IssueStatus extends BaseObject {

	public IssueStatus() {
		super();
	}

	public IssueStatus(int id, String name) {
		super();
		super.setRemoteId(id);
		super.setName(name);
	}

	public String toString() {
		return getName();
	}

}
