/*
 * Builds a new-issue form for one project from field descriptions that the site returns, lets the
 * user fill each field, and posts the result as JSON. onCreate resolves the site and project from
 * the intent and starts DownloadCreateForm. Its result fills settingBeans, and setView then
 * inflates one row per bean, wiring editors that write the user's input back into each bean's
 * content. saveIssue reads those beans, plus any image uploads gathered through onActivityResult
 * and the upload listener, into an {"issue": {...}} object that IssueCreateAsyncTask posts. The
 * outcome reaches the user through issueCreateMsgHandler, and the activity finishes on success.
 * parentIssue is shared by the parent-issue dialog and IssueDetailAsyncTask.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
public class IssueCreateActivity extends BaseActivity {
    /**
     * Values for Message.what read by issueCreateMsgHandler: success shows a fixed toast, and
     * failure shows the text carried in msg.obj.
     */
    private static final int CREATE_SUCCESS = 0;
    private static final int CREATE_FAIL = 1;

    /**
     * Resolved from the "siteName" extra; a null result makes onCreate finish before any other
     * field is set.
     */
    private Site site;
    /**
     * Defaults to -1 when the extra is missing; it is used in the form URL, sent as project_id,
     * and compared against a parent issue's project.
     */
    private int projectId;

    private ProgressBar progressBar;
    private LinearLayout layoutSettingView;
    /**
     * Filled once by DownloadCreateForm; widgets change each bean's content in place, and
     * saveIssue reads them in this order.
     */
    private ArrayList<SettingBean> settingBeans;
    /**
     * Maps each bean to the row view inflated for it in setView.
     */
    private HashMap<SettingBean, View> viewHashMap;
    /**
     * Collects one JSON object per finished upload, in completion order; saveIssue sends it as
     * "uploads" only when it is non-empty.
     */
    private JSONArray uploadFileArray = new JSONArray();

    /**
     * Set by the parent-issue dialog or IssueDetailAsyncTask, and used to prefill that dialog with
     * the chosen id.
     */
    private Issue parentIssue;

    /**
     * Keeps the upload and appends its filename as a new line to the file label, reading back the
     * element just added. For example, a label "a.png" plus an upload named "b.png" becomes
     * "a.png\nb.png". If the filename can't be read, the upload stays queued but the label is
     * unchanged.
     */
    private OnUploadImageListener onUploadImageListener = new OnUploadImageListener() {
        @Override
        public void onCompleteUpload(JSONObject upload) {
            uploadFileArray.put(upload);

            TextView fileUploadTextView = (TextView) findViewById(R.id.text_file_name);
            String fileName = null;
            try {
                fileName = fileUploadTextView.getText().toString() + "\n" + uploadFileArray.getJSONObject(uploadFileArray.length() - 1).getString("filename");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(fileName))
                fileUploadTextView.setText(fileName);
        }
    };

    /**
     * Runs on the main thread and uses the application context, so the toast still shows after the
     * activity finishes on success.
     */
    @SuppressLint("HandlerLeak")
    private Handler issueCreateMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case CREATE_SUCCESS:
                    Toast.makeText(getApplicationContext(), getString(R.string.notice_successful_create), Toast.LENGTH_SHORT).show();
                    break;
                case CREATE_FAIL:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is attached, which putContentView does
        // on the next lines.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        putContentView(R.layout.activity_issue_create_edit);
        putTitle(getString(R.string.button_add));

        // An unknown site name shows a toast and finishes, so no views are bound and no form is
        // downloaded.
        site = Site.findSite(this, getIntent().getStringExtra("siteName"));
        if (site == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
        } else {
            projectId = getIntent().getIntExtra("projectId", -1);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            layoutSettingView = (LinearLayout) findViewById(R.id.layout_setting_view);
            settingBeans = new ArrayList<SettingBean>();
            viewHashMap = new HashMap<SettingBean, View>();

            ImageButton btnUploadFile = (ImageButton) findViewById(R.id.btn_upload_file);
            btnUploadFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks an image from external media. Request code 0 is not checked later,
                    // because onActivityResult acts on any RESULT_OK.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(pickIntent, 0);
                }
            });

            // For project 5 this fetches "<siteUrl>/projects/5/issues/new", whose parsed fields
            // become the form rows.
            new DownloadCreateForm().execute(site.getSiteUrl() + "/projects/" + projectId + "/issues/new");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.issue_create_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancel) {
            finish();
        } else if (item.getItemId() == R.id.save) {
            saveIssue();
        }

        return false;
    }

    /**
     * Validates required fields, then maps each non-empty bean into the request body by key type:
     * string keys, custom fields, estimated hours, or numeric ids.
     */
    private void saveIssue() {
        JSONObject sendJson = new JSONObject();
        JSONObject sendBodyJson = new JSONObject();
        JSONArray cutomFieldArray = new JSONArray();
        try {
            // Keys whose content is sent as a JSON string without conversion.
            String[] stringKey = {"description", "subject", "due_date", "start_date"};
            sendBodyJson.put("project_id", projectId);
            for (SettingBean bean : settingBeans) {
                // Content is stripped of HTML before the blank check, so markup alone counts as
                // empty. The first blank required field aborts with a toast, and nothing is sent.
                if (bean.isRequired() && TextUtils.isEmpty(Html.fromHtml(bean.getContent()))) {
                    Toast.makeText(this, "* " + getString(R.string.activerecord_errors_messages_blank), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Beans with empty content are left out of the body entirely rather than sent as
                // blank values.
                if (!TextUtils.isEmpty(bean.getContent())) {
                    boolean isString = false;
                    // A custom-field key is matched on the first pass and breaks out of the loop,
                    // so it is handled even though it never equals a string key.
                    for (String string : stringKey) {
                        if (string.equals(bean.getKey())) {
                            sendBodyJson.put(bean.getKey(), bean.getContent());
                            isString = true;
                            break;
                        } else if (bean.getKey().contains("custom_field")) {
                            JSONObject jsonObject = new JSONObject();
                            // Removes everything from the first "[" through the last "][" and then
                            // every "]". For example, "[custom_field_values][3]" becomes "3",
                            // which is sent as the id.
                            jsonObject.put("id", Integer.parseInt(bean.getKey().replaceAll("\\[.+\\]\\[", "").replaceAll("\\]", "")));
                            jsonObject.put("value", bean.getContent());
                            cutomFieldArray.put(jsonObject);
                            isString = true;
                            break;
                        }
                    }
                    // Keys that are neither string nor custom: estimated_hours is sent as the
                    // string typed, for example "1.5"; content made only of digits is sent as an
                    // integer; any other content is dropped.
                    if (!isString) {
                        if (bean.getKey().equals("estimated_hours") && !TextUtils.isEmpty(bean.getContent())) {
                            sendBodyJson.put(bean.getKey(), bean.getContent());
                        } else if (TextUtils.isDigitsOnly(bean.getContent())) {
                            sendBodyJson.put(bean.getKey(), Integer.parseInt(bean.getContent()));
                        }
                    }
                }
            }

            // Optional arrays are added only when they hold something.
            if (cutomFieldArray.length() > 0) {
                sendBodyJson.put("custom_fields", cutomFieldArray);
            }

            if (uploadFileArray.length() > 0) {
                sendBodyJson.put("uploads", uploadFileArray);
            }

            // The server expects the fields wrapped in an "issue" object.
            sendJson.put("issue", sendBodyJson);

            new IssueCreateAsyncTask().execute(sendJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches and parses the create form off the main thread, then builds the rows on it. An empty
     * list leaves the progress bar showing and builds no rows. Any exception while building shows
     * a toast and finishes.
     */
    private class DownloadCreateForm extends AsyncTask<String, String, ArrayList<SettingBean>> {

        @Override
        protected ArrayList<SettingBean> doInBackground(String... params) {
            return site.requestIssueCreateForm(IssueCreateActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<SettingBean> result) {
            try {
                if (!result.isEmpty()) {
                    settingBeans.addAll(result);
                    setView();
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(IssueCreateActivity.this,
                        "Can't fetch create html", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Inflates the same row layout for every bean and shows only the widget matching its type: a
     * button opening a text dialog, a spinner (or a seek bar for done_ratio), or a button opening
     * a date picker.
     */
    private void setView() {
        ((ScrollView) findViewById(R.id.layout_all_view)).setVisibility(View.VISIBLE);

        for (final SettingBean bean : settingBeans) {
            final View view = LayoutInflater.from(this).inflate(R.layout.view_issue_create_edit, null);
            Spinner spinner = (Spinner) view.findViewById(R.id.spinner_target);
            Button button = (Button) view.findViewById(R.id.btn_target);
            LinearLayout seekBarLayout = (LinearLayout) view.findViewById(R.id.seek_bar_layout);
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_target);
            TextView textTarget = (TextView) view.findViewById(R.id.text_target);
            textTarget.setText(bean.getTitle());

            // 0: text, 1: option list, 2: date
            switch (bean.getType()) {
                // Text fields: estimated_hours is shown with two decimals in the default locale,
                // for example "1.5" as "1.50"; empty content is shown unchanged.
                case 0:
                    spinner.setVisibility(View.GONE);
                    if ("estimated_hours".equals(bean.getKey())) {
                        button.setText(TextUtils.isEmpty(bean.getContent()) ? bean.getContent() : String.format("%.2f", Float.parseFloat(bean.getContent())));
                    } else {
                        button.setText(bean.getContent());
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            EditText editText = new EditText(IssueCreateActivity.this);
                            editText.setMinLines(6);
                            editText.setMaxLines(6);
                            if (bean.getKey() != null) {
                                if ("parent_issue_id".equals(bean.getKey())) {
                                    // The parent button shows "#id subject", so the dialog is
                                    // prefilled from parentIssue's id rather than from the button
                                    // text.
                                    editText.setText(parentIssue == null ? "" : Integer.toString(parentIssue.getRemoteId()));
                                } else {
                                    // Other keys edit the current button text, so estimated_hours
                                    // starts from its two-decimal form.
                                    editText.setText(((Button) view.findViewById(R.id.btn_target)).getText());
                                }
                                showEditDialog(bean, editText, v, bean.getTitle().toString());
                            }
                        }
                    });
                    break;
                case 1:
                    // Each option rebuilds and re-sets the whole adapter, which resets the
                    // selection, so the loop stops at the selected option.
                    for (OptionBean optionBean : bean.getOptions()) {
                        button.setVisibility(View.GONE);
                        if (optionBean.isSelected()) {
                            setSpinnerAdapter((Spinner) view.findViewById(R.id.spinner_target), bean, optionBean, true);
                            break;
                        } else {
                            setSpinnerAdapter((Spinner) view.findViewById(R.id.spinner_target), bean, optionBean, false);
                        }
                    }
                    // done_ratio uses a seek bar in steps of 10%: content "30" gives progress 3
                    // and the label "30%". Content that doesn't parse leaves the bar and label at
                    // their defaults.
                    if ("done_ratio".equals(bean.getKey())) {
                        spinner.setVisibility(View.GONE);
                        button.setVisibility(View.GONE);
                        seekBarLayout.setVisibility(View.VISIBLE);

                        try {
                            seekBar.setProgress(Integer.parseInt(bean.getContent()) / 10);
                            ((TextView) view.findViewById(R.id.text_seek_value))
                                    .setText(String.valueOf(Integer.parseInt(bean.getContent())) + "%");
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
                                // Writes the percentage back to the bean, so progress 7 is saved
                                // as "70".
                                bean.setContent(Integer.toString(progress * 10));
                                ((TextView) view.findViewById(R.id.text_seek_value))
                                        .setText(String.valueOf(Integer.toString(progress * 10)) + "%");
                            }
                        });
                    }
                    break;
                case 2:
                    spinner.setVisibility(View.GONE);
                    // Only the label is set to today here; the bean content changes when the
                    // picker's OK handler runs.
                    if (bean.getKey().equals("start_date")) {
                        SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
                        Calendar calendar = Calendar.getInstance();

                        button.setText(format.format(calendar.getTime()));
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePickerDialog(bean, v);
                        }
                    });
                    break;
            }

            // Rows are added in bean order, matching the order of the form description.
            layoutSettingView.addView(view);
            viewHashMap.put(bean, view);
        }
    }


    /**
     * Fills the spinner with every option name, and selecting position i stores option i's value
     * in the bean. priority_id first selects index 1, the second option. When isSetValue is true,
     * the position whose name matches optionBean is then selected; the last match wins, and the
     * default is 0.
     */
    private void setSpinnerAdapter(View view, final SettingBean bean, OptionBean optionBean, boolean isSetValue) {
        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < bean.getOptions().size(); i++) {
            array.add((bean.getOptions().get(i)).getName());
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, array);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int position, long id) {
                bean.setContent((bean.getOptions().get(position)).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((Spinner) view).setAdapter(spinnerAdapter);
        if (bean.getKey().equals("priority_id")) {
            ((Spinner) view).setSelection(1);
        }

        if (isSetValue) {
            int position = 0;
            for (int i = 0; i < bean.getOptions().size(); i++) {
                if (optionBean.getName().equals((bean.getOptions().get(i)).getName())) {
                    position = i;
                }
            }

            ((Spinner) view).setSelection(position);
        }
    }

    /**
     * Numeric input is used for the parent id and estimated hours, and hours are capped at 10
     * characters. On OK, an empty parent id changes nothing. Any other id is looked up locally and
     * accepted only if it belongs to this project; otherwise IssueDetailAsyncTask fetches it and
     * closes the dialog when it finishes. Other keys store the raw text.
     */
    private void showEditDialog(final SettingBean bean, final EditText editText, final View view, String title) {
        if (bean.getKey().equals("parent_issue_id")
                || bean.getKey().equals("estimated_hours")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        if (bean.getKey().equals("estimated_hours")) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(10);
            editText.setFilters(FilterArray);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setView(editText)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bean.getKey().equals("parent_issue_id")) {
                            if (TextUtils.isEmpty(editText.getText().toString())) {
                                dialog.dismiss();
                            } else {
                                try {
                                    // A non-numeric id throws here and is caught below as a
                                    // search-error toast.
                                    parentIssue = site.findIssue(Integer.parseInt(editText.getText().toString()));
                                    if (parentIssue != null
                                            && parentIssue.getProject().getRemoteId() == projectId) {
                                        ((Button) view).setText("#" + parentIssue.getRemoteId() + " " + parentIssue.getSubject());
                                        bean.setContent(Integer.toString(parentIssue.getRemoteId()));
                                        dialog.dismiss();
                                    } else {
                                        new IssueDetailAsyncTask(view, dialog, bean)
                                                .execute(Integer.parseInt(editText.getText().toString()));
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(IssueCreateActivity.this, getString(R.string.msg_issue_search_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // The subject label shows the text with HTML stripped, while the bean
                            // keeps the raw text that is sent.
                            if (bean.getKey().equals("subject")) {
                                ((Button) view).setText(Html.fromHtml(editText.getText().toString()).toString());
                            } else {
                                ((Button) view).setText(editText.getText().toString());
                            }
                            bean.setContent(editText.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });

        Dialog dialog = builder.create();
        // Touching outside the dialog does not cancel it, so a half-typed value isn't lost by
        // accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Holds the button, dialog and bean of the parent-issue dialog that started it, so the result
     * can be applied to that same row.
     */
    private class IssueDetailAsyncTask extends AsyncTask<Integer, Integer, Issue> {
        View buttonView;
        DialogInterface dialog;
        SettingBean bean;

        public IssueDetailAsyncTask(View buttonView, DialogInterface dialog, SettingBean bean) {
            this.buttonView = buttonView;
            this.dialog = dialog;
            this.bean = bean;
        }

        @Override
        protected Issue doInBackground(Integer... issueId) {
            // Fetches the issue by the entered id off the main thread.
            return site.issueDetail(issueId[0]);
        }

        @Override
        protected void onPostExecute(Issue result) {
            parentIssue = result;
            // A missing issue or one from another project clears parentIssue, the button text and
            // the bean content.
            if (parentIssue != null && parentIssue.getProject().getRemoteId() == projectId) {
                ((Button) buttonView).setText("#" + parentIssue.getRemoteId() + " " + parentIssue.getSubject());
                bean.setContent(Integer.toString(parentIssue.getRemoteId()));
            } else {
                parentIssue = null;
                ((Button) buttonView).setText("");
                bean.setContent("");
                Toast.makeText(IssueCreateActivity.this, R.string.notice_file_not_found, Toast.LENGTH_SHORT).show();
            }
            // The dialog is closed whether or not the issue was accepted.
            dialog.dismiss();
        }
    }

    /**
     * The calendar is shared by the change listener and the OK handler. The listener records each
     * date the user picks, and OK formats it into both the label and the bean.
     */
    private void showDatePickerDialog(final SettingBean bean, final View btnView) {
        final Calendar calendar = Calendar.getInstance();

        android.support.v4.app.DialogFragment datePicker = DatePickerDialogFragment.newInstance(bean, settingBeans, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
                // The label and the bean content come from the same local date.

                ((Button) btnView).setText(format.format(calendar.getTime()));
                bean.setContent(format.format(calendar.getTime()));
            }
        });
        // The picker opens on the date shown, so OK without a change keeps that date.
        Bundle date = datePicker.getArguments();
        // The fragment's year, month and day arguments go straight into Calendar.set, so the month
        // must already be zero-based.
        calendar.set(date.getInt("year"), date.getInt("month"), date.getInt("day"));
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Posts the JSON body in the background. A response with "errors" joins them one per line, for
     * example two messages on two lines, and leaves the form open for correction. Otherwise it
     * reports success, sets RESULT_OK, sends the "issue_added" event and finishes. A response that
     * isn't JSON, or any other exception, shows a wrong-value toast and keeps the form.
     */
    private class IssueCreateAsyncTask extends AsyncTask<String, String, NetworkResult> {
        @Override
        protected NetworkResult doInBackground(String... contentParams) {
            return site.createIssue(contentParams[0]);
        }

        @Override
        protected void onPostExecute(NetworkResult networkResult) {
            try {
                Message message = new Message();
                JSONObject result = new JSONObject(networkResult.response);
                if (result.has("errors")) {
                    // The errors value is re-parsed from its string form so it can be read as an
                    // array.
                    final JSONArray array = new JSONArray(result.get("errors").toString());
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < array.length(); i++) {
                        if (i > 0) {
                            builder.append("\n");
                        }
                        builder.append(array.get(i).toString());
                    }

                    message.what = CREATE_FAIL;
                    message.obj = builder.toString();
                    IssueCreateActivity.this.issueCreateMsgHandler.sendMessage(message);
                    return;
                }

                message.what = CREATE_SUCCESS;
                IssueCreateActivity.this.issueCreateMsgHandler.sendMessage(message);
                IssueCreateActivity.this.setResult(RESULT_OK);

                SplunkMintManager.getInstance(IssueCreateActivity.this).sendEvent("issue_added");
                IssueCreateActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(IssueCreateActivity.this, IssueCreateActivity.this.getString(R.string.msg_wrong_value), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored. Otherwise the chosen image is uploaded to the site, and the
        // listener above records the result.
        if (resultCode == RESULT_OK) {
            UploadImageUtil.uploadImage(this, data, site, onUploadImageListener);
        }
    }
}
