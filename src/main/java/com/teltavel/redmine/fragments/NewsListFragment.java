/*
 * Shows a site's news for one project as a list that loads further pages when the user scrolls to
 * the end. onCreateView resolves the Site and its news list and starts the first load. Each load
 * runs NewsAsyncTask, which fetches in the background and, 400 ms later on the main thread, copies
 * the whole result into newsInAdapter, the list the adapter reads. isLoadingMore keeps the scroll
 * listener from starting a second load, and isNetworkCancel lets onResume reload from scratch
 * after onPause cancelled a running load.
 */
package com.teltavel.redmine.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.News;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.ImageDownloader;
import com.teltavel.redmine.utils.StringUtils;

import java.util.Locale;

public class NewsListFragment extends BaseFragment {
	/**
	 * Set by getInstance, or by onCreateView from getActivity when still null; the adapter
	 * inflates rows and reads strings through it.
	 */
	private FragmentActivity parentActivity;
	private NewsListAdapter adapter;
	private Site site;
	private ListView listView;
	private int projectId;
	private BaseList news;
	/**
	 * Holds the rows the adapter shows; each finished load clears it and refills it from the
	 * result instead of adding pages to it.
	 */
	private BaseList newsInAdapter;
	private ProgressBar progressBar;
	private NewsAsyncTask newsAsyncTask;
	private boolean isLoadingMore = false;
	private boolean isFirstLoad = true;
	private boolean isNetworkCancel = false;

