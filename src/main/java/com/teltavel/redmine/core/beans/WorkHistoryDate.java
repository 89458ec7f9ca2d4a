/*
 * Carries one date that WorkHistoryList inserts as a header above the entries sharing that date.
 */
package com.teltavel.redmine.core.beans;

import java.util.Date;

public class WorkHistoryDate extends BaseObject {
	private Date updated;
	
	public WorkHistoryDate(Date updated) {
		setUpdated(updated);
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
