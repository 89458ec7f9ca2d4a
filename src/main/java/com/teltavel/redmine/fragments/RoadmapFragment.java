/*
 * Shows a project's versions as a roadmap list, each row with its due date and a progress bar of
 * issue completion. onCreateView reads the site name and project id from the arguments, then
 * displayView sorts the site's versions into sotedListVersions and copies either the open ones or
 * all of them into showListVersions, depending on the checkbox. The adapter reads only
 * showListVersions, so that list must be refilled before the adapter is notified. Each row it
 * renders starts an IssueAsyncTask that gets closed and open issue counts for that version, from a
 * per-version disk cache or from the site, and fills in the row's progress views. Tapping a row
 * opens the issue list for that version.
 */
package com.teltavel.redmine.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.RoadMapIssueListActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.RedmineVersion;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class RoadmapFragment extends BaseFragment
{
	private View view;
	private FragmentActivity parentActivity;
	private Site site;
	private int projectId;
	private ListView listView;
	private ArrayList<RedmineVersion> showListVersions = new ArrayList<RedmineVersion>();
	private ArrayList<RedmineVersion> sotedListVersions = new ArrayList<RedmineVersion>();
	private CheckBox checkBoxShowAll;
	private RoadmapAdapter adapter;
	private boolean forceRefresh = false;

	/**
	 * The site name and project id go in the Bundle, so onCreateView can read them back.
	 * parentActivity is set directly, so it is not held in the arguments.
	 */
	public static RoadmapFragment getInstance(FragmentActivity activity, String siteName, int projectId)
	{
		Bundle bundle = new Bundle();
		bundle.putString("siteName", siteName);
		bundle.putInt("projectId", projectId);
		RoadmapFragment fragment = new RoadmapFragment();
		fragment.setArguments(bundle);
		fragment.parentActivity = activity;
		return fragment;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// If parentActivity was not set through getInstance, the attached activity is used
		// instead.
		if (parentActivity == null)
			parentActivity = getActivity();
		site = Site.findSite(parentActivity, getArguments().getString("siteName"));
		projectId = getArguments().getInt("projectId");
		view = inflater.inflate(R.layout.fragment_roadmap_version, container, false);
		listView = (ListView) view.findViewById(R.id.list_roadmap_version);
		displayView();
		return view;
	}

	public void displayView()
	{
		try
		{
			// With no versions, the empty-message layout is shown instead. Any exception thrown in
			// this block is caught and ignored.
			if (site.getVersions(projectId).size() != 0)
			{
				((LinearLayout) view.findViewById(R.id.layout_all_view)).setVisibility(View.VISIBLE);
				((LinearLayout) view.findViewById(R.id.layout_empty_message)).setVisibility(View.GONE);
				int closeCount = 0;
				int openCount = 0;
				sortListOfVersions();
				// A status other than "open" or "closed" is counted in neither total.
				for (RedmineVersion version : sotedListVersions)
				{
					if (version.getStatus().equals("open"))
						openCount++;
					else if (version.getStatus().equals("closed"))
						closeCount++;
				}
				checkBoxShowAll = (CheckBox) view.findViewById(R.id.checkbox_show_version);
				adapter = new RoadmapAdapter();
				listView.setAdapter(adapter);
				checkBoxShowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
					{
						// The checkbox stays disabled until the delayed showClosedVersion call
						// refreshes the rows and enables it again.
						checkBoxShowAll.setEnabled(false);
						showListVersions.clear();
						// Unchecked keeps only open versions, in sorted order. Checked shows every
						// version, including any whose status is neither open nor closed.
						if (!isChecked)
							for (RedmineVersion version : sotedListVersions)
							{
								if (version.getStatus().equals("open"))
									showListVersions.add(version);
							}
						else
							showListVersions.addAll(sotedListVersions);

						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								adapter.showClosedVersion(isChecked);
							}
						}, 400);
					}
				});
				((CustomTextView) view.findViewById(R.id.text_version_description)).setText(parentActivity.getString(R.string.label_open_issues) + "(" + openCount + "), "
						+ parentActivity.getString(R.string.label_closed_issues) + "(" + closeCount + ")");

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						if (getActivity() != null)
						{
							Intent intent = new Intent(getActivity(), RoadMapIssueListActivity.class);
							intent.putExtra("siteName", site.getName());
							intent.putExtra("projectId", projectId);
							// The id is the adapter's getItemId, the version's remote id, cast to
							// int.
							intent.putExtra("versionId", (int) id);
							startActivity(intent);
						}
					}
				});

				// Applies the same filter as the checkbox listener, once, for the checkbox's state
				// when the view is built.
				showListVersions.clear();
				if (!checkBoxShowAll.isChecked())
					for (RedmineVersion version : sotedListVersions)
					{
						if (version.getStatus().equals("open"))
							showListVersions.add(version);
					}
				else
					showListVersions.addAll(sotedListVersions);

				// The adapter is notified 400 ms later, on the looper of the thread that calls
				// displayView.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						adapter.notifyDataSetChanged();
					}
				}, 400);
			}
			else
			{
				((LinearLayout) view.findViewById(R.id.layout_all_view)).setVisibility(View.GONE);
				((LinearLayout) view.findViewById(R.id.layout_empty_message)).setVisibility(View.VISIBLE);
				((LinearLayout) view.findViewById(R.id.layout_empty_message)).bringToFront();
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Holds no data of its own: each method indexes showListVersions directly.
	 */
	class RoadmapAdapter extends BaseAdapter
	{
		/**
		 * Refreshes the rows from showListVersions, which the listener has already filtered, and
		 * enables the checkbox again.
		 */
		public void showClosedVersion(final boolean showClosedVersion)
		{
			notifyDataSetChanged();
			checkBoxShowAll.setEnabled(true);
		}

		@Override
		public int getCount()
		{

			return showListVersions.size();
		}

		@Override
		public Object getItem(int position)
		{
			return showListVersions.toArray()[position];
		}

		@Override
		public long getItemId(int position)
		{
			// Using the remote id as the row id lets the click listener pass it as versionId.
			return showListVersions.get(position).getRemoteId();
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on each call, and a new IssueAsyncTask is started for it, so
			// its counts are loaded again every time the row is drawn.
			View view = LayoutInflater.from(parentActivity).inflate(R.layout.view_roadmap_version_list_item, null);
			((CustomTextView) view.findViewById(R.id.text_version_title)).setText(showListVersions.get(position).getName());

			if (!TextUtils.isEmpty(showListVersions.get(position).getDueDate()))
			{
				// A positive day count shows "due in N days (date)". Zero or a negative count, for
				// a version due today or overdue, shows only the date. Example: due three days
				// from today gives diffDays 3.
				long diffDays = compareDate(showListVersions.get(position).getDueDate());
				if (diffDays > 0)
					((CustomTextView) view.findViewById(R.id.text_version_date)).setText(getString(R.string.label_roadmap_due_in) + " " + diffDays + " " + getString(R.string.label_day_plural) + "("
							+ showListVersions.get(position).getDueDate() + ")");
				else
					((CustomTextView) view.findViewById(R.id.text_version_date)).setText(showListVersions.get(position).getDueDate());
			}
			else
				((CustomTextView) view.findViewById(R.id.text_version_date)).setVisibility(View.GONE);

			((CustomTextView) view.findViewById(R.id.text_version_status)).setText(showListVersions.get(position).getStatus());
			((CustomTextView) view.findViewById(R.id.text_version_description)).setText(showListVersions.get(position).getDescription());

			new IssueAsyncTask(view, showListVersions.get(position).getRemoteId()).execute();
			return view;
		}
	}

	/**
	 * Splits the versions by whether the due date is null. Versions with a due date are sorted
	 * earliest first; those without follow, in the site's order.
	 */
	private void sortListOfVersions()
	{
		ArrayList<RedmineVersion> versionsNotHavingDueDate = new ArrayList<RedmineVersion>();
		ArrayList<RedmineVersion> versionsHavingDueDate = new ArrayList<RedmineVersion>();
		for (int i = 0; i < site.getVersions(projectId).size(); i++)
		{
			if (site.getVersions(projectId).get(i).getDueDate() != null)
				versionsHavingDueDate.add(site.getVersions(projectId).get(i));
			else
				versionsNotHavingDueDate.add(site.getVersions(projectId).get(i));
		}

		Collections.sort(versionsHavingDueDate, new Comparator<RedmineVersion>()
		{

			@Override
			public int compare(RedmineVersion lhs, RedmineVersion rhs)
			{
				int result = 0;
				SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
				// Both dates are parsed with the same format in UTC. A date that fails to parse
				// leaves result at 0, so the pair counts as equal.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try
				{
					Date dateOflhs = format.parse(lhs.getDueDate());
					Date dateOfrhs = format.parse(rhs.getDueDate());
					if (dateOflhs.compareTo(dateOfrhs) < 0)
						result = -1;
					else if (dateOflhs.compareTo(dateOfrhs) != 0)
						result = 1;

				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				return result;
			}
		});

		sotedListVersions.clear();
		sotedListVersions.addAll(versionsHavingDueDate);
		sotedListVersions.addAll(versionsNotHavingDueDate);
	}

	/**
	 * Today's date is formatted and parsed back through the same date-only format, which drops the
	 * time of day. The millisecond gap divided by 86,400,000 gives whole days, truncated toward
	 * zero. Example: a due date of tomorrow gives 86,400,000 / 86,400,000 = 1. An empty or
	 * unparsable string returns 0.
	 */
	private long compareDate(String dueDateString)
	{
		long diffDays = 0;
		if (!TextUtils.isEmpty(dueDateString))
		{
			try
			{
				SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
				Date currentDate = format.parse(format.format(Calendar.getInstance().getTime()));
				Date dueDate = format.parse(dueDateString);
				diffDays = (dueDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return diffDays;
	}

	/**
	 * Loads one row's counts. doInBackground fills the size fields, the list and the progress
	 * field, and onPostExecute then reads them on the UI thread.
	 */
	private class IssueAsyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		private BaseList list;
		/**
		 * Measured in hundredths of an issue: 100 for each closed issue plus each open issue's
		 * done ratio.
		 */
		private int progress = 0;
		private int count = 0;
		int completeSize = 0;
		int notCompleteSize = 0;
		private View view;
		private int versionId;

		public IssueAsyncTask(View view, int versionId)
		{
			this.view = view;
			this.versionId = versionId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Row clicks are blocked while loading. They are enabled again in onPostExecute only
			// when the fragment still has an activity.
			listView.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// read the cached json string from disk
			String cache = site.getFileContent("roadmap_" + versionId);
			// The cache is skipped when it is empty or when forceRefresh is set.
			if (TextUtils.isEmpty(cache) || forceRefresh) // No Disk Cache
			{
				completeSize = site.getClosedIssueSizeForVersion(projectId, versionId);
				list = site.getOpenedIssueForVersion(projectId, versionId);
				// The open count is taken from the list's reported total, not from the number of
				// items it holds.
				notCompleteSize = list.getTotal();
				return false;
			}
			else
			// Have Disk Cache
			{
				try
				{
					JSONObject obj = new JSONObject(cache);
					completeSize = obj.getInt("completeSize");
					notCompleteSize = obj.getInt("notCompleteSize");
					progress = obj.getInt("progress");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Returning true tells onPostExecute that the values came from disk, so it neither
				// recomputes progress nor writes the cache.
				return true;
			}

		}

		@Override
		protected void onPostExecute(Boolean existedDiskCache)
		{
			// Without an activity the row is left untouched and the list stays disabled.
			if (getActivity() != null)
			{
				count = completeSize + notCompleteSize;

				if (!existedDiskCache)
				{
					// Example: 3 closed issues, plus open issues at 50% and 20% done, give
					// progress 300 + 70 = 370. With count 5 the bar's max is 500, primary 300,
					// secondary 370, and the label shows 370 / 5 = 74%.
					progress = completeSize * 100;
					for (BaseObject obj : list)
					{
						Issue issue = (Issue) obj;
						progress = progress + issue.getDoneRatio();
					}
					// save evaluated json to disk
					try
					{

						// The cache is written only after fresh values are computed, and it holds
						// the three numbers the display needs.
						JSONObject obj = new JSONObject();
						obj.put("completeSize", completeSize);
						obj.put("notCompleteSize", notCompleteSize);
						obj.put("progress", progress);
						site.writeFile("roadmap_" + versionId, obj.toString());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				((CustomTextView) view.findViewById(R.id.text_issue_description)).setText(count + " " + parentActivity.getString(R.string.label_issue_plural) + " (" + completeSize + " "
						+ parentActivity.getString(R.string.label_closed_issues) + " - " + notCompleteSize + " " + parentActivity.getString(R.string.label_open_issues) + ")");
				((CustomTextView) view.findViewById(R.id.text_issue_description)).setVisibility(View.VISIBLE);
				((ProgressBar) view.findViewById(R.id.progress_done_ratio)).setMax(count * 100);
				((ProgressBar) view.findViewById(R.id.progress_done_ratio)).setProgress(completeSize * 100);
				((ProgressBar) view.findViewById(R.id.progress_done_ratio)).setSecondaryProgress(progress);
				((ProgressBar) view.findViewById(R.id.progress_done_ratio)).setVisibility(View.VISIBLE);
				// The percentage appears only when at least one issue is closed, so a version
				// whose issues are all open hides it even when some work is done.
				if (completeSize > 0 && count > 0)
				{
					((CustomTextView) view.findViewById(R.id.text_done_ratio)).setText((progress / count) + "%");
				}
				else
				{
					((CustomTextView) view.findViewById(R.id.text_done_ratio)).setVisibility(View.GONE);
				}

				// The first task to finish clears the flag, so tasks that start later read the
				// disk cache again.
				if (forceRefresh)
					forceRefresh = false;

				listView.setEnabled(true);
			}
		}
	}
}
