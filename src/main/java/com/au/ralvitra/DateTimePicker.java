/*
 * Binds date and time TextViews to Android picker dialogs and parses their text back into epoch
 * milliseconds. Each create method sets the initial text and installs a click handler that opens
 * its dialog preset to the given instant. It then returns the dialog, whose callback writes the
 * chosen value back into the text. The pickers, their dialogs and parseDateTime share one
 * Calendar, so each call works on whatever the previous one left there. Time text is split at its
 * first colon, while date text goes through dateFormat, whose pattern comes from a string
 * resource.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePicker {

    private final Activity context;
    protected SimpleDateFormat dateFormat;
    protected SimpleDateFormat timeFormat;
    private final Calendar calendar;
    /**
     * Run by showTime after every time text update, including the initial one from
     * createTimePicker; the date picker's callback never runs it.
     */
    private Runnable changeListener;

    public DateTimePicker(final Activity context) {
        this.context = context;
        timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.time_format_pick));
        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format_pick));
        calendar = Calendar.getInstance();
    }

    /**
     * Throws ParseException when the text does not match dateFormat; there is no fallback value.
     */
    public long parseDate(final TextView theText) throws ParseException {
        final String dtText = theText.getText().toString();
        return dateFormat.parse(dtText).getTime();
    }

    /**
     * Combines the date text with an H:MM time text, e.g. 7:05 gives hour 7 and minute 5 on the
     * parsed day. Any failure, such as a missing colon making substring throw, is logged and
     * yields the current time instead of an error.
     */
    public long parseDateTime(final TextView theDate, final TextView theTime) {

        int h;
        int m;
        try {
            final String time = theTime.getText().toString();
            final int i = time.indexOf(':');
            h = Integer.parseInt(time.substring(0, i));
            m = Integer.parseInt(time.substring(i + 1));
            Date date = dateFormat.parse(theDate.getText().toString());
            calendar.setTime(date);
        } catch (Exception e) {
            Log.e("overtime.pd", "Cannot parse", e);
            return System.currentTimeMillis();
        }
        // Hour and minute are applied only after both texts parsed, so a failure never leaves the
        // calendar with a half-applied time.
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        return calendar.getTimeInMillis();
    }

    public DatePickerDialog createDatePicker(final TextView theText, final long initialDate) {

        // Must come before the dialog is built, since its initial year, month and day are read
        // from the calendar here.
        calendar.setTimeInMillis(initialDate);

        final DatePickerDialog datePicker = new DatePickerDialog(context,
                0, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // The hour is fixed at 1 before the new date is applied; minutes and seconds keep
                // whatever the calendar already held.
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                theText.setText(dateFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        theText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-presets the dialog to initialDate on every click, so a date picked earlier is
                // not the starting point when it reopens.
                calendar.setTimeInMillis(initialDate);
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        // The calendar still holds initialDate here, so the text starts at that date.
        theText.setText(dateFormat.format(calendar.getTime()));
        return datePicker;

    }

    public void setChangeListener(final Runnable runnable) {
        this.changeListener = runnable;
    }

    public TimePickerDialog createTimePicker(final TextView theText, final long time) {

        // Built at 0:00 in 24-hour mode; the real starting time is set by updateTime in the click
        // handler before each show.
        final TimePickerDialog ret = new TimePickerDialog(context,
                new TimePickerDialog.OnTimeSetListener() {

                    // The last accepted pick, so a callback repeating the same hour and minute
                    // does nothing.
                    int lastHour = -1;
                    int lastMinute = -1;

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        if (lastHour != hourOfDay
                                || lastMinute != minute) {
                            lastHour = hourOfDay;
                            lastMinute = minute;
                            // The date part comes from whatever the shared calendar holds,
                            // normally the instant set by the click handler below.
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);

                            // A pick later than now asks for confirmation: Cancel leaves the text
                            // as it was, while Set anyway shows the chosen time.
                            if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
                                new AlertDialog.Builder(context)
                                        .setMessage(R.string.day_time_past_the_current_time)
                                        .setNegativeButton(R.string.cancel,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setPositiveButton(R.string.set_anyway,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        showTime(theText, calendar.getTimeInMillis());
                                                    }
                                                }).show();
                            } else {
                                showTime(theText, calendar.getTimeInMillis());
                            }
                        }
                    }
                }, 0, 0, true);

        theText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shared calendar to time on every click, which also fixes the date
                // that onTimeSet combines with the picked hour and minute.
                calendar.setTimeInMillis(time);
                final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                final int minute = calendar.get(Calendar.MINUTE);
                ret.updateTime(hourOfDay, minute);
                ret.show();
            }
        });

        // Shows the initial time, and so also runs the change listener once during setup.
        showTime(theText, time);
        return ret;
    }

    public void showTime(TextView theText, long time) {
        theText.setText(timeFormat.format(new Date(time)));
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * Reads the text as a full date when it holds a space after its first character, otherwise as
     * H:MM applied to the given day. For example 9:30 keeps that day and its seconds and
     * milliseconds but sets hour 9 and minute 30.
     */
    public long parseTimeInto(TextView theDate, long day) {
        long ret = day;
        String text = theDate.getText().toString();
        try {
            if (text.indexOf(' ') > 0) {
                // we expect it to be a date
                ret = dateFormat.parse(text).getTime();
            } else {
                int i = text.indexOf(':');
                int h = Integer.parseInt(text.substring(0, i));
                int m = Integer.parseInt(text.substring(i + 1));
                // Uses its own Calendar, so unlike the other parse methods it leaves the shared
                // one untouched.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(ret);
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, m);
                ret = c.getTime().getTime();
            }
        } catch (Exception e) {
            // Text without a colon makes substring(0, -1) throw; it lands here, the bracketed text
            // is logged and day comes back unchanged.
            text = "[" + text + "] " + e.getMessage();
            Log.e("overtime.pd", text, e);
            // we ignore the error and leave the time unchanged
        }
        return ret;
    }

}
