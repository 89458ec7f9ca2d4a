/*
 * Builds the settings menu: six text buttons, each logging a named analytics event and then
 * opening a settings or info screen. Five of them pass the site name as the "siteName" extra so
 * the opened screen gets the current site; the app info button passes none. The handlers read
 * context and siteName when clicked, not when built, so setContext can change both after
 * construction.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.CreditTitleActivity;
import com.teltavel.redmine.activities.FontSettingActivity;
import com.teltavel.redmine.activities.NotificationSettingActivity;
import com.teltavel.redmine.activities.StatusListActivity;
import com.teltavel.redmine.activities.TabSettingActivity;
import com.teltavel.redmine.activities.TrackerListActivity;
import com.teltavel.redmine.utils.SplunkMintManager;

public class MenuView extends LinearLayout {

	private Context context;
	private String siteName;

	/**
	 * Only this constructor sets siteName; the layout-inflated ones leave it null until setContext
	 * is called.
	 */
	public MenuView(Context context, String siteName) {
		super(context);
		this.context = context;
		this.siteName = siteName;
		setView();
	}

	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}

	/**
	 * Does not rebuild the view; the listeners already attached pick up the new values on their
	 * next click.
	 */
	public void setContext(Context context, String siteName) {
		this.context = context;
		this.siteName = siteName;
	}

	public void setView() {
		this.setOrientation(VERTICAL);
		// Inflated without a parent and added to this layout at the end of setView, so calling
		// setView again would add a second menu below the first.
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_menu, null);

		((TextView) view.findViewById(R.id.btn_menu_status_color))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The event is sent first and the screen opened second; the same order
						// holds in every handler below.
						SplunkMintManager.getInstance(context).sendEvent("click_setting_status_color");
						Intent intent = new Intent(context, StatusListActivity.class);
						intent.putExtra("siteName", siteName);
						context.startActivity(intent);
					}
				});

		((TextView) view.findViewById(R.id.btn_menu_tracker_color))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SplunkMintManager.getInstance(context).sendEvent("click_setting_tracker_color");
						Intent intent = new Intent(context, TrackerListActivity.class);
						intent.putExtra("siteName", siteName);
						context.startActivity(intent);
					}
				});

		((TextView) view.findViewById(R.id.btn_menu_tab)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SplunkMintManager.getInstance(context).sendEvent("click_setting_menu_tab");
				Intent intent = new Intent(context, TabSettingActivity.class);
				intent.putExtra("siteName", siteName);
				context.startActivity(intent);
			}
		});

		((TextView)view.findViewById(R.id.btn_menu_notification)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SplunkMintManager.getInstance(context).sendEvent("click_setting_notification");
				Intent intent = new Intent(context, NotificationSettingActivity.class);
				intent.putExtra("siteName", siteName);
				context.startActivity(intent);
			}
		});
		
		((TextView)view.findViewById(R.id.btn_menu_font_size)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SplunkMintManager.getInstance(context).sendEvent("click_setting_font_size");
				Intent intent = new Intent(context, FontSettingActivity.class);
				intent.putExtra("siteName", siteName);
				context.startActivity(intent);
			}
		});
		
		((TextView)view.findViewById(R.id.btn_menu_app_info)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No siteName extra is added for this screen.
				SplunkMintManager.getInstance(context).sendEvent("info_mint_redmine");
				Intent intent = new Intent(context, CreditTitleActivity.class);
				context.startActivity(intent);
			}
		});
		
		this.addView(view);
	}

}
