/*
 * Shows the news of all projects on one site as a list that loads further pages as the user
 * scrolls to its end. A load is started by a scroll listener, by a broadcast, or by `onResume`. In
 * each case `getNewsList` starts a `NewsAsyncTask`, which calls `loadMore` on the shared `news`
 * list on a worker thread. After a 300 ms delay on the main thread, it copies the new size into
 * the adapter and hides the progress bar. On the first load it also shows or hides the empty
 * message. The receiver is registered in `onResume` and unregistered in `onPause`, and a load cut
 * off at pause is restarted on resume. Each row starts its own `FindUserAsyncTask` to fetch the
 * author's gravatar.
 */
package com.teltavel.redmine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.teltavel.redmine.core.beans.User;
import com.teltavel.redmine.utils.ImageDownloader;
import com.teltavel.redmine.utils.StringUtils;

import java.util.Locale;

public class AllNewsListFragment extends BaseFragment {

    /**
     * Set by getInstance on its own fragment; a fragment the system restores takes getActivity()
     * in onCreateView. It inflates rows and looks up the site.
     */
    private FragmentActivity parentActivity;

    private ListView            listView;
    private ProgressBar         progressBar;
    private NewsListAdapter     adapter;
    /**
     * True from a scroll-started load until the delayed UI update of a finished load, so scroll
     * callbacks fired during a load start no second one.
     */
    private boolean             isLoadingMore = false;
    /**
     * One paged list shared by the adapter and the load task. Pages are appended to it on a worker
     * thread, and the adapter reads it on the main thread.
     */
    private BaseList            news;
    private Site                site;
    private NewsAsyncTask       newsAsyncTask;
    /**
     * The empty message is only decided on the first load that completes after creation or after
     * `reloadList`.
     */
    private boolean             isFirstLoad = true;
    /**
     * Set when `onPause` cancels a running load, so `onResume` knows to start it again.
     */
    private boolean             isNetworkCancel = false;

