/*
 * Keeps the picked hour between min and max, which default to 0 and 23; the minute always starts
 * at zero and is not used.
 */
package com.teltavel.redmine.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * An hour picker whose hour is kept between a minimum and a maximum; minutes are not used.
 */
public class RangeTimePickerDialog extends TimePickerDialog {
	private int hour;
	private int min = 0;
	private int max = 23;

	public RangeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, boolean is24HourView) {
		super(context, callBack, hourOfDay, 0, is24HourView);
		hour = hourOfDay;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// With min 8 and max 18, a spin to 20 gives 18 and a spin to 5 gives 8; updateTime then
		// puts the picker back on the clamped hour, while an hour already in range leaves the
		// picker as it is.
		hour = Math.max(min, Math.min(max, hourOfDay));
		if (hour != hourOfDay) {
			updateTime(hour, minute);
		}
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
		updateTime(hour, 0);
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