	public static NewsListFragment getInstance(FragmentActivity activity,
			String siteName, int projectId) {
		Bundle args = new Bundle();
		args.putString("siteName", siteName);
		args.putInt("projectId", projectId);
		NewsListFragment result = new NewsListFragment();
		result.parentActivity = activity;
		result.setArguments(args);
		return result;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When getInstance was not used, parentActivity is null and the attached
		// activity is used instead.
		if (parentActivity == null) {
			parentActivity = getActivity();
		}

		site = Site.findSite(parentActivity, getArguments().getString("siteName"));
		projectId = getArguments().getInt("projectId", -1);
		View result = inflater.inflate(R.layout.fragment_news_list, container, false);
		
		news = site.allNews(projectId);
		
		progressBar = (ProgressBar)result.findViewById(R.id.progress_bar);
		listView = (ListView)result.findViewById(R.id.list_news);
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(news.moreAvailable() && !isLoadingMore){
					// Fires once the last row is on screen: with 20 rows, the first visible at 12
					// and 8 visible, 20 - 12 = 8 <= 8, so the next page loads. The totalItemCount
					// check keeps an empty list from triggering a load.
					if (totalItemCount > 0 && (totalItemCount - firstVisibleItem) <= visibleItemCount){
						if (news.moreAvailable()){
							// Set before the task starts so scroll callbacks during the load are
							// ignored; it is cleared only in the posted result handler.
							isLoadingMore = true;
							getNewsList();
						}
					}
				}
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			
		});
		// newsInAdapter must exist before setAdapter, which may call getCount on it.
		adapter = new NewsListAdapter();
		newsInAdapter = new BaseList();
		listView.setAdapter(adapter);
		getNewsList();
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only an unfinished task is cancelled, and the flag makes the next onResume start over.
		if (newsAsyncTask != null && newsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			newsAsyncTask.cancel(true);
			newsAsyncTask = null;
			isNetworkCancel = true;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 400);
		if(isNetworkCancel){
			isNetworkCancel = false;
			reloadList();
		}
	}

	public void loadNews() {
		getNewsList();
	}

	public void reloadList() {
		// Clears the news list through destroy and resets isFirstLoad so the empty message is
		// decided again; a fresh adapter is set before loading.
		news.destroy();
		isFirstLoad = true;
		adapter = new NewsListAdapter();
		listView.setAdapter(adapter);
		getNewsList();	
	}

	private void getNewsList() {
		// The spinner is shown and raised above the list before every load and hidden again when
		// the result is posted.
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		// A new task each time, because an AsyncTask runs only once; the field keeps the latest
		// one for onPause to cancel.
		newsAsyncTask = new NewsAsyncTask();
		newsAsyncTask.execute();
	}

	private class NewsAsyncTask extends AsyncTask<Void, Integer, BaseList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listView.setEnabled(false);

		}

		@Override
		protected BaseList doInBackground(Void... params) {
			// Runs off the main thread; the returned list becomes the adapter's whole content.
			return news.loadMore("news");
		}

		@Override
		protected void onPostExecute(final BaseList result) {
			if (parentActivity != null) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// clear then addAll replaces rather than appends, so the result must be
						// the full list to show.
						newsInAdapter.clear();
						newsInAdapter.addAll(result);
						adapter.notifyDataSetChanged();
						try {
							// The empty message is decided only after the first load of a list;
							// later pages never show or hide it. getView() may be null once the
							// view is gone, and the catch absorbs that so the flags below are
							// still reset.
							if(isFirstLoad){
								if(newsInAdapter.size() == 0){
									((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
									((LinearLayout)getView().findViewById(
											R.id.layout_empty_message)).bringToFront();
								}else{
									((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
								}
								isFirstLoad = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						isLoadingMore = false;
						progressBar.setVisibility(View.GONE);
						listView.setEnabled(true);
					}
				}, 400);

			}
		}
	}

	class NewsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return newsInAdapter.size();
		}

		@Override
		public Object getItem(int position) {
			return newsInAdapter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView, and the row itself is
			// disabled.
			News news = (News) newsInAdapter.get(position);
			View result = LayoutInflater
					.from(parentActivity)
					.inflate(R.layout.view_news_list_item,
							null);
			result.setEnabled(false);

			// Any exception while filling the row is printed, and the row is returned with
			// whatever was set before it.
			try{
				SpannableStringBuilder updatedText = new SpannableStringBuilder();
				// Word order of the "added by" line depends on the language
				String currentLang = Locale.getDefault().getLanguage();
				// Korean, Japanese and Turkish put the author first, then label 1, a space, the
				// relative date and label 5; the bold span covers the author and label 1.
				if (currentLang.equals("ko") || currentLang.equals("ja") || currentLang.equals("tr")) {
					updatedText.append(
							news.getAuthor().getName()
							+ parentActivity
									.getString(R.string.label_added_time_by1)
							+ " "
							+ StringUtils.relativeDate(news.getCreatedOn(),
									parentActivity)
							+ parentActivity
									.getString(R.string.label_added_time_by5));
					updatedText
							.setSpan(
									new StyleSpan(Typeface.BOLD),
									0,
									news.getAuthor().getName().length()
											+ parentActivity
													.getString(R.string.label_added_time_by1)
													.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (currentLang.equals("de")){
					// German uses label 1, a space, the author, a space, the date, then label 5,
					// with the bold span starting at 0.
					updatedText.append(
							parentActivity
									.getString(R.string.label_added_time_by1)
									+ " "
									+ news.getAuthor().getName()
									+ " "
									+ StringUtils.relativeDate(
											news.getCreatedOn(),
											parentActivity)
									+ parentActivity
											.getString(R.string.label_added_time_by5));
					updatedText
							.setSpan(
									new StyleSpan(Typeface.BOLD),
									0,
									news.getAuthor().getName().length()
											+ parentActivity
											.getString(
											R.string.label_added_time_by1)
											.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if(currentLang.equals("zh")){
					// Chinese uses label 1, the author and label 5 separated by spaces, then the
					// date directly after label 5.
					updatedText.append(
							parentActivity
							.getString(R.string.label_added_time_by1)
							+ " "
							+ news.getAuthor().getName()
							+ " "
							+ parentActivity
							.getString(R.string.label_added_time_by5)
							+ StringUtils.relativeDate(news.getCreatedOn(),
									parentActivity));
					updatedText
							.setSpan(
									new StyleSpan(Typeface.BOLD),
									0,
									news.getAuthor().getName().length()
											+ parentActivity
											.getString(
											R.string.label_added_time_by1)
											.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// Other languages use label 5, a space, the author, a space and the date, with
					// only the author in bold: for an 8-character label and a 5-character name the
					// span runs from 9 to 14.
					updatedText.append(
						parentActivity
								.getString(R.string.label_added_time_by5)
								+ " "
								+ news.getAuthor().getName()
								+ " "
								+ StringUtils.relativeDate(news.getCreatedOn(),
										parentActivity));
					updatedText
					.setSpan(
							new StyleSpan(Typeface.BOLD),
							parentActivity
									.getString(R.string.label_added_time_by5)
									.length()+ " ".length(),
									parentActivity
									.getString(R.string.label_added_time_by5)
									.length()+ " ".length() + news.getAuthor().getName().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
				}
				((TextView) result.findViewById(R.id.text_news_updated))
						.setText(updatedText);

				((TextView) result.findViewById(R.id.text_news_title)).setText(news
						.getTitle());
				((TextView) result.findViewById(R.id.text_news_summary)).setText(news
						.getSummary());
				((TextView) result.findViewById(R.id.text_news_description)).setText(news
						.getDescription());

				ImageView imgView = (ImageView) result
						.findViewById(R.id.img_news_author_photo);
				ImageDownloader.displayImage(parentActivity, news.getAuthor()
						.getGravatarUrl(), imgView);
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
	}
}
