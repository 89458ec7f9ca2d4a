/*
 * Times work on one issue of a site and submits it to the site's server as a time entry. On create
 * it loads the issue's new-time-entry HTML form to fill an activity spinner, keeping the timer
 * buttons hidden until that finishes. Start/pause toggles a one-second Handler tick that advances
 * current against the fixed start, so their difference is the elapsed time. Stop, or a five-minute
 * limit for users without the pro version, freezes the count and shows the detail form. OK sends
 * the elapsed hours, the chosen activity and the comment as JSON, and the screen closes with
 * RESULT_OK once the reply has no errors.
 */
package com.teltavel.redmine.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class TimeCountActivity extends BaseActivity {

	/**
	 * Tick period in milliseconds; each tick adds exactly one second to current, so the shown time
	 * counts ticks rather than reading the wall clock.
	 */
	private static final int INTERVAL = 1000; // 1秒毎
	private Handler timerHandler = new Handler();
	/**
	 * Activity id sent with the entry; set from the spinner's option values once the form has
	 * loaded, and 0 until a selection is reported.
	 */
	private int selectedActivityId; 
	private Site site;
	private int issueId;
	/**
	 * start and current are both set to now on create and only current moves, so current minus
	 * start is the elapsed time, kept across pauses.
	 */
	private Calendar start;
	private Calendar current;
	private ImageView btnStartPause;
	private ImageView btnStop;
	private SettingBean settingBean = new SettingBean();
	/**
	 * True while the tick is scheduled through the start/pause button; decides whether the next
	 * press starts or pauses.
	 */
	private boolean isPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		putContentView(R.layout.activity_time_count);

		PreferenceUtil.setContext(this);
	  this.site = Site.findSite(this, getIntent().getStringExtra("siteName"));
    if (this.site == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
	    finish();
    } else {
      // -1 when the caller passes no issueId; it is used as is in the form URL and the JSON.
      this.issueId = getIntent().getIntExtra("issueId", -1);
      this.start = Calendar.getInstance();
      this.current = Calendar.getInstance();

      this.btnStartPause = (ImageView)findViewById(R.id.btn_start);
      this.btnStop = (ImageView)findViewById(R.id.btn_stop);
      btnStartPause.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ((LinearLayout)findViewById(R.id.layout_detail)).setVisibility(View.GONE);
                // The flag keeps a second press from posting a second runnable, which would make
                // the clock advance two seconds per interval.
                if(!isPlaying){
                  isPlaying = true;
                  btnStartPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause));
                  startTimer();
                }else{
                  isPlaying = false;
                  btnStartPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
                  pauseTimer();
                }
              }
      });
      btnStop.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Stopping hides both timer buttons and shows the detail form, so the elapsed
                // value is fixed before OK sends it.
                btnStartPause.setVisibility(View.GONE);
                btnStop.setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.layout_detail)).setVisibility(View.VISIBLE);
                pauseTimer();
              }
      });

      ((Button)findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sendServer();
              }
      });
      ((Button)findViewById(R.id.btn_purchase_pro_version)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              SplunkMintManager.getInstance(TimeCountActivity.this).startTransaction("buy_pro_app");
              if(!PreferenceUtil.getPurchaseProVersion()){
                  startActivity(new Intent(TimeCountActivity.this, BillingActivity.class));
              }
          }
      });
      // Draws 00 : 00 : 00 before any tick, since start and current are equal here.
      setTimeView();
      // Loads the activities; its onPreExecute hides the timer buttons so timing cannot begin
      // before the spinner is filled.
      new GetTimeEntryForm().execute();
    }
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume, so the purchase banner disappears after returning from
        // BillingActivity once the purchase flag is set.
        checkProVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer keeps counting while the screen is paused; once it is gone, the tick stops.
        pauseTimer();
    }

    private void checkProVersion(){
        if(!PreferenceUtil.getPurchaseProVersion()){
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_purchase_view);
            layout.setVisibility(View.VISIBLE);
        }else{
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_purchase_view);
            layout.setVisibility(View.GONE);
        }
    }

	private void startTimer(){
		// Schedules only the first tick; the runnable reposts itself, so pauseTimer's
		// removeCallbacks is enough to stop the chain.
		timerHandler.postDelayed(timerRunnable, INTERVAL);
	}
	private void pauseTimer(){
		timerHandler.removeCallbacks(timerRunnable);
	}
	/**
	 * タイムが進んでいく毎にそのTextViewを変更したい
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			current.add(Calendar.SECOND, 1);
      Calendar c = setTimeView();

      // Free-version limit: at 5:00 elapsed the minute field becomes 5, and instead of posting the
      // next tick the screen switches to the detail form just as the stop button does.
      if(!PreferenceUtil.getPurchaseProVersion() && c.get(Calendar.MINUTE)==5){
        btnStartPause.setVisibility(View.GONE);
        btnStop.setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.layout_detail)).setVisibility(View.VISIBLE);
        pauseTimer();
      }else{
        timerHandler.postDelayed(timerRunnable, INTERVAL);
      }
		}
	};

	private Calendar setTimeView(){
		// 時:分:秒 にセットする
    // The elapsed milliseconds read as a UTC time of day, so the fields are the elapsed time in any zone.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Example: start 10:00:00 and current 10:01:30 give 90000 ms, shown as 00 : 01 : 30. Spans of
    // 24 hours or more wrap, since only the time of day is formatted.
    c.setTimeInMillis(current.getTimeInMillis() - start.getTimeInMillis());
		SimpleDateFormat dateformat = new SimpleDateFormat("HH : mm : ss");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		((TextView)findViewById(R.id.text_time)).setText(dateformat.format(c.getTime()));
    return c;
	}

	/**
	 * Server送信処理 
	 */
	private void sendServer() {
		try {
			// Elapsed milliseconds become decimal hours: 5400000 ms / 3600000 = 1.5. The float
			// cast keeps the fraction that long division would drop.
			String hours = current.getTimeInMillis() - start.getTimeInMillis() + "";
      hours = (float)Long.parseLong(hours)/(60*60*1000) + "";
      JSONObject json = new JSONObject();
      JSONObject timeEntryJson = new JSONObject();
      timeEntryJson.put("issue_id", issueId);
      timeEntryJson.put("hours", Float.parseFloat(hours));
      timeEntryJson.put("activity_id", selectedActivityId);
      // Comment text is sent exactly as typed, empty if the field is left blank.
      timeEntryJson.put("comments", ((EditText)findViewById(R.id.edit_description)).getText().toString());
      json.put("time_entry", timeEntryJson);

      // The send runs off the main thread; the activity finishes only in the task's handling of
      // the reply.
      new TimeEntryAsyncTask().execute(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Fetches the server's HTML form for a new time entry on this issue and reads each activity's
	 * id and name from the form's select element.
	 */
	private class GetTimeEntryForm extends AsyncTask<String, String, NetworkResult> {

		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
      btnStartPause.setVisibility(View.GONE);
      btnStop.setVisibility(View.GONE);
		}

		@Override
		protected NetworkResult doInBackground(String... params) {
      UsingSessionCookieUtil sessionCookie = UsingSessionCookieUtil.getInstance(TimeCountActivity.this, site);
      String urlString = site.getSiteUrl() + "/issues/" + issueId + "/time_entries/new";
      // Fetched through the session-cookie helper for this site; the response field of the
      // NetworkResult holds the page HTML parsed below.
      return sessionCookie.getHtmlForm(urlString);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			try {
        Source src = new Source(new StringReader(result.response));
        Element e = src.getElementById("time_entry_activity_id");
        if(e!=null){
          // for activity
          List<Element> optionnodes = e.getAllElements("option");
          Iterator<Element> iter = optionnodes.iterator();
          while(iter.hasNext()){
            Element opt = iter.next();
            // Options with an empty value are skipped, so no OptionBean has an empty value when
            // the spinner later parses it.
            if(!TextUtils.isEmpty(opt.getAttributeValue("value"))){
              OptionBean option = new OptionBean();
              option.setValue(opt.getAttributeValue("value"));
              option.setName(opt.getTextExtractor().toString());
              settingBean.addOption(option);
            }
          }
        }

        // Spinner labels follow settingBean's option order, so spinner position i maps straight to
        // option i in onItemSelected. If the select element was missing, the array is empty and
        // the spinner has nothing to select.
        String items[] = new String[settingBean.getOptions().size()]; 
        for(int i=0; i<settingBean.getOptions().size(); i++){
          OptionBean option = settingBean.getOptions().get(i);
          items[i] = option.getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(TimeCountActivity.this, R.layout.list_item_query, items);
        ((Spinner)findViewById(R.id.spinner_activity)).setAdapter(adapter);
        ((Spinner)findViewById(R.id.spinner_activity)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedActivityId = Integer.parseInt(settingBean.getOptions().get(position).getValue());
          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        });
        
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
        e.printStackTrace();
      }

      // The buttons come back even when parsing failed, so the timer can still be used with an
      // empty activity list.
      btnStartPause.setVisibility(View.VISIBLE);
      btnStop.setVisibility(View.VISIBLE);
			setProgressBarIndeterminateVisibility(false);
		}
	} 

	private class TimeEntryAsyncTask extends AsyncTask<String, Integer, NetworkResult> {

		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected NetworkResult doInBackground(String... params) {
      // The single argument is the JSON body built by sendServer.
      String jsonString = params[0];
      NetworkResult result = site.createTimeEntry(jsonString);
      return result;
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			TimeCountActivity.this.setProgressBarIndeterminateVisibility(false);

			try {
        JSONObject json = new JSONObject(result.response);
        // Success means the reply JSON has no errors key, and then the caller gets RESULT_OK.
        // Otherwise the screen stays open with the form, and a reply that is not JSON is only
        // logged.
        if(!json.has("errors")){
          setResult(RESULT_OK, new Intent());
          finish();
        }
      } catch (Exception e) {
				e.printStackTrace();
      }
		}
	} 

}
