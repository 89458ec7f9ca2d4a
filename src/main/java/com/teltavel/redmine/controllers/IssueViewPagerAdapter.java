/*
 * Builds one project's tab titles from the site's permissions and the user's preferences, then
 * maps each title back to a fragment when the pager asks for a page. The title string is the only
 * link between a position and its fragment: getItem compares names.get(position) with the same
 * string resources the constructor added, so a new tab needs a matching entry in both places. Each
 * fragment is created once and cached in a field. The reload and refresh methods forward only to
 * fragments that already exist.
 */
package com.teltavel.redmine.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.fragments.IssueListFragment;
import com.teltavel.redmine.fragments.NewsListFragment;
import com.teltavel.redmine.fragments.RoadmapFragment;
import com.teltavel.redmine.fragments.WatchingIssueListFragment;
import com.teltavel.redmine.fragments.WikiPageFragment;
import com.teltavel.redmine.fragments.WorkHistoryFragment;
import com.teltavel.redmine.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * This Adapter creates the Fragments,
 * representing each page, as they are needed.
 */
public class IssueViewPagerAdapter extends FragmentPagerAdapter {

	private FragmentActivity context;
	private ArrayList<String> names;
	private IssueListFragment allIssueListFragment;
	private WatchingIssueListFragment watchingIssueListFragment;
	private WorkHistoryFragment workHistoryFragment;
	private WikiPageFragment mainWikiFragment;
	private NewsListFragment newsListFragment;
	private RoadmapFragment roadMapFragment;
	private Site site;
	private int projectId;

	public IssueViewPagerAdapter(FragmentManager fm, FragmentActivity context,
			Site site, int projectid) {
		super(fm);
		this.context = context;
		this.site = site;
		this.projectId = projectid;
		// PreferenceUtil receives the context before any of the is...Visible checks below are
		// called.
		PreferenceUtil.setContext(context);
		// The order of the adds fixes the tab order: activity, roadmap, all issues, watched, news,
		// wiki. For example, with only news and wiki enabled the count is 2 and position 0 is
		// news.
		names = new ArrayList<String>();

		if (site.isHasPermission(projectId, "view_issues")
				&& PreferenceUtil.isActivityVisible()) {
			names.add(context.getString(R.string.label_activity));
		}

		if (site.isHasPermission(projectId, "view_issues")
				&& PreferenceUtil.isRoadMapVisible()) {
			names.add(context.getString(R.string.label_roadmap));
		}

		if (site.isHasPermission(projectId, "view_issues")
				&& PreferenceUtil.isAllissueVisible()) {
			names.add(context
					.getString(R.string.label_issues_visibility_all));
		}

		if (site.isHasPermission(projectId, "view_issues")
				&& PreferenceUtil.isWatchingVisible()) {
			names.add(context.getString(R.string.label_watched_issues));
		}

		// News is the only tab gated by preference alone, with no site permission check.
		if (PreferenceUtil.isNewsVisible()) {
			names.add(context.getString(R.string.project_module_news));
		}

		if (site.isHasPermission(projectId, "view_wiki_pages")
				&& PreferenceUtil.isWikiVisible()) {
			names.add(context.getString(R.string.label_wiki));
		}
	}

	/**
	 * Matches by the localized title, since names holds only strings and not fragment types.
	 */
	public boolean checkAllIssueExisted() {
		return names.contains(context.getString(R.string.label_issues_visibility_all));
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller also change the tab count and
	 * titles.
	 */
	public ArrayList<String> getNames() {
		return names;
	}

	/**
	 * A null field means the tab is absent or getItem has not built it yet, and then the call is
	 * skipped. This holds for every reload method below.
	 */
	public void loadActivitiesAndNews() {
		if (newsListFragment != null) {
			newsListFragment.loadNews();
		}

		if (workHistoryFragment != null) {
			workHistoryFragment.loadWorkHistories();
		}
	}

	public void reloadIssueList() {
		if (allIssueListFragment != null) {
			allIssueListFragment.reloadList(true);
		}
	}

	public void refreshIssueList() {
		if (allIssueListFragment != null) {
			allIssueListFragment.refreshList();
		}
	}

	public void reloadWatchIssueList() {
		if (watchingIssueListFragment != null) {
			watchingIssueListFragment.reloadList();
		}
	}

	public void reloadWikiPage() {
		if (mainWikiFragment != null) {
			mainWikiFragment.reloadPage();
		}
	}

	public void reloadRoadMap() {
		if (roadMapFragment != null) {
			roadMapFragment.displayView();
		}
	}

	public WikiPageFragment getWikiPage() {
		return mainWikiFragment;
	}

	/**
	 * POSITION_NONE makes ViewPager drop and re-request every page whenever notifyDataSetChanged
	 * is called.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		// Stays null, and null is returned, if the title matches none of the six labels.
		BaseFragment fragment = null;
		if (names.get(position).equals(
				context.getString(R.string.label_issues_visibility_all))) {
			// Created only on first request and then reused, so the reload methods and later
			// getItem calls reach the same instance.
			if (allIssueListFragment == null) {
				allIssueListFragment = IssueListFragment.getInstance(context,
						site.getName(), projectId);
			}
			fragment = allIssueListFragment;
		} else if (names.get(position).equals(
				context.getString(R.string.label_watched_issues))) {
			if (watchingIssueListFragment == null) {
				watchingIssueListFragment = WatchingIssueListFragment
						.getInstance(context, site.getName(), projectId);
			}
			fragment = watchingIssueListFragment;
		} else if (names.get(position).equals(
				context.getString(R.string.label_roadmap))) {
			if (roadMapFragment == null) {
				roadMapFragment = RoadmapFragment.getInstance(context,
						site.getName(), projectId);
			}
			fragment = roadMapFragment;
		} else if (names.get(position).equals(
				context.getString(R.string.label_activity))) {
			if (workHistoryFragment == null) {
				workHistoryFragment = WorkHistoryFragment.getInstance(context,
						site.getName(), projectId);
			}
			fragment = workHistoryFragment;
		} else if (names.get(position).equals(
				context.getString(R.string.label_wiki))) {
			if (mainWikiFragment == null) {
				mainWikiFragment = WikiPageFragment.getInstance(context,
						site.getName(), projectId);
			}
			fragment = mainWikiFragment;
		} else if (names.get(position).equals(
				context.getString(R.string.project_module_news))) {
			if (newsListFragment == null) {
				newsListFragment = NewsListFragment.getInstance(context,
						site.getName(), projectId);
			}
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
