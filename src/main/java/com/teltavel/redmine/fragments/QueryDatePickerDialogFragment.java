/*
 * Shows a dialog with a DatePicker for choosing either a start date or a due date, both passed in
 * as dash-separated year-month-day strings. newInstance stores the two date strings and the three
 * listeners in static fields, then puts the first day to show, the mode flag and an optional title
 * into the argument bundle. onCreateDialog reads these back, builds a non-cancelable AlertDialog
 * around the picker and limits its range from the stored strings. Because that state is static,
 * each newInstance call replaces what any earlier instance uses when its dialog is built.
 */
package com.teltavel.redmine.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.teltavel.redmine.R;
import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class controls a datepicker dialog. When picking the start date the due
 * date is used as the max date; when picking the due date the start date is
 * used as the min date.
 */
public class QueryDatePickerDialogFragment extends DialogFragment {
    /**
     * Shared by every instance: newInstance writes these and onCreateDialog reads them, so a later
     * newInstance call replaces the listeners an existing fragment uses if its dialog is rebuilt.
     */
    private static DatePicker.OnDateChangedListener onDateChangedListener;
    private static DialogInterface.OnClickListener onOkListener;
    private static DialogInterface.OnClickListener onCancelListener;
    /**
     * Kept raw for onCreateDialog, which parses them into the picker's min and max limits; an
     * empty or null string means no limit on that side.
     */
    private static String startDateString;
    private static String dueDateString;

    /**
     * This method get a DatePickerDialog Instance with some startDate and
     * dueDate
     *
     * @param onDateChangedListener type DatePicker.OnDateChangedListener
     * @return DialogFragment
     */
    public static DialogFragment newInstance(boolean isStartDate, String startDateStr, String dueDateStr, DatePicker.OnDateChangedListener onDateChangedListener, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener) {
        // Passes an empty title, so onCreateDialog falls back to the start or due date string
        // resource.
        return newInstance(isStartDate, "", startDateStr, dueDateStr, onDateChangedListener, onOkListener, onCancelListener);
    }