    /**
     * The site name goes into the arguments, so it is still there when the system recreates the
     * fragment. `parentActivity` is not kept in that case.
     */
    public static AllNewsListFragment getInstance(FragmentActivity activity, String siteName) {
        Bundle bundle = new Bundle();
        bundle.putString( "siteName", siteName );
        AllNewsListFragment f = new AllNewsListFragment();
        f.parentActivity = activity;
        f.setArguments( bundle );
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (parentActivity == null) {
            parentActivity = getActivity();
        }

        site = Site.findSite(parentActivity, getArguments().getString("siteName"));
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        // No load starts here. With the list empty, `totalItemCount` is 0 and the scroll listener
        // never fires a load, so the first page needs `loadNewsList`, the broadcast or
        // `reloadList`.
        news = site.allProjectNews();
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        listView = (ListView) rootView.findViewById(R.id.list_news);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when more pages exist, no load is running, the list has rows and its last
                // row is on screen. Example: 25 rows, first visible 18, 7 visible gives 25 - 18 =
                // 7 <= 7, so a load starts.
                if ((news.moreAvailable()) && (!isLoadingMore) &&
                        (totalItemCount > 0) && (((totalItemCount - firstVisibleItem) <= visibleItemCount)) &&
                        (news.moreAvailable())) {
                        // Set before the task starts, because `onScroll` keeps firing while the
                        // list is drawn.
                        isLoadingMore = true;
                        getNewsList();
                }
            }
        });

        adapter = new NewsListAdapter();
        listView.setAdapter(adapter);

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        // `cancel(true)` may interrupt the worker. A cancelled task never reaches `onPostExecute`,
        // so the progress bar and the disabled list stay as they are until the retry in
        // `onResume`.
        if (newsAsyncTask != null && newsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            newsAsyncTask.cancel(true);
            newsAsyncTask = null;
            isNetworkCancel = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.teltavel.load.activities.news");
        getActivity().registerReceiver(mReceiver, intentFilter);
        // Redraws rows with the adapter's stored count, which may have changed while the fragment
        // was paused.
        adapter.notifyDataSetChanged();
        // Retries a load cut off at pause: from the start when nothing has been shown yet, else
        // the next page.
        if (isNetworkCancel) {
            isNetworkCancel = false;
            if (news.size() == 0) {
                reloadList();
            } else {
                getNewsList();
            }
        }
    }

    public void loadNewsList() {
        getNewsList();
    }

    /**
     * The new adapter starts with a count of 0, so the old rows disappear at once. `isFirstLoad`
     * is set so the empty message is decided again for the fresh first page.
     */
    public void reloadList() {
        news.destroy();
        isFirstLoad = true;
        adapter = new NewsListAdapter();
        listView.setAdapter(adapter);
        getNewsList();
    }

    /**
     * Each call starts a fresh task and overwrites the field. Callers rely on `isLoadingMore` or
     * on their own timing to avoid overlap.
     */
    private void getNewsList() {
        newsAsyncTask = new NewsAsyncTask();
        newsAsyncTask.execute();
    }

    class NewsListAdapter extends BaseAdapter {
        // Set on the main thread with each notify: loadMore grows news on a worker thread, and a
        // list whose count changed unnotified throws on its next layout.
        private int count;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return news.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and `convertView` is not reused.
            News newsItem = (News)news.get(position);
            // The layout comes from parentActivity, the activity this fragment was made for.
            View view = LayoutInflater.from(parentActivity).inflate(R.layout.view_news_list_item, null);
            view.setEnabled(false);
            try {
                SpannableStringBuilder updatedText = new SpannableStringBuilder();
                // The device language picks the word order of the "added by" line and which part
                // of it is bold.
                String locale = Locale.getDefault().getLanguage();
                // Order is name, `by1`, a space, the date, then `by5`. The bold span covers the
                // name and `by1`. Example: a 3-letter name and a 2-character `by1` make 0 to 5
                // bold.
                if ((locale.equals("ko")) || (locale.equals("ja")) || (locale.equals("tr"))) { // NameAdded:3시간 전
                    updatedText.append(newsItem.getAuthor().getName() + parentActivity.getString(R.string.label_added_time_by1)
                            + " " + StringUtils.relativeDate(newsItem.getCreatedOn(), parentActivity)
                            + parentActivity.getString(R.string.label_added_time_by5)
                    );
                    updatedText.setSpan(
                            new StyleSpan(Typeface.BOLD), 0, newsItem.getAuthor().getName().length() + parentActivity.getString(R.string.label_added_time_by1).length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                } else if (locale.equals("de")) {
                    // Order is `by1`, a space, the name, a space, the date, then `by5`. The bold
                    // covers `by1`, the space and the name. Example: `by1` of 3 and a name of 4
                    // make 0 to 8 bold.
                    updatedText.append(parentActivity.getString(R.string.label_added_time_by1) + " " + newsItem.getAuthor().getName()
                            + " " + StringUtils.relativeDate(newsItem.getCreatedOn(), parentActivity)
                            + parentActivity.getString(R.string.label_added_time_by5)
                    );
                    updatedText.setSpan(
                            new StyleSpan(Typeface.BOLD), 0, newsItem.getAuthor().getName().length() + parentActivity.getString(R.string.label_added_time_by1).length() + " ".length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                } else if (locale.equals("zh")) {
                    // Same bold range as the German branch, but `by5` comes before the date.
                    updatedText.append(parentActivity.getString(R.string.label_added_time_by1) + " " + newsItem.getAuthor().getName()
                            + " " + parentActivity.getString(R.string.label_added_time_by5)
                            + StringUtils.relativeDate(newsItem.getCreatedOn(), parentActivity)
                    );
                    updatedText.setSpan(
                            new StyleSpan(Typeface.BOLD), 0, newsItem.getAuthor().getName().length() + parentActivity.getString(R.string.label_added_time_by1).length() + " ".length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                } else { // 3시간 전 NameAdd
                    // Order is `by5`, a space, the name, a space, then the date. Only the name is
                    // bold. Example: `by5` of 5 and the name "Ann" make 6 to 9 bold.
                    updatedText.append(parentActivity.getString(R.string.label_added_time_by5)
                            + " " + newsItem.getAuthor().getName() + " " + StringUtils.relativeDate(newsItem.getCreatedOn(), parentActivity)
                    );
                    updatedText.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            parentActivity.getString(R.string.label_added_time_by5).length() + " ".length(),
                            parentActivity.getString(R.string.label_added_time_by5).length() + " ".length() + newsItem.getAuthor().getName().length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }

                ((TextView)view.findViewById(R.id.text_news_updated)).setText(updatedText);
                ((TextView)view.findViewById(R.id.text_news_title)).setText(newsItem.getProjectName() + ": " + newsItem.getTitle());
                ((TextView)view.findViewById(R.id.text_news_summary)).setText(newsItem.getSummary());
                ((TextView)view.findViewById(R.id.text_news_description)).setText(newsItem.getDescription());

                // Every row is a new view, so each lookup writes into the image view of its own
                // row only.
                ImageView imageView = (ImageView)view.findViewById(R.id.img_news_author_photo);
                FindUserAsyncTask findUserAsyncTask = new FindUserAsyncTask(imageView);
                findUserAsyncTask.execute(newsItem);
            } catch (Exception e) {
                // Any failure while filling the row still returns the view, with only the fields
                // set before the failure.
                e.printStackTrace();
            }
            return view;
        }

    }

    private class NewsAsyncTask extends AsyncTask<Void, Integer, BaseList> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            // The list stays disabled until the delayed update re-enables it.
            listView.setEnabled(false);
        }

        @Override
        protected BaseList doInBackground(Void... params) {
            // Appends the next page to `news`. The returned list is not used: the completion step
            // reads `news` directly.
            return news.loadMore("news");
        }

        @Override
        protected void onPostExecute(BaseList baseList) {
            // Skips the UI work when the fragment has left its activity.
            if (getActivity() != null) {
                // `onPostExecute` runs on the main thread, so this `Handler` posts the update back
                // to the main thread 300 ms later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The count and the notify change together on the main thread, which keeps
                        // the adapter in step with the list.
                        adapter.count = news.getSize();
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (isFirstLoad) {
                                if (news.size() == 0) {
                                    ((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
                                    ((LinearLayout)getView().findViewById(R.id.layout_empty_message)).bringToFront();
                                } else {
                                    ((LinearLayout)getView().findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
                                }
                                isFirstLoad = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both flags are cleared only here, so a cancelled load leaves them set
                        // until a later load completes.
                        isLoadingMore = false;
                        listView.setEnabled(true);
                    }
                }, 300);
            }
        }
    }

    /**
     * The same action is also handled by `AllWorkHistoryFragment`. Here it loads the next page of
     * news.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teltavel.load.activities.news".equals(action)) {
                loadNewsList();
            }
        }
    };

    private class FindUserAsyncTask extends AsyncTask<News, String, User> {
        private ImageView   imageView;

        public FindUserAsyncTask( ImageView imageView )
        {
            this.imageView = imageView;
        }

        @Override
        protected User doInBackground(News... params) {
            News news = params[0];
            User user = null;
            try {
                // Looks up the author by remote id and name. Any exception leaves `user` as null.
                user = site.user(news.getAuthor().getRemoteId(), news.getAuthor().getName());
            } catch (Exception e) {
                // Do nothing..
            }
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            // Without a user, the image view keeps whatever the row layout gives it.
            if (user != null) {
                ImageDownloader.displayImage(parentActivity, user.getGravatarUrl(), imageView);
            }
        }
    }


}
