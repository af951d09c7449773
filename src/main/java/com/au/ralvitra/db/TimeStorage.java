/*
 * Wraps a TaskDatabase so that time totals, tag offsets, backups, restores and report exports are
 * each a single call, and turns calendar periods into start timestamps for total queries. The day,
 * week, month and year getters share one Calendar field. Each getter first resets it to midnight
 * today through alignToDayBegin, then moves it to the first day of its period. It passes that
 * instant, or a later start given by the caller, as the lower bound.
 */
package com.au.ralvitra.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.au.ralvitra.ClockRecord;
import com.au.ralvitra.export.Report;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.List;

public class TimeStorage {

    /**
     * Left null when the constructor gets a null context; every other method dereferences it, so
     * they all need the object to have been built with a real context.
     */
    private TaskDatabase database;
    /**
     * Mutable scratch calendar shared by the period getters; each of them realigns it before use,
     * so no getter depends on where a previous call left it.
     */
    private Calendar calendar = Calendar.getInstance();
    private static final String TAG = "overtime.storage";

    public TimeStorage(Context context) {
        if (context != null) {
            database = new TaskDatabase(context);
        } else {
            database = null;
        }
        calendar = Calendar.getInstance();
        // Monday-first makes DAY_OF_WEEK = MONDAY in getWeekTime resolve to the Monday at or
        // before today, even in locales whose week starts on Sunday.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Sets the calendar to 00:00:00.000 of the current day in the calendar's time zone. All four
     * fields are cleared so the bound is an exact day boundary.
     */
    private void alignToDayBegin() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
    }

    public long getTodayTime() {
        alignToDayBegin();
        // The lower bound is midnight, so nothing clocked in before today is counted.
        return database.getTotalSince(calendar.getTimeInMillis());
    }

    public long getWeekTime(long firstDayTime) {
        alignToDayBegin();
        // The constructor makes Monday the first day of week, as in Timeline, so this is the
        // Monday of the current week in any locale.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Lower bound is the later of weeks starting or the operational start
        return database.getTotalSince(Math.max(firstDayTime, calendar.getTimeInMillis()));
    }

    /**
     * Both bounds go to the database unchanged; no calendar alignment is applied here.
     */
    public long getTotalBetween(long start, long end) {
        return database.getTotalBetween(start, end);
    }

    /**
     * A since of 0 is the epoch, so the total covers every stored record for the tag.
     */
    public long getTagTotal(String tag) {
        return database.getTotalForTagSince(tag, 0);
    }

    public void backup(File file) {
        database.backupToFile(file);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void export(Object op, long exportStartTime, long exportEndTime, String currenttag, long currentTagStarted, String tag) {
        try {
            // A Writer receives the HTML report. Any other op is cast to Report, so an op that is
            // neither throws ClassCastException, which the IOException handler below does not
            // catch.
            if (op instanceof Writer) {
                database.writeHtmlReport((Writer) op, exportStartTime, exportEndTime, currenttag, currentTagStarted, tag);
            } else {
                Report report = (Report) op;
                database.writeReport(report, exportStartTime, exportEndTime, currenttag, currentTagStarted, tag);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot export", e);
        }
    }

    public void setClockOut(String tag, long since) {
        database.setClockOut(tag, since);
    }

    public void addTime(String tag, long since, long duration) {
        Log.i(TAG, "Add time on tag " + tag);
        database.addTime(tag, since, duration);
    }

    public void renameTag(String old, String newtag) {
        database.renameTag(old, newtag);
    }

    /**
     * Example: on the 17th, alignment gives the 17th at 00:00 and DAY_OF_MONTH = 1 moves it to the
     * 1st at 00:00, unless timestamp is later.
     */
    public long getMonthTime(long timestamp) {
        alignToDayBegin();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return database.getTotalSince(Math.max(timestamp, calendar.getTimeInMillis()));
    }

    public void restore(File file) throws IOException {
        database.restoreBackup(file);
    }

    public long getTagTime(String tag) {
        return database.getOffset(tag);
    }

    public void clearAll() {
        database.resetDatabase();
    }

    public void setTagTime(String currenttag, long expected) {
        database.setOffset(currenttag, expected);
    }

    /**
     * Gives the first stored clock-in, or today's start when the database returns 0 for having
     * none.
     */
    public long getFirstTime() {
        long ti = database.getFirstClockIn();
        if (ti == 0) {
            // Only hour and minute are cleared in this fallback, so the seconds and milliseconds
            // of the current time remain in the result.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            return cal.getTimeInMillis();
        } else {
            return ti;
        }
    }

    public long getYearTime(long from) {
        alignToDayBegin();
        // Day 1 of the year at 00:00, again raised to from when that is later.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return database.getTotalSince(Math.max(from, calendar.getTimeInMillis()));
    }

    public long getLatestEnd() {
        return database.getLatestEnd();
    }

    public void deleteAfter(long timestamp) {
        database.trimTasksAfter(timestamp);
    }

    public List<ClockRecord> getEntries(long time) {
        return database.getIntervalsSince(time);
    }
}