    /**
     * This method get a DatePickerDialog Instance with customized title
     *
     * @param onDateChangedListener type DatePicker.OnDateChangedListener
     * @return DialogFragment
     */
    public static DialogFragment newInstance(boolean isStartDate, String customizeTitleStr, String startDateStr, String dueDateStr, DatePicker.OnDateChangedListener onDateChangedListener,
                                             DialogInterface.OnClickListener onOkListener,
                                             DialogInterface.OnClickListener onCancelListener) {
        startDateString = startDateStr;
        dueDateString = dueDateStr;

        QueryDatePickerDialogFragment.onDateChangedListener = onDateChangedListener;
        QueryDatePickerDialogFragment.onOkListener = onOkListener;
        QueryDatePickerDialogFragment.onCancelListener = onCancelListener;

        // Defaults to today, and only the string for the field being picked can replace it;
        // picking the due date never starts from the start date.
        Calendar calendar = Calendar.getInstance();
        if (isStartDate) {
            if (!TextUtils.isEmpty(startDateStr)) {
                setDate(startDateStr, calendar);
            }
        } else {

            if (!TextUtils.isEmpty(dueDateStr)) {
                setDate(dueDateStr, calendar);
            }
        }
        QueryDatePickerDialogFragment frag = new QueryDatePickerDialogFragment();
        Bundle args = new Bundle();
        // The month is kept as Calendar's zero-based index, the form DatePicker.init takes.
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putBoolean("startDate", isStartDate);
        args.putString("title", customizeTitleStr);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Reads the first three dash-separated parts as year, month and day; fewer parts or
     * non-numeric parts throw out of newInstance, which has no catch.
     */
    private static void setDate(String Date, Calendar calendar) {
        if (!TextUtils.isEmpty(Date)) {
            String[] calendarDate = Date.split("-");
            int year = Integer.parseInt(calendarDate[0]);
            // Calendar months run 0 to 11, so a month part of "03" becomes index 2.
            int month = Integer.parseInt(calendarDate[1]) - 1;
            int day = Integer.parseInt(calendarDate[2]);
            calendar.set(year, month, day);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Remains null if the try fails before create(), and is returned as it stands.
        Dialog dialog = null;
        try {


            boolean isStartDate = getArguments().getBoolean("startDate");

            int year = getArguments().getInt("year");
            int month = getArguments().getInt("month");
            int day = getArguments().getInt("day");
            DatePicker datePicker = new DatePicker(getActivity());
            datePicker.init(year, month, day, onDateChangedListener);
            // setCalendarViewShown and getCalendarView need API 11; the calendar view is shown
            // only on screens isTablet accepts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePicker.setCalendarViewShown(isTablet());
                datePicker.getCalendarView().setShowWeekNumber(false);
            }

            // A non-empty title from newInstance wins; otherwise the title follows the mode.
            String title = "";
            if (TextUtils.isEmpty(getArguments().getString("title"))) {
                if (isStartDate) {
                    title = getActivity().getString(R.string.field_start_date);
                } else {
                    title = getActivity().getString(R.string.field_due_date);
                }
            } else {
                title = getArguments().getString("title");
            }
            // Not cancelable, so back or an outside touch does not dismiss it; the dialog closes
            // through OK or Cancel, which go to the shared listeners.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onCancelListener).setView(datePicker).setCancelable(false);
            dialog = builder.create();
            SimpleDateFormat sdf = DateUtil.getSimpleForamtOnlyDate();
            // Dates are parsed in the device's zone, as the picker's own dates are, so the min and
            // max limits are local midnight on those days.

            Date startDate = null;
            Date dueDate = null;
            // Both strings are parsed in either mode, since due date mode also uses the start date
            // to choose where to scroll. A parse failure jumps to the catch after create(), so the
            // dialog comes back without limits.
            if (!TextUtils.isEmpty(startDateString)) {
                startDate = sdf.parse(startDateString);
            }

            if (!TextUtils.isEmpty(dueDateString)) {
                dueDate = sdf.parse(dueDateString);
            }
            // Start date mode: the due date is the latest selectable day; no due date means no
            // upper limit.
            if (isStartDate) {
                if (dueDate != null) {
                    datePicker.setMaxDate(dueDate.getTime());
                }
            }

            // Due date mode: the start date is the earliest selectable day; without one nothing is
            // limited or scrolled.
            if (!isStartDate) {
                if (startDate != null) {

                    datePicker.setMinDate(startDate.getTime());

                    // The calendar view scrolls to the due date if set, else to today when the
                    // start date lies before now, else to the start date. Since the parsed start
                    // date is local midnight, a start date of today already counts as before now
                    // and scrolls to today.
                    if (dueDate != null) {
                        fixUpDatePickerCalendarView(datePicker, dueDate);
                    } else if (startDate.before(Calendar.getInstance().getTime())) {
                        fixUpDatePickerCalendarView(datePicker, Calendar.getInstance().getTime());

                    } else {
                        fixUpDatePickerCalendarView(datePicker, startDate);

                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets whatever dialog was built so far, possibly
            // null.
            e.printStackTrace();
        }
        return dialog;
    }//onCreateDialog

    // Jumps the calendar view away and back so it scrolls to the given date.
    private void fixUpDatePickerCalendarView(DatePicker datePicker, Date date) {


        // Moves the view 24 months ahead, then back to the date, both without animation and
        // centred (setDate's last two arguments).
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            CalendarView calendarView = datePicker.getCalendarView();
            if (calendarView != null) {
                calendar.add(Calendar.MONTH, 24);
                long mydate = calendar.getTimeInMillis();
                calendarView.setDate(mydate, false, true);


                calendar.add(Calendar.MONTH, -24);
                mydate = calendar.getTimeInMillis();
                calendarView.setDate(mydate, false, true);

            }
        }
    }

    /**
     * SCREENLAYOUT_SIZE_MASK keeps only the size bits, and the size constants rise with size, so
     * both large and extra large screens pass.
     */
    public boolean isTablet() {
        return (getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
