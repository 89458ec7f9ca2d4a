/*
 * Lets the user edit an existing issue on the current site. It fetches the issue's edit form in
 * the background, turns each returned setting into a row with a button, spinner, seek bar or date
 * picker, and sends the edited values back as JSON. The settingBeans list is the shared state:
 * DownloadEditForm fills it, setView binds each bean to its row, the widgets and dialogs write the
 * user's choices into each bean's content, and saveIssue reads them all back. Images are uploaded
 * as soon as they are picked, and their results are kept for the next save. Updates and
 * parent-issue lookups run in AsyncTasks and report back on the UI thread.
 */
package com.teltavel.redmine.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.core.beans.Issue;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.fragments.DatePickerDialogFragment;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.listeners.OnUploadImageListener;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.utils.UploadImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class IssueEditActivity extends BaseActivity {
	/**
	 * Message codes for issueEditMsgHandler; IssueUpdateAsyncTask posts one of them after the
	 * update request returns.
	 */
	private static final int EDIT_SUCCESS = 0;
	private static final int EDIT_FAIL = 1;

	/**
	 * Form fields from DownloadEditForm; each bean's content holds the current value and is what
	 * saveIssue sends, so every widget must write its changes back into it.
	 */
	private ArrayList<SettingBean> settingBeans;
	/**
	 * Maps each bean to the row inflated for it in setView.
	 */
	private HashMap<SettingBean, View> viewHashMap;

	private int issueId;
	private int projectId;
	private LinearLayout layoutSettingView;
	private Site site;
	private Issue issue;
	/**
	 * Parent chosen in the edit dialog, taken from the site's cache or from a remote lookup; null
	 * when no parent is set.
	 */
	private Issue parentIssue;
	private ProgressBar progressBar;
	/**
	 * Upload results gathered by onUploadImageListener; every entry is sent as "uploads" on save,
	 * so files picked earlier stay attached while the activity lives.
	 */
	private JSONArray uploadFileArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		putContentView(R.layout.activity_issue_create_edit);
		putTitle(getString(R.string.button_edit));
		site = getSite();

		// Without a site there is nothing to load or save, so the screen closes at once.
		if(site == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Both ids are -1 when the extra is absent.
		issueId = getIntent().getIntExtra("issueId", -1);
		projectId = getIntent().getIntExtra("projectId", -1);
		issue = site.findIssue(issueId);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		layoutSettingView = (LinearLayout) findViewById(R.id.layout_setting_view);
		settingBeans = new ArrayList<SettingBean>();
		viewHashMap = new HashMap<SettingBean, View>();

		((ImageButton) findViewById(R.id.btn_upload_file)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				pickIntent.putExtra(android.content.Intent.EXTRA_LOCAL_ONLY, true);
				// Request code 0; onActivityResult does not check it and acts on any OK result.
				startActivityForResult(pickIntent, 0);
			}
		});

		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		// Issue id 42 gives the URL <site>/issues/42/edit; the id also travels as a string and is
		// parsed back in doInBackground.
		new DownloadEditForm().execute(site.getSiteUrl()+ "/issues/" + issueId + "/edit", Integer.toString(issueId));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.issue_create_edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cancel) {
			finish();
		} else if (item.getItemId() == R.id.save) {
			saveIssue();
		}
		// Returns false for both items after handling them.
		return false;
	}

	/**
	 * Builds the issue JSON from the form fields and sends the update
	 */
	private void saveIssue() {
		progressBar.setVisibility(View.VISIBLE);

		JSONObject sendJson = new JSONObject();
		JSONObject sendBodyJson = new JSONObject();
		JSONArray cutomFieldArray = new JSONArray();

		try {
			SplunkMintManager.getInstance(this).sendEvent("issue_edit_save");
			// Keys sent as plain strings; other keys are treated below as custom fields or as
			// integers.
			String[] stringTypeKey = {"description", "subject", "due_date", "start_date", "notes"};
			sendBodyJson.put("project_id", projectId);
			for(SettingBean bean : settingBeans) {
				// A required field whose content shows no text once rendered as HTML stops the
				// save with a toast, before any request is made.
				if(bean.isRequired() && TextUtils.isEmpty(Html.fromHtml(bean.getContent()))) {
					Toast.makeText(this, "* " + getString(R.string.activerecord_errors_messages_blank), Toast.LENGTH_SHORT).show();
					return;
				}

				boolean isString = false;
				// A key not in stringTypeKey gets the custom_field test on its first mismatch, and
				// a hit breaks out, so each custom field is added once.
				for(String stringKey : stringTypeKey) {
					if(stringKey.equals(bean.getKey())) {
						sendBodyJson.put(bean.getKey(), bean.getContent());
						isString = true;
						break;
					} else {
						try {
							if(bean.getKey().contains("custom_field")) {
								JSONObject jsonObject = new JSONObject();
								// Drops everything from the first '[' to the last '][' and then
								// each ']': the key "[custom_field_values][12]" yields id 12. If
								// no number remains, parseInt throws, the error is logged and the
								// bean falls through to the handling below.
								jsonObject.put("id", Integer.parseInt(bean.getKey().replaceAll("\\[.+\\]\\[", "").replaceAll("\\]", "")));
								jsonObject.put("value", bean.getContent());
								cutomFieldArray.put(jsonObject);
								isString = true;
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if(isString) {
					continue;
				}

				// estimated_hours is sent as text so decimals such as "1.5" survive; empty content
				// is sent as "", other content is sent as an integer, and content that does not
				// parse is left out of the request.
				try {
					if("estimated_hours".equals(bean.getKey()) && !TextUtils.isEmpty(bean.getContent())) {
						sendBodyJson.put(bean.getKey(), bean.getContent());
					} else if(TextUtils.isEmpty(bean.getContent())) {
						sendBodyJson.put(bean.getKey(), "");
					} else {
						sendBodyJson.put(bean.getKey(), Integer.parseInt(bean.getContent()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Both arrays are omitted from the body when nothing was collected.
			if(cutomFieldArray.length() > 0) {
				sendBodyJson.put("custom_fields", cutomFieldArray);
			}
			
			if(uploadFileArray.length() > 0) {
				sendBodyJson.put("uploads", uploadFileArray);
			}

			sendJson.put("issue", sendBodyJson);
			// Body shape: {"issue": {"project_id": ..., the fields..., "custom_fields": [...],
			// "uploads": [...]}}, posted for this issue id.
			new IssueUpdateAsyncTask(sendJson.toString()).execute(issueId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private OnUploadImageListener onUploadImageListener = new OnUploadImageListener() {
		@Override
		public void onCompleteUpload(JSONObject result) {
			// Appends the result, so several uploads accumulate.
			uploadFileArray.put(result);

			TextView fileUploadTextView = (TextView) findViewById(R.id.text_file_name);
			String fileName = null;
			try {
				// Takes the filename of the entry just added and adds it on a new line under the
				// names already shown; if the result has no "filename", the text stays unchanged.
				fileName = new StringBuilder().append(fileUploadTextView.getText().toString()).append("\n").append(uploadFileArray.getJSONObject(uploadFileArray.length() -1).getString("filename")).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(!TextUtils.isEmpty(fileName)) {
				fileUploadTextView.setText(fileName);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled picks are ignored; the upload helper gets the picked image's intent along with
		// the site and the listener.
		if(resultCode == RESULT_OK) {
			UploadImageUtil.uploadImage(this, intent, site, onUploadImageListener);
		}
	}

	@SuppressLint("NewApi")
	private void setView() {
		((ScrollView) findViewById(R.id.layout_all_view)).setVisibility(View.VISIBLE);

		for(final SettingBean bean : settingBeans) {
			// One row per bean, inflated with both a button and a spinner; the bean's type decides
			// which stays visible.
			final View view = LayoutInflater.from(this).inflate(R.layout.view_issue_create_edit, null);
			final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_target);
			final Button button = (Button) view.findViewById(R.id.btn_target);
			final LinearLayout seekBarLayout = (LinearLayout) view.findViewById(R.id.seek_bar_layout);
			final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_target);
			((TextView) view.findViewById(R.id.text_target)).setText(bean.getTitle());

			switch(bean.getType()) {
			// Type 0: free text edited through showEditDialog.
			case 0:
				spinner.setVisibility(View.GONE);
				if("estimated_hours".equals(bean.getKey())) {
					// Shows hours with two decimals, e.g. "1.5" as "1.50". Empty content and an
					// "h:mm" time such as "3:30" are shown as they are, as parsing them would throw.
					button.setText(TextUtils.isEmpty(bean.getContent()) || bean.getContent().contains(":") ? bean.getContent() : String.format("%.2f", Float.parseFloat(bean.getContent())));
				} else {
					button.setText(bean.getContent());
				}

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText editText = new EditText(IssueEditActivity.this);
						editText.setMinLines(6);
						editText.setMaxLines(6);

						if(bean.getKey() != null) {
							if("parent_issue_id".equals(bean.getKey())) {
								// For the parent field the dialog shows just the parent's id, not
								// the "#id subject" label on the button.
								editText.setText(parentIssue == null ? "" : Integer.toString(parentIssue.getRemoteId()));
							} else {
								editText.setText(((Button) view.findViewById(R.id.btn_target)).getText());
							}
							// Beans without a key do nothing on click.
							showEditDialog(bean, editText, v, bean.getTitle().toString());
						}
					}
				});
				break;
			// Type 1: a choice from the bean's options, shown in a spinner.
			case 1:
				for(OptionBean optionBean : bean.getOptions()) {
					button.setVisibility(View.GONE);
					setSpinnerAdapter(((Spinner) view.findViewById(R.id.spinner_target)), bean, optionBean);
				}

				// done_ratio is shown as a seek bar in steps of ten instead of a spinner.
				if("done_ratio".equals(bean.getKey())) {
					spinner.setVisibility(View.GONE);
					button.setVisibility(View.GONE);
					seekBarLayout.setVisibility(View.VISIBLE);

					try {
						// Content "40" sets progress 4 and the label "40%"; non-numeric content is
						// logged and leaves the defaults.
						seekBar.setProgress(Integer.parseInt(bean.getContent()) / 10);
						((TextView) view.findViewById(R.id.text_seek_value)).setText(new StringBuilder().append(Integer.parseInt(bean.getContent())).append("%").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Progress 7 stores "70" in the bean and shows "70%".
							bean.setContent(Integer.toString(progress * 10));
							((TextView) view.findViewById(R.id.text_seek_value)).setText(new StringBuilder().append(Integer.toString(progress * 10)).append("%").toString());
						}
					});
				}
				break;
			// Type 2: a date chosen in showDatePickerDialog.
			case 2:
				spinner.setVisibility(View.GONE);
				button.setText(bean.getContent());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDatePickerDialog(bean, v);
					}
				});
				break;
			}
			layoutSettingView.addView(view);
			viewHashMap.put(bean, view);
		}
	}

	/**
	 * Lists the option names in order, writes the chosen option's value into the bean, and
	 * preselects the last option marked selected, or the first when none is.
	 */
	private void setSpinnerAdapter(View view, final SettingBean bean, OptionBean optionBean) {
		ArrayList<String> array = new ArrayList<String>();
		for(int i = 0; i < bean.getOptions().size(); i++) {
			array.add(bean.getOptions().get(i).getName());
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the option's value, not its name; spinner position i maps to
				// bean.getOptions().get(i).
				bean.setContent(bean.getOptions().get(position).getValue());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((Spinner) view).setAdapter(spinnerAdapter);

		// If options A, B and C have B and C marked selected, position 2 is used.
		int position = 0;
		for(int i = 0; i < bean.getOptions().size(); i++) {
			if(bean.getOptions().get(i).isSelected()) {
				position = i;
			}
		}
		((Spinner) view).setSelection(position);
	}

	private void showEditDialog(final SettingBean bean, final EditText editText, final View view, String title) {
		// Number keyboard with decimals for the parent id and the estimated hours.
		if(bean.getKey().equals("parent_issue_id") || bean.getKey().equals("estimated_hours")) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		if(bean.getKey().equals("estimated_hours")) {
			// At most 10 characters
			InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(10)};
			editText.setFilters(filters);
		}

		// Puts the cursor at the end of the prefilled text.
		editText.setSelection(editText.getText().length());
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(title)
		.setView(editText)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				// Parent input: empty clears the parent, the issue's own id is rejected, an issue
				// cached in the same project is used at once, and anything else is looked up
				// remotely.
				if("parent_issue_id".equals(bean.getKey())) {
					if(TextUtils.isEmpty(editText.getText().toString())) {
						parentIssue = null;
						((Button) view).setText("");
						bean.setContent("");
						dialog.dismiss();
						return;
					}

					try {
						if(Integer.parseInt(editText.getText().toString()) == issueId) {
							Toast.makeText(IssueEditActivity.this, new StringBuilder().append(getString(R.string.field_parent_issue)).append(getString(R.string.activerecord_errors_messages_invalid)).toString(), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						} else {
							parentIssue = site.findIssue(Integer.parseInt(editText.getText().toString()));
							if(parentIssue == null || parentIssue.getProject().getRemoteId() != projectId) {
								// The lookup task sets the button and bean and dismisses the
								// dialog when it returns.
								new IssueDetailAsyncTask(editText, view, dialog, bean).execute(Integer.parseInt(editText.getText().toString()));
								return;
							}
							((Button) view).setText(new StringBuilder().append("#").append(parentIssue.getRemoteId()).append(" ").append(parentIssue.getSubject()).toString());
							bean.setContent(Integer.toString(parentIssue.getRemoteId()));
							dialog.dismiss();
						}
					} catch (Exception e) {
						// Non-numeric input ends here with a search-error toast.
						Toast.makeText(IssueEditActivity.this, getString(R.string.msg_issue_search_error), Toast.LENGTH_SHORT).show();
					}
				} else {
					((Button) view).setText(editText.getText().toString());
					bean.setContent(editText.getText().toString());
					dialog.dismiss();
				}
			}
		});

		Dialog dialog = builder.create();
		// Taps outside the dialog don't close it, so typed text isn't lost.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * set date change listener
	 * @param bean
	 * @param btnView
	 */
	private void showDatePickerDialog(final SettingBean bean, final View btnView) {
		final Calendar calendar = Calendar.getInstance();
		android.support.v4.app.DialogFragment datePicker = DatePickerDialogFragment.newInstance(bean, settingBeans, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Each change in the picker moves the shared calendar; OK formats whatever date it
				// holds into both the button and the bean.
				calendar.set(year, monthOfYear, dayOfMonth);
			}
		}, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();

				((Button) btnView).setText(format.format(calendar.getTime()));
				bean.setContent(format.format(calendar.getTime()));
			}
		});
		// The picker opens on the date shown, so OK without a change keeps that date.
		Bundle date = datePicker.getArguments();
		// Reads year, month and day from the fragment's arguments; month goes straight into
		// calendar.set, so it uses Calendar's zero-based months.
		calendar.set(date.getInt("year"), date.getInt("month"), date.getInt("day"));
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * thread for download an edit form
	 */
	private class DownloadEditForm extends AsyncTask<String, String, ArrayList<SettingBean>> {
		@Override
		protected ArrayList<SettingBean> doInBackground(String... params) {
			// params[0] is the form URL and params[1] the issue id as a string.
			return site.requestIssueEditForm(IssueEditActivity.this, params[0], Integer.parseInt(params[1]));
		}

		@Override
		protected void onPostExecute(ArrayList<SettingBean> result) {
			// A null result shows an error toast; an empty list changes nothing on screen.
			if(result == null) {
				Toast.makeText(IssueEditActivity.this, "Fail fetch html", Toast.LENGTH_LONG).show();
			} else if(!result.isEmpty()) {
				settingBeans.addAll(result);
				setView();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Toasts use the application context, so the success message still shows after finish().
	 */
	private Handler issueEditMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case EDIT_SUCCESS:
				Toast.makeText(getApplicationContext(), getString(R.string.notice_successful_update), Toast.LENGTH_SHORT).show();
				break;
			case EDIT_FAIL:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private class IssueUpdateAsyncTask extends AsyncTask<Integer, Integer, NetworkResult> {
		/**
		 * JSON body built by saveIssue.
		 */
		String content;

		public IssueUpdateAsyncTask(String content) {
			this.content = content;
		}

		@Override
		protected NetworkResult doInBackground(Integer... params) {
			return site.updateIssue(params[0], content);
		}

		@Override
		protected void onPostExecute(NetworkResult networkResult) {
			try {
				Message message = new Message();
				// An empty response body counts as success: the caller gets RESULT_OK and the
				// screen closes.
				if(TextUtils.isEmpty(networkResult.response)) {
					message.what = EDIT_SUCCESS;
					issueEditMsgHandler.sendMessage(message);
					setResult(RESULT_OK);
					finish();
				} else {
					progressBar.setVisibility(View.GONE);
					JSONObject result = new JSONObject(networkResult.response);
					// The errors are joined one per line: ["a","b"] becomes "a\nb".
					if(result.has("errors")) {
						JSONArray array = new JSONArray(result.get("errors").toString());
						StringBuilder builder = new StringBuilder();
						for(int i = 0; i < array.length(); i++) {
							if(i > 0) {
								builder.append("\n");
							}
							builder.append(array.get(i).toString());
						}
						message.what = EDIT_FAIL;
						message.obj = builder.toString();
						issueEditMsgHandler.sendMessage(message);
					} else {
						// A JSON reply without "errors" also counts as success.
						message.what = EDIT_SUCCESS;
						issueEditMsgHandler.sendMessage(message);
						setResult(RESULT_OK);
						finish();
					}
				}
			} catch (Exception e) {
				// A reply that is not JSON, or a null result, ends here with a wrong-value toast.
				e.printStackTrace();
				Toast.makeText(IssueEditActivity.this, getString(R.string.msg_wrong_value), Toast.LENGTH_SHORT).show();
			}			
		}
	}

	/**
	 * parent issue search
	 */
	private class IssueDetailAsyncTask extends AsyncTask<Integer, Integer, Issue> {
		View buttonView;
		DialogInterface dialog;
		SettingBean bean;

		public IssueDetailAsyncTask(EditText editView, View buttonView, DialogInterface dialog, SettingBean bean) {
			this.buttonView = buttonView;
			this.dialog = dialog;
			this.bean = bean;
		}

		@Override
		protected Issue doInBackground(Integer... params) {
			// Fetches the issue with this id from the site.
			return site.issueDetail(params[0]);
		}

		@Override
		protected void onPostExecute(Issue result) {
			parentIssue = result;
			// A fetched parent from a different project is rejected and the button and the bean
			// content are cleared.
			if(parentIssue == null || parentIssue.getProject().getRemoteId() != projectId) {
				parentIssue = null;
				((Button) buttonView).setText("");
				bean.setContent("");
				Toast.makeText(IssueEditActivity.this, R.string.notice_file_not_found, Toast.LENGTH_SHORT).show();
			} else {
				((Button) buttonView).setText(new StringBuilder().append("#").append(parentIssue.getRemoteId()).append(" ").append(parentIssue.getSubject()).toString());
				bean.setContent(Integer.toString(parentIssue.getRemoteId()));
			}
			dialog.dismiss();
		}			
	}	
}
