/*
 * Shows the app name and the installed versionName together in one TextView.
 */
package com.teltavel.redmine.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.teltavel.redmine.R;

/**
 * The app-info screen: the app's name and version.
 */
public class CreditTitleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_credit);
		setTitle(R.string.term_app_info);

		// Stays empty if the package info can't be read, which leaves the name with a trailing
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.text_app_info)).setText(getString(R.string.app_name) + " " + version);
	}
}
