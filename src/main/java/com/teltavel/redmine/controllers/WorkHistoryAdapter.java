/*
 * ListView adapter over a mixed list of date headers and activity entries that setItem replaces as
 * a whole. getView picks the row type by exact runtime class. A WorkHistoryDate becomes a large
 * bold TextView showing the date. Anything else is cast to WorkHistoryContent and inflated with
 * its title, author, content, time and avatar. Tapping an entry row opens IssueDetailActivity for
 * that entry's issue on this adapter's site, and convertView is never reused, so every call builds
 * a new row.
 */
package com.teltavel.redmine.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.WorkHistoryContent;
import com.teltavel.redmine.core.beans.WorkHistoryDate;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.ImageDownloader;
import com.teltavel.redmine.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WorkHistoryAdapter extends BaseAdapter {

	private ArrayList<BaseObject> adapterList = new ArrayList<BaseObject>();

	private Context context;
	private Site site;

	public WorkHistoryAdapter(Context context, Site site) {
		this.context = context;
		this.site = site;
	}

	/**
	 * Copies into the adapter's own list, so later changes to the caller's list appear only after
	 * another setItem call.
	 */
	public void setItem(ArrayList<BaseObject> objects) {
		adapterList.clear();
		adapterList.addAll(objects);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapterList.size();
	}

	@Override
	public Object getItem(int position) {
		return adapterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return adapterList.get(position).getRemoteId();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BaseObject object = adapterList.get(position);
		View itemView;

		// Compares exact classes rather than using instanceof, so any object that is not exactly
		// WorkHistoryDate goes to the else branch and is cast to WorkHistoryContent.
		if (object.getClass().equals(WorkHistoryDate.class)) {
			WorkHistoryDate item = (WorkHistoryDate) object;
			// Header rows are built in code with no layout resource: 25-size bold text showing
			// only the date part.
			TextView tv = new TextView(context);
			itemView = tv;
			SimpleDateFormat myFormat = DateUtil.getSimpleForamtOnlyDate();
			tv.setTextSize(25);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setText(myFormat.format(item.getUpdated()));
		} else {
			final WorkHistoryContent item = (WorkHistoryContent) object;
			itemView = LayoutInflater.from(context).inflate(
					R.layout.view_activity_list_item, null);

			CustomTextView tvIssueTitle = (CustomTextView) itemView
					.findViewById(R.id.text_title);
			tvIssueTitle.setText(item.getTitle());

			CustomTextView tvAuthorName = (CustomTextView) itemView
					.findViewById(R.id.text_author_name);
			// The author line uses the name field inherited from BaseObject, not a
			// WorkHistoryContent field.
			tvAuthorName.setText(object.getName());

			CustomTextView tvDescription = (CustomTextView) itemView
					.findViewById(R.id.text_content);
			tvDescription.setText(item.getContent());

			// "hh:mm(aa)" gives 12-hour time with an AM/PM marker, so 14:05 shows as 02:05(PM).
			SimpleDateFormat myFormat = new SimpleDateFormat("hh:mm(aa)");
			CustomTextView tvUpdated = (CustomTextView) itemView
					.findViewById(R.id.text_updated);
			tvUpdated.setText(myFormat.format(item.getUpdated()));

			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.img_user_photo);
			ImageDownloader.displayImage(context, item.getGravatarUrl(),
					imageView);

			// item is final, so each row's listener captures its own entry's issue id.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent iIssueDetail = new Intent(context,
							IssueDetailActivity.class);
					// The detail activity receives the keys "siteName" and "issue_id".
					iIssueDetail.putExtra("siteName",
							site.getName());
					iIssueDetail.putExtra("issue_id",
							item.getIssueId());
					context.startActivity(iIssueDetail);

				}
			});
		}

		return itemView;
	}

}
