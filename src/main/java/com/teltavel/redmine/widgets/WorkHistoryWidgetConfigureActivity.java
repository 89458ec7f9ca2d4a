/*
 * Lets the user choose a site for a work-history home-screen widget before the widget is placed.
 * onCreate reads the widget id, then builds a list of site names that starts with a blank entry
 * and puts it in a spinner. Picking a non-blank entry stores that name and starts a background
 * login check, which clears the choice unless the login returns 200. The Save menu item stores the
 * chosen name for this widget id, redraws the widget and returns RESULT_OK. The Cancel item only
 * finishes.
 */
package com.teltavel.redmine.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.core.beans.Site;

import java.util.ArrayList;

public class WorkHistoryWidgetConfigureActivity extends Activity {
	
	private int INIT_POSITION_OF_SITE_SPINNER = 0;
	
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ArrayList<String> siteNameList;
	private String selectedSiteName = null;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// This is set first, so the host gets a cancelled result if the activity finishes before
		// Save succeeds.
		setResult(RESULT_CANCELED);

        setContentView(R.layout.work_history_widget_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
		// Without a widget id there is nothing to configure, so the activity closes with the
		// cancelled result.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {
			initializeAdapter();
			setSiteSpinner();
		}
		
		return;
	}
	
	private void initializeAdapter() {
    	ArrayList<Site> sites = Site.allSites(getApplicationContext());
    	siteNameList = new ArrayList<String>();
    	// The blank option sits at position 0, so each site name is at its spinner position, and
    	// the listener treats 0 as "no site".
    	siteNameList.add(getString(R.string.actionview_instancetag_blank_option));
    	for(int i = 0; i < sites.size(); i++) {
    		siteNameList.add(sites.get(i).getName());
    	}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.widgets_config_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.cancel) finish();
    	else if(item.getItemId() == R.id.save) saveInfo();
    	return false;
    };
	
	private void saveInfo() {
		// While no site is chosen, or after a failed login check has cleared it, Save does nothing
		// and the activity stays open.
		if(selectedSiteName != null) {
			WorkHistoryWidget.saveWorkHistoryWidgetConfigurationInPreference(
					getApplicationContext(), mAppWidgetId, selectedSiteName);
			
			// Make an instance of WorkHistoryWidget and update the target widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	        WorkHistoryWidget workHistoryWidget = new WorkHistoryWidget();
			workHistoryWidget.updateWidget(getApplicationContext(), appWidgetManager, mAppWidgetId);
			
			// Make the result OK
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        setResult(RESULT_OK, resultValue);
	        
	        finish();
		}
	}
	
	private void setSiteSpinner() {
    	Spinner siteSpinner = (Spinner) findViewById(R.id.site_spinner);
    	ArrayAdapter<String> siteSpinnerAdapter = new ArrayAdapter<String>(
    			getApplicationContext(), R.layout.simple_spinner_list_item, siteNameList);
    	siteSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_list_item);
    	siteSpinner.setAdapter(siteSpinnerAdapter);
    	siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			// Each time a site is picked, a new login check starts for that name.
    			if(position != 0) {
    				selectedSiteName = siteNameList.get(position);
    				// Check that the selected site can be logged in to
    				new CheckWhetherSiteCanBeLogged().execute();
    			}
    			else selectedSiteName = null;
    		}
    		public void onNothingSelected(AdapterView<?> parent) {}
    	});
    	// Starts on the blank option, so no site is chosen until the user picks one.
    	siteSpinner.setSelection(INIT_POSITION_OF_SITE_SPINNER);
    }
	
	private class CheckWhetherSiteCanBeLogged extends AsyncTask<Void, Integer, Integer> {
        protected Integer doInBackground(Void... params) {
        	// Runs off the UI thread and looks up the site by the name chosen; login() gives back
        	// a status code.
        	Site site = Site.findSite(getApplicationContext(), selectedSiteName);
        	return site.login();
        }
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
         	// Any status other than 200 shows a login-failure message and clears the choice, so
         	// Save is ignored until a site that passes the check is picked.
         	if(result != 200) {
         		Toast.makeText(getApplicationContext(), getString(R.string.term_login_failure), Toast.LENGTH_LONG).show();
        		selectedSiteName = null;
         	}
        }
    }
}
