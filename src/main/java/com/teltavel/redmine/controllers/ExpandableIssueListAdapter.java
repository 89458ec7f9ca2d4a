/*
 * Feeds an expandable list in which each group is a header string and its children are issues
 * looked up in a map by that header text. Group rows show the header in bold with its child count.
 * Child rows are inflated fresh on every call and filled field by field, and each field depends on
 * the column keys added through putColumns. Status taps go to the listener with the group and
 * child positions, which the caller can pass back to getChild to find the issue. The column list
 * starts empty, so until putColumns is called no column-dependent field is filled and the status
 * badge is removed.
 */
package com.teltavel.redmine.controllers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.core.beans.CustomField;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.listeners.IssueListListener;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ExpandableIssueListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Group order: position n in this list is group n, and its text is also the key used to look
	 * up that group's children in childs.
	 */
	private List<String> headers; // header titles
	// child items keyed by header title
	private HashMap<String, ArrayList<Object>> childs;
	/**
	 * May be null; the status click handler checks for null before forwarding.
	 */
	private IssueListListener issueListListener;
	/**
	 * Selected columns. The list starts empty and only grows, because putColumns appends without
	 * clearing; duplicate keys do no harm, since checkHaveColumn only asks whether any key
	 * matches.
	 */
	private ArrayList<ColumnBean> columns = new ArrayList<ColumnBean>();

	public ExpandableIssueListAdapter(Context context, List<String> listDataHeader, HashMap<String, ArrayList<Object>> listChildData,
			IssueListListener issueListListener) {
		this.context = context;
		this.headers = listDataHeader;
		this.childs = listChildData;
		this.issueListListener = issueListListener;
	}

	/**
	 * Appends the given columns and asks the list to redraw, so rows already on screen are rebuilt
	 * with the new column set.
	 */
	public void putColumns(ArrayList<ColumnBean> columns){
		this.columns.addAll(columns);
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Unlike getChildrenCount, this lookup has no guard: a header with no entry in childs, or
		// a position out of range, throws here.
		return this.childs.get(this.headers.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; because hasStableIds returns false, the list does not rely on
		// them across data changes.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int total = 0;
		// Any failure, such as a header with no map entry giving a null list, is swallowed and
		// reported as zero children, so that group shows a count of 0 and lists no children.
		try {
			total = this.childs.get(this.headers.get(groupPosition)).size();
		}
		catch (Exception e) {
		}
		return total;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.headers.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return  this.headers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		// Group rows reuse convertView when the list offers one. The bold style, title and count
		// are rewritten on every call, so a recycled row never keeps another group's text.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.view_expand_issue_title_item, null);
		}
		((TextView)convertView.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
		((TextView)convertView.findViewById(R.id.title)).setText(headerTitle);
		((TextView)convertView.findViewById(R.id.count)).setText(Integer.toString(getChildrenCount(groupPosition)));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view,
			ViewGroup parent) {

		// The cast requires every child value to be an Issue.
		Issue issue = (Issue) getChild(groupPosition, childPosition);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The view passed in is ignored and a new row is inflated each time. Text, icons,
		// visibility and added custom-field views therefore start from the layout, never from a
		// previously bound issue.
		view = inflater.inflate(R.layout.view_issue_list_item, null);

		final CustomTextView title = (CustomTextView) view.findViewById(R.id.text_issue_title);
		final CustomTextView number = (CustomTextView) view.findViewById(R.id.text_issue_number);
		final CustomTextView tracker = (CustomTextView) view.findViewById(R.id.text_issue_tracker);
		final CustomTextView status = (CustomTextView) view.findViewById(R.id.text_issue_status);
		final CustomTextView priority = (CustomTextView) view.findViewById(R.id.text_issue_priority);
		final CustomTextView assignee = (CustomTextView) view.findViewById(R.id.text_issue_assignee);
		final CustomTextView author = (CustomTextView) view.findViewById(R.id.text_issue_author);
		final CustomTextView dueDate = (CustomTextView) view.findViewById(R.id.text_issue_due_date);
		final CustomTextView project = (CustomTextView) view.findViewById(R.id.text_issue_project);
		final CustomTextView fixVersion = (CustomTextView) view.findViewById(R.id.text_issue_version);
		final CustomTextView updatedOn = (CustomTextView) view.findViewById(R.id.text_issue_updated);
		final ProgressBar progressDoneRatio = (ProgressBar) view.findViewById(R.id.progress_done_ratio);
		final ImageView imageAssignee = (ImageView) view.findViewById(R.id.image_assignee);
		final ImageView imageDueDate = (ImageView) view.findViewById(R.id.image_issue_due_date);
		final ImageView imageFixVersion = (ImageView) view.findViewById(R.id.image_issue_version);
		final ImageView imageDoneRatio = (ImageView) view.findViewById(R.id.image_done_ration);
		final LinearLayout authorContainer = (LinearLayout) view.findViewById(R.id.author_container);
		final LinearLayout assigneeContainer = (LinearLayout) view.findViewById(R.id.assignee_container);
		final LinearLayout doneRatioContainer = (LinearLayout) view.findViewById(R.id.progress_container);
		final LinearLayout versionContainer = (LinearLayout) view.findViewById(R.id.version_container);
		final LinearLayout updatedContainer = (LinearLayout) view.findViewById(R.id.updated_container);
		final LinearLayout dueDateContainer = (LinearLayout) view.findViewById(R.id.due_date_container);
		final LinearLayout customFieldContainer = (LinearLayout) view.findViewById(R.id.layout_custom_field);
		//set issue title
		if (checkHaveColumn("subject")) {
			title.setText(issue.getSubject());
			if (issue.getStatus() != null) {
				if (issue.isClosed()) {
					title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}
		}
		//set issue number
		number.setText(" #" + issue.getRemoteId());
		if (checkHaveColumn("tracker")) {
			tracker.setText(issue.getTracker().getName());
		}
		// With a status column the badge is colored from the status remote id; without one the
		// badge is set to GONE and takes no space.
		if (checkHaveColumn("status")) {
			status.setText(issue.getStatus().getName());
			status.setBackgroundColor(ColorUtil.getColor(context, "badge_color",
					issue.getStatus().getRemoteId()));
		} else {
			status.setVisibility(View.GONE);
		}
		// The row background comes from the tracker's remote id and is set whether or not a
		// tracker column is selected, so every issue shown here needs a tracker.
		view.setBackgroundColor(ColorUtil.getTrackerColor(context, "cell_color", issue.getTracker().getRemoteId()));
		// The listener is attached even when the badge is GONE. It reports the final group and
		// child positions captured for this row.
		status.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (issueListListener != null) {
					issueListListener.onClickStatus(groupPosition, childPosition, v);
				}
			}
		});
		if (checkHaveColumn("done_ratio")) {
			progressDoneRatio.setProgress(issue.getDoneRatio());
			// A zero done ratio swaps in the empty-progress icon. For example, 0 gives
			// ic_progress_empty, while 40 keeps the layout's icon and sets the bar to 40.
			if (issue.getDoneRatio() == 0) {
				imageDoneRatio.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_progress_empty));
			}
			doneRatioContainer.setVisibility(View.VISIBLE);
		}
		if (issue.getPriority() != null && checkHaveColumn("priority")) {
			priority.setText(" " + issue.getPriority().getName());
			priority.setVisibility(View.VISIBLE);
		}
		// A null assignee name skips the section. An empty name shows the label_none string and
		// the empty-user icon instead of a name.
		if (issue.getAssigneeName() != null && checkHaveColumn("assigned_to")) {
			if(TextUtils.isEmpty(issue.getAssigneeName())){
				assignee.setText(context.getString(R.string.label_none));
				imageAssignee.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_user_empty));
			}else{
				assignee.setText(issue.getAssigneeName());
			}
			assigneeContainer.setVisibility(View.VISIBLE);
		}
		// The author section is made visible whenever the column is selected, and falls back to
		// label_none when the issue has no author.
		if (checkHaveColumn("author")) {
			if (issue.getAuthor() != null) {
				author.setText(issue.getAuthor().getName());
				authorContainer.setVisibility(View.VISIBLE);
			} else {
				author.setText(context.getResources().getString(R.string.label_none));
				authorContainer.setVisibility(View.VISIBLE);
			}
		}
		if (checkHaveColumn("due_date")) {
			if (issue.getDueDate() != null) {
				// Formatting in UTC keeps the printed day from shifting with the device time zone.
				SimpleDateFormat df = DateUtil.getSimpleForamtOnlyDate();
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				dueDate.setText(df.format(issue.getDueDate()));
			} else {
				imageDueDate.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_complete_empty));
				dueDate.setText(context.getString(R.string.label_none));
			}
			dueDateContainer.setVisibility(View.VISIBLE);
		}
		// Unlike the due date, a missing update time shows no placeholder; the section is simply
		// not made visible.
		if (issue.getUpdatedOn() != null && checkHaveColumn("updated_on")) {
			SimpleDateFormat df = DateUtil.getSimpleForamtOnlyDate();
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			updatedOn.setText(df.format(issue.getUpdatedOn()));
			updatedContainer.setVisibility(View.VISIBLE);
		}
		if (issue.getProject() != null && checkHaveColumn("project")) {
			// The project name is prefixed with the label_project string and " : ".
			project.setText(context.getString(R.string.label_project) + " : " + issue.getProject().getName());
			project.setVisibility(View.VISIBLE);
		}
		if (checkHaveColumn("fixed_version")) {
			if (issue.getFixedVersion() != null) {
				fixVersion.setText(issue.getFixedVersion().getName());
				versionContainer.setVisibility(View.VISIBLE);
			} else {
				imageFixVersion.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_purpose_empty));
				fixVersion.setText(context.getString(R.string.label_none));
				versionContainer.setVisibility(View.VISIBLE);
			}
		}
		// Each custom field becomes one TextView reading "name : value"; for example, fields
		// Size=L and Team=Core give the two lines "Size : L" and "Team : Core". The container is
		// made visible only when at least one field exists.
		if (issue.getCustomFields() != null && checkHaveColumn("cf")) {
			for (int i = 0; i < issue.getCustomFields().size(); i++) {
				TextView txView = new TextView(context);
				txView.setText(((CustomField) issue.getCustomFields().get(i)).getName() + " : "
						+ ((CustomField) issue.getCustomFields().get(i)).getValue());
				customFieldContainer.addView(txView);
			}
			if (issue.getCustomFields().size() > 0) {
				customFieldContainer.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * Matches by substring, not equality. A selected key such as "cf_3" satisfies a check for
	 * "cf", which is how any custom-field column turns on the custom-field block. Returns false
	 * while no columns have been added.
	 */
	private boolean checkHaveColumn(String name) {
		for(int i=0;i< columns.size();i++){
			if(columns.get(i).getKey().contains(name)){
				return true;
			}
		}
		return false;
	}
}
