/*
 * Named record for an issue tracker; toString returns its name for display in lists.
 */
package com.teltavel.redmine.core.beans;

public class Tracker extends BaseObject {
	
	public Tracker() {
		super();
	}
	
	public Tracker(int id, String name) {
		super();
		super.setRemoteId(id);
		super.setName(name);
	}

	@Override
	public String toString() {
		return getName();
	}
}
