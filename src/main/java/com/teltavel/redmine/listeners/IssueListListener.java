/*
 * Callback for a tapped status control, passing tag, index and view.
 */
package com.teltavel.redmine.listeners;

import android.view.View;

public interface IssueListListener {
	public void onClickStatus(int viewTag, int index, View target);
}
