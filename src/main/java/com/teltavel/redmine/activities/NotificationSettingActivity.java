/*
 * Lets the user configure notifications for one site: an on/off switch, which of the site's
 * projects to watch, and a start and end hour. onCreate resolves the site from the "siteName"
 * extra. If the stored project selection already has an entry for that site, the checkboxes are
 * built from it. Otherwise every project is loaded in the background, stored, and then read back
 * the same way. Each checkbox change rewrites the whole selection into preferences. The two hour
 * pickers bound each other so the start cannot pass the end, and the reset menu item restores the
 * defaults.
 */
package com.teltavel.redmine.activities;

import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.BaseList;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.views.CheckBoxItemView;
import com.teltavel.redmine.views.RangeTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingActivity extends BaseActivity {

    /**
     * Resolved once in onCreate; every stored project selection is keyed by this site's name.
     */
    private Site site;

    /**
     * Parallel to selectedProjects: index i of one belongs to index i of the other, and both are
     * rebuilt from preferences by settingProjectsListPicker.
     */
    private String[] projectNames;
    private boolean[] selectedProjects;

    /**
     * Created once in settingNotificationTimePicker; each picker's listener narrows the other's
     * allowed range.
     */
    private RangeTimePickerDialog startTimePicker;
    private RangeTimePickerDialog endTimePicker;
    /**
     * Only HOUR_OF_DAY is ever set on these calendars; they supply the hour a picker shows when it
     * opens.
     */
    private Calendar startTime;
    private Calendar endTime;

    private Button btnStartTime;
    private Button btnEndTime;

    private CheckBox chkEnabled;

    /**
     * Same order as projectNames, so view i reports the check state for projectNames[i].
     */
    private ArrayList<CheckBoxItemView> projectLayoutList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        putContentView(R.layout.activity_notification_setting);
        putTitle(getString(R.string.term_notification));

        // With no matching site, a toast is shown and the activity finishes without building any
        // views.
        this.site = Site.findSite(this, getIntent().getStringExtra("siteName"));

        if(site == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
        }else{
            settingNotificationEnabled();

            // A cached selection is shown at once; otherwise the list appears when the background
            // load completes.
            if(isCachedProjects()){
                settingProjectsListPicker();
            }else{
                new ProjectAllLoadAsyncTask().execute();
            }

            // Runs even while the project load is still pending, because the time pickers do not
            // depend on it.
            settingNotificationTimePicker();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_view_setting_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checkbox is looked up here as well, since this handler needs it to reflect the reset
        // state.
        PreferenceUtil.setContext(this);
        chkEnabled = (CheckBox)findViewById(R.id.checkbox_notification_enabled);
        // Reset: notifications on, every project unchecked, and a window from 9 to 18.
        if(item.getItemId() == R.id.menu_init){
            PreferenceUtil.setNotificationEnabled(true);
            chkEnabled.setChecked(true);

            // An all-false array sized to the current checkboxes is stored under the current
            // names, and the list is then rebuilt from preferences so the boxes show unchecked.
            selectedProjects = new boolean[projectLayoutList.size()];
            for(int i = 0; i < projectLayoutList.size(); i++){
                selectedProjects[i] = false;
            }
            PreferenceUtil.setNotificationProjects(this, site, projectNames, selectedProjects);
            settingProjectsListPicker();
            // The calendars and the stored hours both receive 9 and 18; displayTimeView reads the
            // stored values.
            startTime.set(Calendar.HOUR_OF_DAY, 9);
            endTime.set(Calendar.HOUR_OF_DAY, 18);
            PreferenceUtil.setStartTime(9);
            PreferenceUtil.setEndTime(18);
            displayTimeView();
            return true;
        }
        // Every other item is also reported as handled.
        return true;
    }

    /**
     * Passed to each CheckBoxItemView so the activity can save the whole selection; the view
     * argument is not read here.
     */
    public interface OnCheckedProjectsListener {
        void checked(View view);
    }

    /**
     * The listener is attached after the initial setChecked, so restoring the saved state does not
     * write it back to preferences.
     */
    private void settingNotificationEnabled(){
        chkEnabled = (CheckBox)findViewById(R.id.checkbox_notification_enabled);
        if(PreferenceUtil.isNotificationEnabled()){
            chkEnabled.setChecked(true);
        }

        chkEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.setNotificationEnabled(isChecked);
            }
        });
    }

    private OnCheckedProjectsListener onCheckedProjectsListener = new OnCheckedProjectsListener(){
        @Override
        public void checked(View view) {
            // The whole array is rebuilt from every view instead of flipping one entry, so the
            // stored flags always follow projectLayoutList's order.
            selectedProjects = new boolean[projectLayoutList.size()];
            for(int i = 0; i < projectLayoutList.size(); i++){
                selectedProjects[i] = projectLayoutList.get(i).isChecked();
            }
            PreferenceUtil.setNotificationProjects(NotificationSettingActivity.this, site, projectNames, selectedProjects);
        }
    };

    private void settingProjectsListPicker(){
        ArrayList<String> cachedProjects = new ArrayList<>();
        ArrayList<Boolean> checks = new ArrayList<>();
        int i;
        try {
            // The stored value is a JSON array of objects, each keyed by a site name and mapping
            // project names to booleans. Only the first object for this site is read. A parse
            // error leaves both lists empty, so no checkboxes are shown.
            JSONArray selectedProjectArray = new JSONArray(PreferenceUtil.getNotificationProjects());
            for(i = 0; i < selectedProjectArray.length(); i++){
                if(selectedProjectArray.getJSONObject(i).has(site.getName())){
                    JSONObject object = selectedProjectArray.getJSONObject(i).getJSONObject(site.getName());
                    Iterator<String> it = object.keys();
                    while(it.hasNext()){
                        String key = it.next();
                        cachedProjects.add(key);
                        checks.add(object.getBoolean(key));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keys come from the JSON iterator, so the project order is whatever order that object
        // yields.
        projectNames = cachedProjects.toArray(new String[cachedProjects.size()]);
        selectedProjects = new boolean[cachedProjects.size()];
        for(i = 0; i < checks.size(); i++){
            selectedProjects[i] = checks.get(i);
        }
        setProjectCheckBoxItemViews();
    }

    /**
     * Uses the same search as settingProjectsListPicker and returns true on the first object for
     * this site. Any parse error counts as not cached.
     */
    private boolean isCachedProjects(){
        try {
            JSONArray selectedProjectArray = new JSONArray(PreferenceUtil.getNotificationProjects());
            for(int i = 0; i < selectedProjectArray.length(); i++){
                if(selectedProjectArray.getJSONObject(i).has(site.getName())){
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The container and the list are cleared first, so repeated calls after a reset or a
     * background load do not duplicate rows.
     */
    private void setProjectCheckBoxItemViews(){
        LinearLayout layoutProjects = (LinearLayout) findViewById(R.id.layout_projects);
        layoutProjects.removeAllViews();
        projectLayoutList.clear();
        for (int i = 0; i < projectNames.length; i++) {
            CheckBoxItemView checkBoxItemView = new CheckBoxItemView(this);
            checkBoxItemView.setView(projectNames[i], selectedProjects[i], onCheckedProjectsListener);
            layoutProjects.addView(checkBoxItemView);
            projectLayoutList.add(checkBoxItemView);
        }
    }

    /**
     * The load runs off the main thread. onPostExecute runs on the UI thread and stores the result
     * first, so the checkboxes are always built from the stored form.
     */
    private class ProjectAllLoadAsyncTask  extends AsyncTask<Void,Integer,BaseList>{
        protected BaseList doInBackground(Void... params){
            return site.allProject().loadAllProject();
        }
        protected void onPostExecute(BaseList result){
            PreferenceUtil.setNotificationProjects(NotificationSettingActivity.this, site, result);
            settingProjectsListPicker();
        }
    }

    private void settingNotificationTimePicker(){
        // Both calendars start at the current time. A stored hour of -1 is treated as unset and
        // leaves the current hour in place.
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        if(PreferenceUtil.getStartTime() != -1){
            startTime.set(Calendar.HOUR_OF_DAY, PreferenceUtil.getStartTime());
        }
        if(PreferenceUtil.getEndTime() != -1){
            endTime.set(Calendar.HOUR_OF_DAY, PreferenceUtil.getEndTime());
        }

        startTimePicker = new RangeTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    // Stores the picker's hour and refreshes the labels, then raises the end
                    // picker's minimum. For example, choosing 10 as the start makes 10 the
                    // earliest end.
                    public void onTimeSet(TimePicker view, int hours, int minutes) {
                        startTime.set(Calendar.HOUR_OF_DAY, hours);
                        PreferenceUtil.setStartTime(startTimePicker.getHour());
                        displayTimeView();
                        endTimePicker.setMin(startTimePicker.getHour());
                    }
                }, startTime.get(Calendar.HOUR_OF_DAY), true);

        endTimePicker = new RangeTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    // The mirror case: choosing 17 as the end makes 17 the latest start the start
                    // picker allows.
                    public void onTimeSet(TimePicker view, int hours, int minutes) {
                        endTime.set(Calendar.HOUR_OF_DAY, hours);
                        PreferenceUtil.setEndTime(endTimePicker.getHour());
                        displayTimeView();
                        startTimePicker.setMax(endTimePicker.getHour());
                    }
                }, endTime.get(Calendar.HOUR_OF_DAY), true);

        // Sets the initial bounds from the two loaded hours before either dialog is shown.
        startTimePicker.setMax(endTimePicker.getHour());
        endTimePicker.setMin(startTimePicker.getHour());

        btnStartTime = (Button) findViewById(R.id.btn_start_time_select);
        btnEndTime = (Button) findViewById(R.id.btn_end_time_select);

        btnStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Syncs the dialog to the calendar before showing it. In a Japanese locale the
                // hour comes before the label, as in "9:00" plus the start label; other locales
                // put the label first.
                startTimePicker.setHour(startTime.get(Calendar.HOUR_OF_DAY));
                startTimePicker.setCancelable(true);
                if(Locale.getDefault().equals(Locale.JAPAN)){
                    startTimePicker.setTitle(startTimePicker.getHour() + ":00"
                            + getString(R.string.term_start_time));
                }else{
                    startTimePicker.setTitle(getString(R.string.term_start_time)
                        + startTimePicker.getHour() + ":00");
                }
                startTimePicker.show();
            }
        });

        btnEndTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the start button, using the end calendar and the end label.
                endTimePicker.setHour(endTime.get(Calendar.HOUR_OF_DAY));
                endTimePicker.setCancelable(true);
                if(Locale.getDefault().equals(Locale.JAPAN)){
                    endTimePicker.setTitle(endTimePicker.getHour() + ":00"
                            + getString(R.string.term_end_time));
                }else{
                    endTimePicker.setTitle(getString(R.string.term_end_time)
                        + endTimePicker.getHour() + ":00");
                }
                endTimePicker.show();
            }
        });

        displayTimeView();
    }

    /**
     * Builds the button text from the stored hours, not from the calendars. The Japanese locale
     * puts the number first and the labels after it.
     */
    private void displayTimeView(){
        if(Locale.getDefault().equals(Locale.JAPAN)){
            btnStartTime.setText(Integer.toString(PreferenceUtil.getStartTime())
                    + getString(R.string.term_hour) + getString(R.string.term_start_time));
            btnEndTime.setText(Integer.toString(PreferenceUtil.getEndTime())
                    + getString(R.string.term_hour) + getString(R.string.term_end_time));
        }else{
            btnStartTime.setText(getString(R.string.term_start_time)
                + Integer.toString(PreferenceUtil.getStartTime()) + getString(R.string.term_hour));
            btnEndTime.setText(getString(R.string.term_end_time)
                + Integer.toString(PreferenceUtil.getEndTime()) + getString(R.string.term_hour));
        }
    }
}
