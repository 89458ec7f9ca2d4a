/*
 * Shows a project's wiki pages as a drill-down stack: wikiDatas holds one entry per visited page,
 * the last entry is the page on screen, and a horizontal breadcrumb row mirrors that stack with
 * one title view per entry. Loads start from getWikiPage or showSelectedWikiVersion, which run
 * WikiDetailAsyncTask. Its background step picks the main page, a titled page or a version by the
 * shape of the stack. onPostExecute fills the top entry, adds a crumb unless isBack or isReload is
 * set, and renders the text. Back, crumb taps, reloads, version picks and failed loads all trim or
 * edit the stack before fetching again.
 */
package com.teltavel.redmine.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.SchemePassangerActivity;
import com.teltavel.redmine.activities.WikiCreateAndEditActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.WikiDetail;
import com.teltavel.redmine.views.TextileTextView;

import java.util.ArrayList;

public class WikiPageFragment extends BaseFragment {

	/**
	 * Navigation stack: the entry at index i matches the breadcrumb view with id i and its
	 * separator with id i + 1000.
	 */
	public ArrayList<WikiData> wikiDatas = new ArrayList<WikiData>();

	private ProgressBar progressBar;
	private LinearLayout breadCrumbLayout;
	private HorizontalScrollView breadScroll;
	private TextileTextView textWikiDetail;
	private ScrollView wikiContainer;
	private LinearLayout emptyLayout;
	/**
	 * getInstance sets it on its own fragment, and onCreateView fills it from getActivity() only
	 * when it is still null.
	 */
	private FragmentActivity parentActivity;
	/**
	 * isBack and isReload tell onPostExecute not to append a breadcrumb, because the page being
	 * shown is already on the stack; both are cleared after a successful load.
	 */
	private boolean isBack = false;
	private boolean isReload = false;
	/**
	 * Marks an entry whose version has not been read yet; it is also the version argument
	 * getWikiPage passes to the task.
	 */
	private static final int DEFAULT_VALUE = -1;

	private int projectId;

	private WikiDetail wiki;
	private Site site;
	private WikiData wikiData = new WikiData();


	public static WikiPageFragment getInstance(FragmentActivity activity, String siteName, int projectId) {
		Bundle bundle = new Bundle();
		bundle.putString("siteName", siteName);
		bundle.putInt("projectId", projectId);
		WikiPageFragment fragment = new WikiPageFragment();
		fragment.parentActivity = activity;
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (parentActivity == null) {
			parentActivity = getActivity();
		}
		site = Site.findSite(parentActivity, getArguments().getString("siteName"));
		projectId = getArguments().getInt("projectId");

		View view = inflater.inflate(R.layout.fragment_wiki_page, container, false);

		this.breadCrumbLayout = (LinearLayout) view.findViewById(R.id.layout_breadcrumb);
		this.breadScroll = (HorizontalScrollView) view.findViewById(R.id.scroll_breadcrumb);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		this.emptyLayout = (LinearLayout) view.findViewById(R.id.layout_empty_message);
		this.wikiContainer = (ScrollView) view.findViewById(R.id.container_wiki);
		// Pushing the unloaded root entry makes the first task take the wikiMain branch, since the
		// stack then has one entry whose version is DEFAULT_VALUE.
		wikiDatas.add(wikiData);

		this.textWikiDetail = (TextileTextView)view.findViewById(R.id.text_wiki_content);
		this.textWikiDetail.setWikiTextMode();

		getWikiPage();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// SchemePassangerActivity.data is a static handoff; it is cleared right after copying, so
		// the same link is pushed only once even if the fragment resumes again. The new entry
		// keeps version DEFAULT_VALUE, so onPostExecute fills it from the loaded page.
		if(SchemePassangerActivity.data != null) {
			WikiData wikiData = new WikiData();
			wikiData.projectId = SchemePassangerActivity.data.projectId;
			wikiData.wikiTitle = SchemePassangerActivity.data.wikiTitle;
			SchemePassangerActivity.data = null;

			wikiDatas.add(wikiData);
			getWikiPage();
		}
	}

