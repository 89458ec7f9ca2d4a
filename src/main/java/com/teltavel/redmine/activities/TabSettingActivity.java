/*
 * Shows one checkbox row per tab label and stores each row's state as that tab's visibility flag
 * through PreferenceUtil. onCreate sets PreferenceUtil's context, then builds each row from the
 * stored flags while isFirstLoad blocks saving. Afterwards the shared listener maps the toggled
 * row's tag to its flag and writes it. If that leaves no tab visible, it re-checks the box and
 * restores the flag, so at least one tab stays visible.
 */
package com.teltavel.redmine.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.views.CheckBoxItemView;

import java.util.ArrayList;

public class TabSettingActivity extends BaseActivity {
	
	private LinearLayout layoutSettingView;
	private ArrayList<CheckBoxItemView> checkBoxItemViews;
	private String[] tabNames;
	/**
	 * True only while onCreate builds the rows, so any callback fired during setup writes nothing.
	 */
	private boolean isFirstLoad = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tab_setting);

		putTitle(getString(R.string.term_tab_setting));
		setTabNames();
		// Must come before getChecked below, which reads the flags through PreferenceUtil.
		PreferenceUtil.setContext(TabSettingActivity.this);
		
		checkBoxItemViews = new ArrayList<CheckBoxItemView>();
		
		layoutSettingView = (LinearLayout)findViewById(R.id.layout_setting_view);
		
		
		for(String tabName: tabNames){
			CheckBoxItemView checkBoxItemView = new CheckBoxItemView(TabSettingActivity.this);
			// The starting check state is the stored flag for this label.
			checkBoxItemView.setView(tabName, getChecked(tabName), onCheckedProjectsListener);
			layoutSettingView.addView(checkBoxItemView);
			checkBoxItemViews.add(checkBoxItemView);
		}
		// From here on, check changes are saved.
		isFirstLoad = false;
	}

	private NotificationSettingActivity.OnCheckedProjectsListener onCheckedProjectsListener =new NotificationSettingActivity.OnCheckedProjectsListener() {
		
		@Override
		public void checked(View view) {
			
			if(	!isFirstLoad ) {
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_select);
				
				// The row's tag is compared with each label to choose the flag; a tag matching
				// none saves nothing.
				if(view.getTag().equals(getString(R.string.label_activity))){
					PreferenceUtil.setActivityVisible(checkBox.isChecked());
				}else if(view.getTag().equals(getString(R.string.label_roadmap))){
					PreferenceUtil.setRoadMapVisible(checkBox.isChecked());
				}else if(view.getTag().equals(getString(R.string.label_issues_visibility_all))){
					PreferenceUtil.setAllissueVisible(checkBox.isChecked());
				}else if(view.getTag().equals(getString(R.string.label_watched_issues))){
					PreferenceUtil.setWatchingVisible(checkBox.isChecked());
				}else if(view.getTag().equals(getString(R.string.project_module_news))){
					PreferenceUtil.setNewsVisible(checkBox.isChecked());
				}else if(view.getTag().equals(getString(R.string.label_wiki))){
					PreferenceUtil.setWikiVisible(checkBox.isChecked());
				}
				// Recounts from the stored flags after the write. For example, if only Wiki was
				// visible and it is unchecked, the count is 0, so the box is re-checked and Wiki
				// set back to true.
				if(currentCheckedCount() == 0){
					Toast.makeText(TabSettingActivity.this, getString(R.string.msg_tab_setting), Toast.LENGTH_SHORT).show();
					checkBox.setChecked(true);
					if(view.getTag().equals(getString(R.string.label_activity))){
						PreferenceUtil.setActivityVisible(true);
					}else if(view.getTag().equals(getString(R.string.label_roadmap))){
						PreferenceUtil.setRoadMapVisible(true);
					}else if(view.getTag().equals(getString(R.string.label_issues_visibility_all))){
						PreferenceUtil.setAllissueVisible(true);
					}else if(view.getTag().equals(getString(R.string.label_watched_issues))){
						PreferenceUtil.setWatchingVisible(true);
					}else if(view.getTag().equals(getString(R.string.project_module_news))){
						PreferenceUtil.setNewsVisible(true);
					}else if(view.getTag().equals(getString(R.string.label_wiki))){
						PreferenceUtil.setWikiVisible(true);
					}
				}
			}
		}
	};
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.action_view_setting_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_init) {
			// Reset only calls enabledChecked(true) on each row; no flag is written here directly.
			for(int i=0; i<checkBoxItemViews.size(); i++){
				checkBoxItemViews.get(i).enabledChecked(true);
			}
			return true;
		}
		// Both branches return true, so every menu item counts as handled.
		return true;
	}
	
	private void setTabNames(){
		// The array order sets the on-screen row order; the same getString values serve as the
		// keys in the listener and in getChecked.
		String[] tabNamesTmp = {
				getString(R.string.label_activity),
				getString(R.string.label_roadmap),
				getString(R.string.label_issues_visibility_all),
				getString(R.string.label_watched_issues),
				getString(R.string.project_module_news),
				getString(R.string.label_wiki),
		};
		tabNames = tabNamesTmp;
	}
	
	private int currentCheckedCount(){
		int count = 0;
		for(String name: tabNames){
			if(getChecked(name)){
				count++;
			}
		}
		return count;
	}
	/**
	 * Maps a label to its visibility flag; an unknown label reads as false and is not counted.
	 */
	private boolean getChecked(String name){
		return (name.equals(getString(R.string.label_activity)))?
				PreferenceUtil.isActivityVisible():
	    		(name.equals(getString(R.string.label_roadmap)))?
	    		PreferenceUtil.isRoadMapVisible():
	    		(name.equals(getString(R.string.label_issues_visibility_all)))?
	    		PreferenceUtil.isAllissueVisible():
		    	(name.equals(getString(R.string.label_watched_issues)))?
		    	PreferenceUtil.isWatchingVisible():
		    	(name.equals(getString(R.string.project_module_news)))?
		    	PreferenceUtil.isNewsVisible():
		    	(name.equals(getString(R.string.label_wiki)))?
		    	PreferenceUtil.isWikiVisible():false;

	}
}
