/*
 * Named record for an issue priority, built from remote id and name.
 */
package com.teltavel.redmine.core.beans;

public class Priority extends BaseObject {
	public Priority(){
		super();
	}
	public Priority(int id, String name) {
		super();
		super.setRemoteId(id);
		super.setName(name);
	}
}
