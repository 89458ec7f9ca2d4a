/*
 * Provides a note text box plus a picker that lists the issue's attachments with thumbnails and
 * inserts a chosen file's name into the note. setView builds both at construction. The button
 * shows only when attachments exist, the picker dialog is created on first tap and then reused,
 * and picking a row appends to the text box and closes the dialog. The adapter and the click
 * handler read the same attachments list, so row positions and list indices line up.
 */
package com.teltavel.redmine.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.core.beans.Attachment;
import com.teltavel.redmine.utils.Downloader;

import java.util.ArrayList;
import java.util.List;

public class IssueNoteCreateView extends LinearLayout {

	private Context context;
	private List<Attachment> attachments = new ArrayList<Attachment>();
	private String siteKey;
	private EditText editDescription;
	
	private AlertDialog dialog;

	/**
	 * attachments must be non-null, because setView calls size() on it. The other constructors
	 * leave it empty.
	 */
	public IssueNoteCreateView(Context context, List<Attachment> attachments,
			String remoteSiteKey) {
		super(context);
		this.context = context;
		this.attachments = attachments;
		this.siteKey = remoteSiteKey;
		setView();
	}

	public IssueNoteCreateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	public IssueNoteCreateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}
	
	/**
	 * Exposes the text box so the caller can read the typed note.
	 */
	public EditText getEditText() {
		return editDescription;
	}

	public void setView() {
		this.setOrientation(VERTICAL);
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_issue_edit_description, null);
		editDescription = (EditText) view.findViewById(R.id.edit_description);
		Button attachmentsBtn = (Button) view.findViewById(R.id.btn_attachments);

		// Hidden when there is nothing to insert, so the dialog cannot open on an empty list.
		if (attachments.size() == 0) {
			attachmentsBtn.setVisibility(View.GONE);
		} else {
			attachmentsBtn.setVisibility(View.VISIBLE);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		ListView customListview = new ListView(context);
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		linearlayout.addView(customListview);
		builder.setView(linearlayout);

		CustomAlertAdapter adapter = new CustomAlertAdapter();
		customListview.setAdapter(adapter);

		builder.create();

		customListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Appends on a new line, e.g. a file named a.png adds "\n!a.png!". dialog is
				// non-null here because rows can only be clicked while it is showing.
				editDescription.append("\n!"
						+ attachments.get(position).getFilename() + "!");
				dialog.dismiss();
			}
		});

		attachmentsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap creates and shows the dialog through the builder and keeps it, and
				// later taps reshow that same dialog. This keeps the list view from being attached
				// to a second dialog.
				if (dialog == null) {
					dialog = builder.show();
				} else {
					dialog.show();
				}
			}
		});

		this.addView(view);
	}

	/**
	 * Lists the outer view's attachments in order; item ids are simply positions.
	 */
	public class CustomAlertAdapter extends BaseAdapter {
		public CustomAlertAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public Object getItem(int position) {
			return attachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			Attachment attachment = attachments.get(position);

			// A new row is inflated on every call instead of reusing the recycled view, and each
			// row starts its own thumbnail download.
			view = LayoutInflater.from(context).inflate(
					R.layout.view_attachment_in_picker_list_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			final ImageView image = (ImageView) view.findViewById(R.id.imageview);
			title.setText(attachment.getFilename());
			
			final Downloader downloader = new Downloader();
			// Sends siteKey under the X-Redmine-API-Key header; the callback sets the bitmap on
			// this row's image view once the download finishes.
			downloader.downloadImageUrl(attachment.getContentUrl(), "X-Redmine-API-Key",
					siteKey, new Runnable() {
						
						@Override
						public void run() {
							image.setImageBitmap(downloader.getBitmap());
						}
					});

			return view;
		}
	}
}
