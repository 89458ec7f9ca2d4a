/*
 * Lets the user edit an issue's description and hands the edited text back to the calling screen.
 * onCreate reads the text and issue id from the intent, looks the issue up on the current site,
 * copies its attachments and fills the editor. A button opens a list dialog of those attachments,
 * and picking one appends its filename to the text. The save menu item returns the text as the
 * "description" extra with RESULT_OK. CustomAlertAdapter draws each attachment row with a
 * thumbnail fetched through Downloader.
 */
package com.teltavel.redmine.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.Attachment;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.utils.Downloader;

import java.util.ArrayList;
import java.util.List;

public class EditIssueDescriptionActivity extends BaseActivity {

	/**
	 * Copy of the issue's attachments that backs the picker list; a list position is an index
	 * here, so item clicks and the adapter read the same order.
	 */
	private List<Attachment> attachments = new ArrayList<Attachment>();
	private AlertDialog dialog;
	private EditText editDescription;
	private Issue issue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		putContentView(R.layout.activity_issue_edit_description);

		putTitle(getString(R.string.button_edit));

		String descriptionText = getIntent().getStringExtra("description");
		// Falls back to -1 when the extra is absent, and that value is passed to findIssue as is.
		int issueId = getIntent().getIntExtra("issueId", -1);

		if (getSite() != null) {

			issue = getSite().findIssue(issueId);

			List<Attachment> tempAttachments = issue.getAttachments();

			for(int i = 0; i < tempAttachments.size(); i++){
				attachments.add(tempAttachments.get(i));
			}

			// Carriage returns are stripped so CRLF text arrives with plain newlines; the cursor
			// is then placed at the end of the cleaned text.
			descriptionText = descriptionText.replaceAll("\\r", "");

			editDescription = (EditText) findViewById(R.id.edit_description);
			editDescription.setText(descriptionText);
			editDescription.setSelection(descriptionText.length());

			final Button btnAttachments = (Button) findViewById(R.id.btn_attachments);

			// With no attachments there is nothing to pick, so the button is hidden.
			if(attachments.size() == 0){
				btnAttachments.setVisibility(View.GONE);
			} else {
				btnAttachments.setVisibility(View.VISIBLE);
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final ListView customListview = new ListView(this);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			layout.addView(customListview);
			builder.setView(layout);

			CustomAlertAdapter adapter = new CustomAlertAdapter();
			customListview.setAdapter(adapter);

			builder.create();
			customListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Insert the picked attachment as inline image markup
					editDescription.append("\n!" + attachments.get(position).getFilename() + "!");

					dialog.dismiss();
				}
			});

			btnAttachments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is built on the first press and kept in the field, so later
					// presses show the same dialog and its list again.
					if (dialog == null) {
						dialog = builder.show();
					} else {
						dialog.show();
					}
				}
			});
		}else{
			// Without a current site there is no issue or key to work with, so the screen closes
			// after the notice.
			Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_query_create, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save) {
			Intent intent = new Intent();
			// The caller reads the edited text from the "description" extra; leaving without the
			// save item sets no result.
			intent.putExtra("description", editDescription.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
		return false;
	}

	public class CustomAlertAdapter extends BaseAdapter{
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
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Attachment attachment = attachments.get(position);
			// A new row is inflated on each call, so each row starts its own image download below.
			View customLayout = LayoutInflater.from(EditIssueDescriptionActivity.this).inflate(R.layout.view_attachment_in_picker_list_item, null);

			final TextView title = (TextView) customLayout.findViewById(R.id.title);
			final ImageView image = (ImageView) customLayout.findViewById(R.id.imageview);

			title.setText(attachment.getFilename());

			final Downloader downloader = new Downloader();
			// The attachment content is fetched with the site's key in the X-Redmine-API-Key
			// header; the callback puts the result into this row's ImageView when the download
			// finishes.
			downloader.downloadImageUrl(attachment.getContentUrl(), "X-Redmine-API-Key", getSite().getSiteKey(), new Runnable() {
				@Override
				public void run() {
					image.setImageBitmap(downloader.getBitmap());
				}
			});
			return customLayout;
		}
	}
}