	public void reloadPage() {
		if(wikiDatas.size() != 0) {
			// Resetting the top version to DEFAULT_VALUE makes onPostExecute reread title and
			// version from the fresh result; with a single entry it also sends the task back to
			// wikiMain.
			wikiDatas.get(wikiDatas.size() - 1).version = DEFAULT_VALUE;
		}
		
		isReload = true;
		getWikiPage();
	}

	public void loadFirstPage() {
		// Pops only the top entry, and only when a parent exists, so the root page is never
		// removed; its crumb and separator are found by the ids they got when pushed, e.g. with
		// three entries ids 2 and 1002.
		if(wikiDatas.size() > 1) {
			TextView delCrumb = (TextView) breadCrumbLayout.findViewById(wikiDatas.size() - 1);
			TextView delNext = (TextView) breadCrumbLayout.findViewById(wikiDatas.size() - 1 + 1000);
			breadCrumbLayout.removeView(delCrumb);
			breadCrumbLayout.removeView(delNext);

			isBack = true;
			wikiDatas.remove(wikiDatas.size() - 1);
			getWikiPage();
		}
	}

	private void getWikiPage() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();

		new WikiDetailAsyncTask().execute(DEFAULT_VALUE);
	}

	public void showWikiEditActivity() {
		if(wikiDatas.size() > 0) {
			Intent intent = new Intent(parentActivity, WikiCreateAndEditActivity.class);
			intent.putExtra("wikiTitle", wikiDatas.get(wikiDatas.size() - 1).wikiTitle);
			intent.putExtra("projectId", wikiDatas.get(wikiDatas.size() - 1).projectId);
			intent.putExtra("siteName", site.getName());
			parentActivity.startActivityForResult(intent, EDIT_WIKI);
		} else {
			Toast.makeText(getActivity(), R.string.label_no_data, Toast.LENGTH_SHORT).show();
		}
	}

	public String[] getWikiVersions() {
		String[] wikiVersions = null;
		// Version N yields N labels numbered 1 to N, e.g. version 3 gives three items; the result
		// is null while the top entry is unloaded (version -1) or the stack is empty.
		if(wikiDatas.size() > 0 && wikiDatas.get(wikiDatas.size() - 1).version > 0) {
			wikiVersions = new String[wikiDatas.get(wikiDatas.size() - 1).version];
			for (int i = 1; i <= wikiDatas.get(wikiDatas.size() - 1).version; i++) {
				wikiVersions[i - 1] = parentActivity.getString(R.string.label_history) + " : " + i;
			}
		}
		return wikiVersions;
	}

	public int getSelectedWikiVersionPosition() {
		// Index into the array from getWikiVersions; after a normal load it is version - 1, the
		// newest label.
		return wikiDatas.get(wikiDatas.size() - 1).selectedPosition;
	}

	public void showSelectedWikiVersion(int position) {
		wikiDatas.get(wikiDatas.size() - 1).selectedPosition = position;
		// Positions are zero-based while versions start at 1, so position 2 fetches version 3;
		// isBack keeps a crumb from being added, and since the top version is not DEFAULT_VALUE
		// its stored data is left unchanged.
		isBack = true;
		new WikiDetailAsyncTask().execute(position + 1);
	}

	private class WikiDetailAsyncTask extends AsyncTask<Integer, Integer, WikiDetail> {

		@Override
		protected WikiDetail doInBackground(Integer... params) {
			// Four cases by stack shape: one unloaded entry loads the main page; one loaded entry
			// loads its title at version params[0]; more entries load the top entry's title; an
			// empty stack yields null, which onPostExecute treats as a failure.
			return ((wikiDatas.size() == 1) && (wikiDatas.get(0).version == DEFAULT_VALUE)) ? site.wikiMain(projectId) :
				   ((wikiDatas.size() == 1) && (wikiDatas.get(0).version != DEFAULT_VALUE)) ? site.wiki(projectId, wikiDatas.get(0).wikiTitle, params[0]) :
				   (wikiDatas.size() > 0) ? site.wiki(projectId, wikiDatas.get(wikiDatas.size() - 1).wikiTitle, params[0]) :
						   				    null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(WikiDetail result) {
			// A null result or a missing parent activity takes the failure branch.
			if((result != null) && (parentActivity != null)) {
				wiki = result;
				WikiData currentData = wikiDatas.get(wikiDatas.size() - 1);
				// Only an unloaded entry is filled, so picking an older version does not overwrite
				// the stored version count.
				if(currentData.version == DEFAULT_VALUE) {
					currentData.projectId = projectId;
					currentData.wikiTitle = wiki.getTitle();
					currentData.version = wiki.getVersion();
					currentData.selectedPosition = wiki.getVersion() - 1;
				}
				
				if(!isBack && !isReload) {
					TextView nextText = new TextView(parentActivity);
					nextText.setText(" \u00BB ");
					// The separator id is the entry index plus 1000 so it stays apart from crumb
					// ids; it is added only for non-root pages, so the row never starts with a
					// separator.
					nextText.setId(wikiDatas.size() - 1 + 1000);
					
					final TextView crumbText = new TextView(parentActivity);
					crumbText.setText(currentData.wikiTitle);
					crumbText.setClickable(true);
					crumbText.setTextSize(17);
					crumbText.setPadding(0, 6, 0, 0);
					crumbText.setId(wikiDatas.size() - 1);
					crumbText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping crumb k removes every crumb and separator with a larger
							// index, then pops as many entries; e.g. with four entries, tapping id
							// 1 removes indices 2 and 3, leaving entry 1 on top to reload without
							// a new crumb.
							isBack = true;
							int delCount = 0;
							for(int i = 0; i < wikiDatas.size(); i++) {
								if(i > crumbText.getId()) {
									TextView delCrumb = (TextView) breadCrumbLayout.findViewById(i);
									TextView delNext = (TextView) breadCrumbLayout.findViewById(i + 1000);
									breadCrumbLayout.removeView(delCrumb);
									breadCrumbLayout.removeView(delNext);
									delCount++;
								}
							}

							for(int i = 0; i < delCount ; i++) {
								wikiDatas.remove(wikiDatas.size() - 1);
							}
							getWikiPage();
						}
					});
	
					if(wikiDatas.size() > 1) {
						breadCrumbLayout.addView(nextText);
					}
					breadCrumbLayout.addView(crumbText);
				}
						
				// Scrolls the breadcrumb row to its right end after one second so the newest crumb
				// is in view.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						breadScroll.smoothScrollTo(breadCrumbLayout.getWidth(), 0);
					}
				}, 1000);

			    textWikiDetail.setInfoData(site, currentData.projectId);
			    textWikiDetail.setMarkDownText(wiki.getTextString(), null);

			    progressBar.setVisibility(View.GONE);
			    emptyLayout.setVisibility(View.GONE);
			    wikiContainer.setVisibility(View.VISIBLE);
				isBack = false;
				isReload = false;
			} else {
				progressBar.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			    wikiContainer.setVisibility(View.GONE);
				// On failure the top entry is dropped and its parent is fetched again; isBack is
				// set first so that fetch does not add a second crumb for the parent. Crumbs are
				// added only on success, so a failed new page leaves the row unchanged.
				isBack = true;
				try {
					Toast.makeText(parentActivity, getString(R.string.notice_file_not_found),
							       Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
				if(wikiDatas.size() > 0) {
					wikiDatas.remove(wikiDatas.size() - 1);
					getWikiPage();
				}
			}
		}
	}

	/**
	 * One stack entry: version stays DEFAULT_VALUE until its page is first loaded, and
	 * selectedPosition is the zero-based index of the chosen version.
	 */
	private class WikiData {
		private WikiData() { }
		private int projectId;
		private String wikiTitle;
		private int version = DEFAULT_VALUE;
		private int selectedPosition = DEFAULT_VALUE;
	}
}
