/*
 * A drawer layout that keeps the context it was created with. The constructor taking a context and
 * a name also stores that name; the other constructors leave it null.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomDrawerLayout extends DrawerLayout {

	private Context context;
	private String siteName;

	public CustomDrawerLayout(Context context, String siteName) {
		super(context);
		this.context = context;
		this.siteName = siteName;
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
}
