/*
 * Base list screen that shows one week at a time. weekOffset holds the week number to show. The
 * forward and backward buttons step it by one and the week label resets it to the current week,
 * each followed by a reload. reloadData opens a readable database on a worker thread and hands it
 * to the subclass's loadEntries on the UI thread. adjustCalendar turns weekOffset and the
 * subclass's weekStart into a calendar for the shown week. onCreate also takes the running entry's
 * tag and start time from the launching intent.
 */
package com.au.ralvitra;

import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;

import java.util.Calendar;

public abstract class SummaryListActivity extends ListActivity {
    private String logTag = "overtime.AbstrSmryLst";

    TaskDatabase dbHelper = new TaskDatabase(this);
    // -100000 marks "current week"
    protected int weekOffset = -100000;
    protected String activeTag;
    protected long activeSince;
    protected ListView listView;
    protected TextView weekLabel;

    protected enum RowType {
        ENTRY, HEADER, TOTALS
    };

    /**
     * weekOffset may fall below the year's first week number; each loop step moves back a year and
     * adds that year's week count. With a 52-week previous year and week 2 current, stepping back
     * twice gives 0, which becomes week 52 of last year; -60 needs a second year and lands on week
     * 44 or 45.
     */
    protected Calendar adjustCalendar(int calendarWeekOfYear) {
        Calendar c = weekStart();

        if (weekOffset == -100000) {
            weekOffset = c.get(calendarWeekOfYear);
        } else {

            int firstWeekFormStartOfTheYear = c.getActualMinimum(calendarWeekOfYear);
            // A week counts in its own year: the week of Monday 29 Dec 2025 is week 1 of 2026.
            if (calendarWeekOfYear == Calendar.WEEK_OF_YEAR) c.set(Calendar.YEAR, c.getWeekYear());

            if (weekOffset < firstWeekFormStartOfTheYear) {
                int absOfs = weekOffset;
                while (absOfs < firstWeekFormStartOfTheYear) {
                    c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);

                    int lastWeekFromStartOfTheYear = c.getActualMaximum(calendarWeekOfYear);

                    int weeksInPrevYear = lastWeekFromStartOfTheYear - firstWeekFormStartOfTheYear + 1;

                    absOfs += weeksInPrevYear;
                }
                // Changing the year keeps the date, not the weekday, so the week start is set again.
                if (calendarWeekOfYear == Calendar.WEEK_OF_YEAR) c.set(Calendar.DAY_OF_WEEK, weekStart().get(Calendar.DAY_OF_WEEK));
                c.set(calendarWeekOfYear, absOfs);
            } else {
                // A number past the year's last week is not wrapped here; the lenient calendar
                // carries it into the next year.
                c.set(calendarWeekOfYear, weekOffset);
            }
        }

        return c;
    }

    protected void bindViews() {
        weekLabel = (TextView)findViewById(R.id.week_of_year);

        listView = (ListView) findViewById(android.R.id.list);

        View forward = findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ++weekOffset;
                reloadData();
            }
        });

        View backward = findViewById(R.id.backward);
        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                --weekOffset;
                reloadData();
            }
        });

        weekLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekOffset = -100000;
                reloadData();
            }
        });
    }

    protected abstract void loadEntries(SQLiteDatabase db);

    /**
     * A new helper is opened on each reload and the database it returns is passed on, so
     * loadEntries owns it from then on. Failures in loadEntries are only logged.
     */
    protected void reloadData() {
        new Thread() {
            @Override
            public void run() {
                final SQLiteDatabase db = new TaskDatabase(SummaryListActivity.this).getReadableDatabase();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            loadEntries(db);
                        } catch (Exception ex) {
                            Log.e(logTag, "Failed to update", ex);
                        }
                    }
                });
            }
        }.start();
    }

    protected abstract Calendar weekStart();

    @Override
    public void onActivityResult(int requestCode, int rslt, Intent data) {
        Log.i(logTag, "Result " + rslt + " for request " + requestCode);
        reloadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Intent intent = getIntent();
        activeTag = intent.getStringExtra("active");
        // activeSince is read only when a running tag is given, and defaults to 0.
        if (activeTag != null) {
            activeSince =intent.getLongExtra("activeSince", 0);
        }

        // The posted loadEntries can only run after the current UI work, including a subclass's
        // onCreate, has finished, so views and adapters set up after this call are ready by then.
        reloadData();
        bindViews();
        ListView lv = (ListView)findViewById(android.R.id.list);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
}
