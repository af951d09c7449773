/*
 * Base screen for picking a date range and building a report from the timeline. onCreate shows the
 * subclass layout, sends the cancel button to finish and the proceed button to the subclass's
 * proceed, loads the Timeline from the "settings" preferences and starts a background task. That
 * task reads the first record time and the last action. Back on the UI thread, it shows both in
 * the note view and seeds the start and end date pickers. buildReport later reads both date fields
 * back and has the timeline export that range into a Report.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.au.ralvitra.db.Timeline;
import com.au.ralvitra.export.Report;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

abstract class BaseReportActivity extends Activity {
    protected DateTimePicker dateHelper;
    protected Timeline timeline;

    protected TextView startDateView;
    protected TextView endDateView;
    /**
     * Scratch calendar shared by the span setup and buildReport; each use first sets it from a
     * full timestamp, so no earlier value leaks through.
     */
    protected Calendar calendar;

    /**
     * Written by the background task and read only in its onPostExecute step, which runs after it.
     */
    long spanStart;
    long spanEnd;

    public abstract void proceed();

    protected abstract int layoutId();

    /**
     * Calendar.add keeps the day of month where it can and clamps it otherwise, so 31 March 00:01
     * becomes 28 or 29 February 00:01.
     */
    protected void shiftToPreviousMonth() {
        calendar.add(Calendar.MONTH, -1);
    }

    /**
     * Any exception from parsing or exporting is logged and swallowed, so the caller always gets a
     * Report, possibly left empty.
     */
    public Report buildReport() {
        Report report = new Report();
        try {
            long from = dateHelper.parseDate(startDateView);
            long to = dateHelper.parseDate(endDateView);

            // The end date is widened to the last second of its day, so 10 June 00:00 becomes 10
            // June 23:59:59.000 and that day's entries fall inside the range.
            calendar.setTimeInMillis(to);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);

            to = calendar.getTimeInMillis();

            timeline.exportRange(report, from, to, null);
        } catch (Exception ex) {
            Log.e("overtime.awrs", "Cannot print report", ex);
        }
        return report;
    }

    public void setDoneLabel() {
        Button okButton = (Button)findViewById(R.id.cancel_button);
        if (okButton != null) {
            okButton.setText(R.string.don);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must come first, and it must hold cancel_button, proceed, both date fields
        // and note, since those lookups are used without null checks.
        setContentView(layoutId());

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });

        startDateView = (TextView)findViewById(R.id.addEntryStartDate);
        endDateView = (TextView)findViewById(R.id.addEntryEndDate);

        calendar = Calendar.getInstance();

        timeline = new Timeline(this);

        timeline.load(getSharedPreferences("settings", MODE_PRIVATE));
        dateHelper = new DateTimePicker(this);

        new AsyncTask<Long, Void, Long>() {
            protected Long loadSpans(Long ... dummy) {
                spanEnd = timeline.getLastAction();
                spanStart = timeline.getFirstRecordTime();

                return 0L;
            }

            protected void showSpans(Long dummy) {
                SimpleDateFormat d = new SimpleDateFormat(getString(R.string.date_format));

                ((TextView) findViewById(R.id.note)).setText(getString(R.string.work_history_spans, d.format(new Date(spanStart)),
                                                                      d.format(new Date(spanEnd))));

                // The start picker defaults to one month before spanEnd's day, at 00:01:00. The
                // end picker defaults to spanEnd itself.
                calendar.setTimeInMillis(spanEnd);
                calendar.set(Calendar.MINUTE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.SECOND, 0);

                shiftToPreviousMonth();

                dateHelper.createDatePicker(startDateView, calendar.getTimeInMillis());
                dateHelper.createDatePicker(endDateView, spanEnd);
            }

            @Override
            protected Long doInBackground(Long ... dummy) { return loadSpans(dummy); }
            @Override
            protected void onPostExecute(Long dummy) { showSpans(dummy); }
        }.execute();
    }
}
