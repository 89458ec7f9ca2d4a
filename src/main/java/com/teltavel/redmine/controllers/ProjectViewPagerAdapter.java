/*
 * Site-wide pager with four fixed tabs: activity, projects, queries and news, whose titles are set
 * once in the constructor. getItem turns a position's title back into a fragment type by comparing
 * it with the same string resources, so the order of adds sets both the tab order and each page's
 * content. Unlike the per-project pager, every getItem call builds a new fragment instance and
 * overwrites the matching field. No other method in this class reads those fields.
 */
package com.teltavel.redmine.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.fragments.AllNewsListFragment;
import com.teltavel.redmine.fragments.AllQueryListFragment;
import com.teltavel.redmine.fragments.AllWorkHistoryFragment;
import com.teltavel.redmine.fragments.ProjectListFragment;

import java.util.ArrayList;

/**
 * This Adapter creates the Fragments,
 * representing each page, as they are needed.
 */
public class ProjectViewPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<String> names;
	private AllWorkHistoryFragment activityFragment;
	private ProjectListFragment projectListFragment;
	private AllNewsListFragment newsListFragment;
	private AllQueryListFragment queryListFragment;
	private Site site;
	private FragmentActivity activity;

	public ProjectViewPagerAdapter(FragmentActivity activity,
			FragmentManager fm, Site site) {
		super(fm);
		this.activity = activity;
		this.site = site;
		names = new ArrayList<String>();
		// Positions come out as 0 activity, 1 projects, 2 queries, 3 news.
		names.add(activity.getString(R.string.label_activity));
		names.add(activity.getString(R.string.label_project));
		names.add(activity.getString(R.string.label_query));
		names.add(activity.getString(R.string.project_module_news));
	}

	@Override
	public Fragment getItem(int position) {
		// Stays null if a title matches none of the four labels.
		BaseFragment fragment = null;
		if (names.get(position).equals(activity.getString(R.string.label_project))) {
			// FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
			// for that position, so a new instance is made only then.
			projectListFragment = ProjectListFragment.getInstance(activity, site.getName());
			fragment = projectListFragment;
		} else if (names.get(position).equals(activity.getString(R.string.label_activity))) {
			activityFragment = AllWorkHistoryFragment.getInstance(activity,
					site.getName());
			fragment = activityFragment;
		} else if (names.get(position).equals(activity.getString(R.string.label_query))) {
			queryListFragment = AllQueryListFragment.getInstance(activity,
					site.getName());
			fragment = queryListFragment;
		} else if (names.get(position).equals(activity.getString(R.string.project_module_news))) {
			newsListFragment = AllNewsListFragment.getInstance(activity,
					site.getName());
			fragment = newsListFragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return names.get(position);
	}

}
