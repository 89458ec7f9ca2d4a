/*
 * Presents an ID and password form for HTTP basic authentication on a site, prefilled from the
 * site's stored credentials. On OK it runs the login off the UI thread and reports the result to a
 * listener. The click handler copies the entered values into fields before starting the task, so
 * onPostExecute can hand them back with the outcome.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltavel.redmine.R;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;

public class HttpBasicAuthenticationView extends LinearLayout {

	private Context context;
	private Site site;
	
	private EditText editId;
	private EditText editPw;
	
	private String id;
	private String pw;
	
	/**
	 * Public so the owner can attach its own cancel handling; this class sets no listener on it.
	 */
	public Button btnCancel;
	
	private LoginListener listener;
	
	public HttpBasicAuthenticationView(Context context, Site site, LoginListener listener) {
		super(context);
		this.context = context;
		this.site = site;
		this.listener = listener;
		setView();
	}

	/**
	 * site stays null in this constructor and the next one, so setView prefills nothing and OK
	 * does not log in.
	 */
	public HttpBasicAuthenticationView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	public HttpBasicAuthenticationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}
	
	public void setView() {
		this.setOrientation(VERTICAL);
		View view = LayoutInflater.from(context)
				.inflate(R.layout.view_http_basic_authentication_login, null);
		
		editId = (EditText) view.findViewById(R.id.edit_id);
		editPw = (EditText) view.findViewById(R.id.edit_pw);
		
		if(site != null && !TextUtils.isEmpty(site.httpBasicId)) editId.setText(site.httpBasicId);
		if(site != null && !TextUtils.isEmpty(site.httpBasicPw)) editPw.setText(site.httpBasicPw);
			
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);
		btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing without a site or when either box is empty.
				if(site == null || TextUtils.isEmpty(editId.getText().toString()) || 
						TextUtils.isEmpty(editPw.getText().toString())) return;
				id = editId.getText().toString();
				pw = editPw.getText().toString();
				
				// A new task is made per click, since an AsyncTask instance can be executed only
				// once.
				new LoginHttpBasicAuthenticationAsyncTask()
					.execute(editId.getText().toString(), editPw.getText().toString());	
			}
		});
		this.addView(view);
	}
	
	private class LoginHttpBasicAuthenticationAsyncTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			
			Log.w("WARN", "HttpBasic Login AsyncTask");
			// Runs on the background thread; the boolean comes from the session cookie utility for
			// this site.
			return UsingSessionCookieUtil.getInstance(context,
					site).loginHttpBasicAuthentication(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.w("WARN", "Result : " + result);
			// onPostExecute runs on the UI thread, so the listener may touch views; with no
			// listener the result is dropped.
			if(listener != null) {
				listener.onLoginEnded(result, id, pw);
			}
		}
	}
	
	public interface LoginListener {
		void onLoginEnded(boolean result, String id, String pw);
	}

}
