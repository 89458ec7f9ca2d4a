/*
 * Named record for a member role, built from remote id and name.
 */
package com.teltavel.redmine.core.beans;

public class Role extends BaseObject {
	public Role() {
		super();
	}	
	
	public Role(int id, String name) {
		super.setRemoteId(id);
		super.setName(name);
	}
}
