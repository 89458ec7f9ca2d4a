/*
 * Shows a date picker dialog for a start or due date setting, kept within the other date.
 * newInstance stores the listeners and both date strings in static fields and puts the edited date
 * into the arguments; onCreateDialog then reads both, so newInstance must run first and its latest
 * call decides the values. A start date is capped at the due date; a due date is floored at the
 * start date and its calendar view is scrolled into range.
 */
package com.teltavel.redmine.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {
	/**
	 * Static so the static factory can hand them to onCreateDialog; each newInstance call
	 * overwrites them.
	 */
	private static DatePicker.OnDateChangedListener onDateChangedListener;
	private static DialogInterface.OnClickListener onOkListener;
	private static DialogInterface.OnClickListener onCancelListener;
	private static SettingBean settingBean;
	private static String dueDateString;
	private static String startDateString;

	public static DialogFragment newInstance(SettingBean settingbean,
			ArrayList<SettingBean> settingBeans,
			DatePicker.OnDateChangedListener ondatechangedListener,
			OnClickListener onOklistener) {
		return newInstance(settingbean, settingBeans, ondatechangedListener,
				onOklistener, null);
	}

	public static DialogFragment newInstance(SettingBean settingbean,
			ArrayList<SettingBean> settingBeans,
			DatePicker.OnDateChangedListener ondatechangedListener,
			OnClickListener onOklistener, OnClickListener oncancellistener) {
		DatePickerDialogFragment.settingBean = settingbean;
		// Keys missing from the list leave the previous static value in place; with duplicate keys
		// the last one wins.
		for (SettingBean settingBean : settingBeans) {
			if ("start_date".equals(settingBean.getKey())) {
				startDateString = settingBean.getContent();
			}
			if ("due_date".equals(settingBean.getKey())) {
				dueDateString = settingBean.getContent();
			}

		}
		onDateChangedListener = ondatechangedListener;
		onOkListener = onOklistener;
		onCancelListener = oncancellistener;
		// Empty content leaves the calendar on the current date.
		final Calendar calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(settingbean.getContent())) {
			SimpleDateFormat simpleDateFormat = DateUtil
					.getSimpleForamtOnlyDate();
			Date date;
			String[] split;
			String dateResult = "";
			// Parsing and then formatting rewrites the content in the format's own layout; on
			// ParseException dateResult stays empty and the raw content is split instead.
			try {
				date = simpleDateFormat.parse(settingbean.getContent());
				dateResult = simpleDateFormat.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(dateResult)) {
				split = settingbean.getContent().split("-");
			}else{
				split = dateResult.split("-");
			}
			// The parts are read as year, month, day; Calendar months count from zero, so a month
			// part of 3 becomes 2. Fewer than three parts, or a part that is not a number, throws
			// out of newInstance.
			calendar.set(Integer.parseInt(split[0]),
					Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]));
		}

		DatePickerDialogFragment result = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("year", calendar.get(Calendar.YEAR));
		args.putInt("month", calendar.get(Calendar.MONTH));
		args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
		result.setArguments(args);
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = null;
		String title;
		if(settingBean.getKey().equals("start_date")){
			title = getActivity().getString(R.string.field_start_date);
		}else{
			title = getActivity().getString(R.string.field_due_date);
		}
		// An exception before create returns null; one after it returns the dialog with the
		// remaining bounds unset.
		try {
			int year = getArguments().getInt("year");
			int month = getArguments().getInt("month");
			int day = getArguments().getInt("day");
			DatePicker picker = new DatePicker(getActivity());
			picker.init(year, month, day, onDateChangedListener);
			// The side calendar appears only on screens that isTablet reports as large or bigger.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				picker.setCalendarViewShown(isTablet());
				picker.getCalendarView().setShowWeekNumber(false);
			}
			// Not cancelable, so only OK or Cancel close it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setPositiveButton(android.R.string.ok, onOkListener)
					.setNegativeButton(android.R.string.cancel, onCancelListener)
					.setView(picker).setCancelable(false);
			result = builder.create();

			Date startDate = null;
			Date dueDate = null;
			SimpleDateFormat simpleDateFormatOnlyDate = DateUtil
					.getSimpleForamtOnlyDate();
			// Bounds are parsed in the local zone, as the picker's own dates are.
			if(!TextUtils.isEmpty(startDateString)){
				startDate = simpleDateFormatOnlyDate.parse(startDateString);
			}
			if(!TextUtils.isEmpty(dueDateString)){
				dueDate = simpleDateFormatOnlyDate.parse(dueDateString);
			}
			if(settingBean.getKey().equals("start_date") && dueDate != null){
				picker.setMaxDate(dueDate.getTime());
			}
			// The due-date calendar scrolls to the current due date, else to today if the start is
			// already past, else to the start date, so it opens inside the allowed range.
			if (settingBean.getKey().equals("due_date") && startDate != null) {
				picker.setMinDate(startDate.getTime());
				if(dueDate != null){
					fixUpDatePickerCalendarView(picker, dueDate);
				}else if(startDate.before(Calendar.getInstance().getTime())){
					fixUpDatePickerCalendarView(picker,
							Calendar.getInstance().getTime());
				}else{
					fixUpDatePickerCalendarView(picker,
							startDate);
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	 // Moves the calendar view away and back so it scrolls to the given date.
	 private void fixUpDatePickerCalendarView(DatePicker datePicker, Date date) {
		  // The second add undoes the first, so the view ends on exactly the given date.
		  Calendar calendar = Calendar.getInstance();
		  calendar.setTime(date);

		  final int API = Build.VERSION.SDK_INT;
		  if (API >= Build.VERSION_CODES.HONEYCOMB)	{
		   CalendarView cv = datePicker.getCalendarView();
		   if (cv != null) {
		    calendar.add(Calendar.MONTH, 24);
		    cv.setDate(calendar.getTimeInMillis(), false, true);
		    calendar.add(Calendar.MONTH, -24);
		    cv.setDate(calendar.getTimeInMillis(), false, true);
		   }
		  }
		 }
	
	/**
	 * Size constants grow with screen size, so this is true for the large and xlarge buckets.
	 */
	public boolean isTablet() {
		int screenLayout = getActivity().getResources().getConfiguration().screenLayout;
		return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
}
