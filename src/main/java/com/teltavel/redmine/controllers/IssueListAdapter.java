/*
 * Feeds a flat list of issues held in a BaseList owned by the adapter, and draws each issue with
 * the view_issue_list_item row layout. setItems replaces the whole contents and triggers a redraw.
 * removeItems and putColumns change state without notifying, so their effect shows only after a
 * later redraw. Each row is inflated fresh and its fields are filled according to checkHaveColumn,
 * which treats every column as selected unless UsingSessionCookieUtil.isAtomKeyExist is true.
 * Status taps reach the listener with -1 as the group position, since this list has no groups.
 */
package com.teltavel.redmine.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.ColumnBean;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.BaseObject;
import com.teltavel.redmine.core.beans.CustomField;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.listeners.IssueListListener;
import com.teltavel.redmine.utils.ColorUtil;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class IssueListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Created in the constructor and refilled by setItems; this field is never pointed at a
	 * caller's list.
	 */
	private BaseList issues;
	private IssueListListener issueListListener;
    /**
     * Columns accumulate across putColumns calls and are consulted only while isAtomKeyExist is
     * true.
     */
    private ArrayList<ColumnBean> columns;
	/**
	 * Sent as the group position in status clicks, because a flat list has no group.
	 */
	private static final int EMPTY_VALUE = -1;


	public IssueListAdapter(Context context, IssueListListener issueListListener) {
		this.issues = new BaseList();
        this.columns = new ArrayList<ColumnBean>();
		this.context = context;
		this.issueListListener = issueListListener;
	}

	/**
	 * Clears before adding, so the list ends up holding just the given items; the notify call
	 * makes the view rebind.
	 */
	public void setItems(BaseList items) {
		this.issues.clear();
		this.issues.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Does not notify, so removed rows stay on screen until something triggers a redraw.
	 */
	public void removeItems(ArrayList<BaseObject> removedValues) {
		this.issues.removeAll(removedValues);
	}

    /**
     * Unlike the expandable adapter's version, this does not notify; the new columns take effect
     * on the next redraw.
     */
    public void putColumns(ArrayList<ColumnBean> columns){
        this.columns.addAll(columns);
    }

	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int position) {
		return this.issues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the issue's remote id as the row id, so every item must be an Issue.
		Issue issue = (Issue) this.issues.get(position);
		return issue.getRemoteId();
	}

	@TargetApi(16) @SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		Issue issue = (Issue) this.issues.get(position);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// The recycled view is ignored. Inflating fresh means the custom-field views added below
		// never pile up on a reused row.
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

		// The title is always filled here, with no subject column check. Closed issues that have a
		// status get a strike-through.
		title.setText(issue.getSubject());
		if(issue.getStatus()!=null){
			if(issue.isClosed()){
				title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		number.setText(" #"+issue.getRemoteId());
		if(checkHaveColumn("tracker")){
			tracker.setText(issue.getTracker().getName());
		}
		// Without a status column the badge is set to GONE, but its click listener below is still
		// attached.
		if(checkHaveColumn("status")){
			status.setText(issue.getStatus().getName());
			status.setBackgroundColor(ColorUtil.getColor(context, "badge_color", issue.getStatus().getRemoteId()));
		}else{
			status.setVisibility(View.GONE);
		}

		// The background color comes from the tracker remote id and is set regardless of columns,
		// so each issue needs a tracker.
		view.setBackgroundColor(ColorUtil.getTrackerColor(context, "cell_color", issue.getTracker().getRemoteId()));

		status.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(issueListListener!=null){
					// position is the index into issues; EMPTY_VALUE fills the group slot.
					issueListListener.onClickStatus(EMPTY_VALUE, position, v);
				}
			}
		});

		if(checkHaveColumn("done_ratio")){
			progressDoneRatio.setProgress(issue.getDoneRatio());
            // A 0 percent ratio swaps in the empty-progress icon, and the bar is still set to 0.
            if(issue.getDoneRatio() == 0){
                imageDoneRatio.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_progress_empty));
            }
			doneRatioContainer.setVisibility(View.VISIBLE);
		}

		if(issue.getPriority()!=null && checkHaveColumn("priority")){
			priority.setText(" "+issue.getPriority().getName());
			priority.setVisibility(View.VISIBLE);
		}
		// A null name skips the section. An empty name shows label_none with the empty-user icon.
		if(issue.getAssigneeName() !=null && checkHaveColumn("assigned_to")){
			if(TextUtils.isEmpty(issue.getAssigneeName())){
				assignee.setText(context.getString(R.string.label_none));
				imageAssignee.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_user_empty));
			}else{
				assignee.setText(issue.getAssigneeName());
			}

			assigneeContainer.setVisibility(View.VISIBLE);
		}
		if(checkHaveColumn("author")){
			if(issue.getAuthor()!=null){
				author.setText(issue.getAuthor().getName());
				authorContainer.setVisibility(View.VISIBLE);
			}else{
				// With no author, the section still appears and shows label_none.
				author.setText(context.getResources().getString(R.string.label_none));
				authorContainer.setVisibility(View.VISIBLE);
			}
		}

		
		if(checkHaveColumn("due_date")){
			if(issue.getDueDate()!=null){
				SimpleDateFormat df = DateUtil.getSimpleForamtOnlyDate();
				// UTC formatting keeps the shown date from moving a day with the device time zone;
				// a missing due date shows label_none and the empty icon.
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				dueDate.setText(df.format(issue.getDueDate()));
			}else{
				imageDueDate.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_complete_empty));
				dueDate.setText(context.getString(R.string.label_none));
			}
			dueDateContainer.setVisibility(View.VISIBLE);
		}

        // A missing update time leaves this section untouched rather than showing a placeholder.
        if(issue.getUpdatedOn()!=null && checkHaveColumn("updated_on")){
            SimpleDateFormat df = DateUtil.getSimpleForamtOnlyDate();
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedOn.setText(df.format(issue.getUpdatedOn()));
            updatedContainer.setVisibility(View.VISIBLE);
        }

        if(issue.getProject()!=null && checkHaveColumn("project")){
            // The project line reads as the label_project string, then " : ", then the project
            // name.
            project.setText(context.getString(R.string.label_project)+" : "+issue.getProject().getName());
            project.setVisibility(View.VISIBLE);
        }

        if(checkHaveColumn("fixed_version")) {
            if (issue.getFixedVersion() != null) {
                fixVersion.setText(issue.getFixedVersion().getName());
                versionContainer.setVisibility(View.VISIBLE);
            } else {
                imageFixVersion.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_purpose_empty));
                fixVersion.setText(context.getString(R.string.label_none));
                versionContainer.setVisibility(View.VISIBLE);
            }
        }

		// Custom fields render as CustomTextView lines "name : value". The container is made
		// visible only when the list is non-empty.
		if(issue.getCustomFields()!=null && checkHaveColumn("cf")){
			for(int i=0;i<issue.getCustomFields().size();i++){
                CustomTextView txtView = new CustomTextView(context);
                txtView.setText(((CustomField) issue.getCustomFields().get(i)).getName()+" : "+ ((CustomField) issue.getCustomFields().get(i)).getValue());
                customFieldContainer.addView(txtView);
			}
			if(issue.getCustomFields().size() > 0){
				customFieldContainer.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

    private boolean checkHaveColumn(String name) {
        // When isAtomKeyExist is false every check returns true, so all sections are filled
        // regardless of putColumns. When it is true, keys are matched by substring: key "cf_2"
        // satisfies "cf", and an empty column list turns off every column-dependent section.
        if(UsingSessionCookieUtil.isAtomKeyExist) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).getKey().contains(name)) {
                    return true;
                }
            }
            return false;
        }else{
            return true;
        }
    }

}
