/*
 * Keeps one running clock-in as a tag and start time (activeTag, since) in memory and saves or
 * loads it through SharedPreferences. clockIn and clockOut add each finished interval to
 * TimeStorage and keep the previous tag and start so that reverse can undo the last action. Period
 * totals add the running interval to the stored sums. The worked-time getters subtract dailyTarget
 * once per working day, where a working day is a Monday to Friday on or after startOfTime. Export,
 * print, backup and restore all read this month's data or files through the same storage object.
 */
package com.au.ralvitra.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.au.ralvitra.ClockRecord;
import com.au.ralvitra.R;
import com.au.ralvitra.export.PdfExporter;
import com.au.ralvitra.export.Report;
import com.au.ralvitra.print.PrintAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Timeline {
    /**
     * Monday-first order; dayIndex maps a Calendar weekday to its position here, so Monday is 0
     * and Sunday is 6.
     */
    private static final int[] dayOrder = new int[]{Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private String freeLabel;

    /**
     * Loaded from preferences, defaulting to the load time. Days before it count as non-working,
     * and it is the floor for the week, month and year totals.
     */
    protected long startOfTime;

    private String activeTag;
    private String previousTag;
    private Calendar calendar;

    private int historyDays = 14;

    /**
     * Start of the running interval while a tag is active; after clockOut it still holds the start
     * of the interval just stored.
     */
    long since;
    /**
     * Set to the previous lastAction on clockIn and to the interval start on clockOut.
     */
    long preLast;
    protected TimeStorage storage;

    private long lastAction;
    private boolean vibrate;
    protected boolean showSeconds = true;

    /**
     * When non-zero, getCurrentTime returns this instead of the system clock.
     */
    private long fixedTime;

    /**
     * Target milliseconds per working day, subtracted in the worked-time getters and used as the
     * day length in formatWithDays and formatCompact.
     */
    private long dailyTarget;
    private long previousSince;
    long clockOutTime;

    /**
     * True after clockIn switched directly from one running tag to another; reverse then also
     * deletes the stored interval of the tag that was switched away from.
     */
    private boolean crossClock;
    private Context context;
    private boolean reversible;
    /**
     * One minute; flushActive drops shorter intervals.
     */
    long minDuration = 60000;

    private PdfExporter pdfExporter;

    public Timeline(Context context) {
        storage = new TimeStorage(context);
        calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        freeLabel = context.getString(R.string.free);
        this.context = context;
        pdfExporter = new PdfExporter(context);
    }

    private void flushActive() {
        Log.i("overtime.timeline", "Add time on tag " + activeTag);
        if (isActive()) {
            // Measured with getCurrentTime, so a fixed time set through setFixedTime gives the
            // stored duration.
            long duration = getCurrentTime() - since;
            // Durations below the minimum are dropped unless a fixed time is in use
            if (fixedTime > 50 || duration >= getMinDuration()) {
                storage.addTime(activeTag, since, duration);
            } else {
                Log.d("overtime.timeline", "Too short duration, off");
            }
        } else {
            Log.d("overtime.timeline", "Not active: " + activeTag);
        }
    }

    private long getActiveDuration() {
        // Zero while idle, so the period totals then show stored time only.
        return activeTag != null ? getCurrentTime() - since : 0;
    }

    private String getTimeFormat() {
        return showSeconds ? "%s%d:%02d:%02d" : "%s%d:%02d";
    }

    /**
     * Splits on every non-digit. "1:30" gives hours 1 and minutes 30, so 90 minutes, or 5,400,000
     * ms. A lone token such as "45" means minutes. "-5" splits to "" and "5", so 5 minutes; the
     * sign only comes from negative. Tokens after the second are ignored, and an input whose first
     * token is empty throws NumberFormatException.
     */
    public static long parseTime(CharSequence todo, boolean negative) {
        String[] tokens = todo.toString().split("\\D");
        long hours = 0, mins = 0;
        if (tokens.length > 1) {
            hours = tokens[0].isEmpty() ? 0 : Integer.parseInt(tokens[0]);
            mins = tokens[1].isEmpty() ? 0 : Integer.parseInt(tokens[1]);
        } else {
            mins = Integer.parseInt(tokens[0]);
        }
        long todoMs = (((hours * 60) + mins) * 60) * 1000;

        return negative ? -todoMs : todoMs;
    }

    private File historicalFile(File folder, String name, int i) {
        // Index 0 is the base name itself; 3 gives "name.3".
        return i == 0 ? new File(folder, name) : new File(folder, name + "." + i);
    }

    public static String formatWithSeconds(long diff) {
        // Example: 3,725,000 ms is 3725 s, so "1:02:05". The sign test is diff > -999, so a value
        // less than a second below zero, such as -500, prints as "0:00:00" with no minus.
        long seconds = Math.abs(diff) / 1000;
        return String.format("%s%d:%02d:%02d", diff > -999 ? "" : "-", seconds / 3600,
                (seconds % 3600) / 60, seconds % 60);

    }

    public static String formatHoursMinutes(long diff) {
        long seconds = Math.abs(diff) / 1000;
        return String.format("%s%d:%02d", diff > -999 ? "" : "-", seconds / 3600,
                (seconds % 3600) / 60);
    }

    /**
     * Gives the same result as formatHoursMinutes.
     */
    public static String formatTime(long diff) {
        long seconds = Math.abs(diff) / 1000;
        return String.format("%s%d:%02d", diff > -999 ? "" : "-", seconds / 3600,
                (seconds % 3600) / 60);
    }

    private boolean isValidFile(File file) {
        if (!file.exists()) {
            Log.i("overtime.timeline", file + " does not exist");
        } else if (!file.canRead()) {
            Log.i("overtime.timeline", file + " size " + " "
                    + file.length() + " cannot read");

        } else if (file.length() > 1) {
            return true;
        } else {
            Log.i("overtime.timeline", file + " wrong size " + file.length());
        }
        return false;
    }

    public long getFirstRecordTime() {
        return storage.getFirstTime();
    }


    public long getLastAction() {
        // Zero until set, so the first call fills it from storage's latest end; later calls return
        // the cached value.
        if (lastAction <= 0) {
            lastAction = storage.getLatestEnd();
        }
        return lastAction;
    }
    public void resetFixedTime() {
        fixedTime = 0;
    }

    public long getPreLast() {
        return preLast;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    /**
     * Linear search in dayOrder; any value that is not a Calendar weekday throws.
     */
    protected int dayIndex(int today) {
        for (int k = 0; k < dayOrder.length; k++) {
            if (dayOrder[k] == today) {
                return k;
            }
        }
        throw new IllegalArgumentException("Wrong day " + today);
    }


    public long getTotalBetween(long start, long end) {
        return storage.getTotalBetween(start, end);
    }

    public File export(File dir) throws IOException {
        long startOfMonth = getMonthStart();
        // Uses the default locale, so the month part of the file name is a localized month name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MMMM");
        File outFile;
        // Both branches export from the month's start with no upper bound and include the running
        // tag from since.
        if (pdfExporter.isPdfEnabled()) {
            String outFileName = format.format(new Date(System.currentTimeMillis())) + "+.pdf";
            outFile = new File(dir, outFileName);
            Report report = new Report();
            storage.export(report, startOfMonth, Long.MAX_VALUE, activeTag, since, null);
            // A PDF that is not written gives null, as the callers check.
            if (!pdfExporter.export(outFile, report))
                outFile = null;
        } else {
            String outFileName = format.format(new Date(System.currentTimeMillis())) + "+.html";
            outFile = new File(dir, outFileName);
            FileWriter writer = new FileWriter(outFile);
            storage.export(writer, startOfMonth, Long.MAX_VALUE, activeTag, since, null);
        }
        return outFile;
    }

    /**
     * Tries the base file and then the numbered copies 1 to 5, six candidates in all, and restores
     * the first valid one that restores without throwing. A failed restore is logged and the next
     * candidate is tried; null means none succeeded.
     */
    public File restoreFromHistory(File dir, String baseName) {
        Log.i("overtime.timeline", "Probing folder " + dir.getAbsolutePath() + " name " + baseName);
        for (int i = 0; i <= 5; i++) {
            File file = historicalFile(dir, baseName, i);
            Log.e("overtime.timeline", "Restoring from historical " + file + " size " + file.length() );
            if (isValidFile(file)) {
                try {
                    storage.restore(file);
                    return file;
                } catch (Exception e) {
                    Log.e("overtime.timeline", "Cannot restore fallback", e);
                }
            } else {
                Log.e("overtime.timeline", file.getAbsolutePath() + " does not exists, zero size or unreadable");
            }
        }
        return null;
    }

    /**
     * Replaces the storage object with a new one made from the saved context.
     */
    public void reloadStorage() {
        storage = new TimeStorage(context);
    }

    /**
     * Writes every value load reads except timeline.startOfTime. It only fills the editor;
     * committing it is left to the caller.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putString("timeline.active", activeTag);
        editor.putString("timeline.active_prev", previousTag);
        editor.putLong("timeline.since", since);
        editor.putLong("timeline.msTodo", dailyTarget);
        editor.putBoolean("show_seconds", showSeconds);
        editor.putLong("timeline.lastAction", lastAction);
        editor.putBoolean("vibrate", vibrate);
        editor.putLong("timeline.preLast", preLast);
        editor.putLong("timeline.active_prev_since", previousSince);
        editor.putBoolean("timeline.reversible", reversible);
        Log.i("overtime.timeline", "Since " + since + " seconds " + showSeconds + " vibrate " + vibrate);
    }

    /**
     * Defaults: no active or previous tag, since 0, seconds shown, no vibration, and reverse
     * allowed.
     */
    public synchronized void load(SharedPreferences preferences) {
        startOfTime = preferences.getLong("timeline.startOfTime", System.currentTimeMillis());
        activeTag = preferences.getString("timeline.active", null);
        previousTag = preferences.getString("timeline.active_prev", null);
        since = preferences.getLong("timeline.since", 0);
        previousSince = preferences.getLong("timeline.active_prev_since", 0);
        showSeconds = preferences.getBoolean("show_seconds", true);
        dailyTarget = preferences.getLong("timeline.msTodo", 0);
        lastAction = preferences.getLong("timeline.lastAction", 0);
        vibrate = preferences.getBoolean("vibrate", false);
        preLast = preferences.getLong("timeline.preLast", 0);
        reversible = preferences.getBoolean("timeline.reversible", true);
        Log.i("overtime.timeline", "Active since " + since + " timestart " + new Date(startOfTime) + " secs " + showSeconds + " vibrate " + vibrate);
    }

    public void exportRange(Object op, long fromTime, long toTime, String title) {
        // The running entry is passed only when it started inside the range, from fromTime to
        // toTime; otherwise no running tag is passed.
        storage.export(op, fromTime, toTime, since >= fromTime && since <= toTime ? activeTag : null, since, title);
    }


    public void exportMonth(Object op, String title) {
        // Unlike exportRange, the running tag is always passed, whatever its start.
        storage.export(op, getMonthStart(), Long.MAX_VALUE, activeTag, since, title);
    }

    /**
     * The generic tag "*" is relabelled in place: since and the previous tag are kept, so the
     * running interval simply gets the new tag. Any other switch stores the running interval,
     * makes it the previous one, and starts the new tag now.
     */
    public synchronized void clockIn(String tag) {
        // After clockin, reverse is possible
        reversible = true;
        Log.i("overtime.timeline", "Clockin " + tag + " currently " + activeTag);
        if ("*".equals(activeTag)) {
            Log.i("overtime.timeline", "Switching from generic into " + tag);
            activeTag = tag;
        } else {
            crossClock = activeTag != null;
            flushActive();
            previousTag = activeTag;
            activeTag = tag;
            previousSince = since;
            since = getCurrentTime();
        }
        preLast = lastAction;
        lastAction = getCurrentTime();
    }

    public void addTime(String tag, long from, long duration) {
        storage.addTime(tag, from, duration);
    }

    public synchronized void renameActive(String old, String newtag) {
        // Changes only the in-memory tag; stored records are renamed by renameTag.
        if (old.equals(activeTag)) {
            activeTag = newtag;
        }
    }

    public void setShowSeconds(boolean isChecked) {
        Log.i("overtime.timeline", "Show seconds " + isChecked);
        showSeconds = isChecked;
    }

    public boolean isWeekend(Calendar today) {
        // Days before the start of time count as non-working days too
        return today.getTimeInMillis() < startOfTime
                || (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                || (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);

    }

    public long getTagTotal(String tag) {
        long ret = storage.getTagTotal(tag);
        // The running interval is added only when the tag asked for is the active one.
        ret += tag.equals(activeTag) ? getCurrentTime() - since : 0;
        return ret;
    }

    public File backup(File dir) {
        // Gives names like backup_yy.MM.dd_HH.mm.bin.gz, which match the prefix and suffix
        // restoreBackup requires. Two backups in the same minute get the same name.
        SimpleDateFormat format = new SimpleDateFormat("yy.MM.dd_HH.mm");
        String outFileName = "backup_" + format.format(new Date(System.currentTimeMillis())) + ".bin.gz";
        File outFile = new File(dir, outFileName);
        storage.backup(outFile);
        return outFile;
    }

    /**
     * While idle only the reverse flag and crossClock change. Otherwise the interval is stored and
     * preLast takes the interval start, not the last action as in clockIn.
     */
    public synchronized void clockOut() {
        reversible = true;
        if (activeTag != null) {
            Log.i("overtime.timeline", "Clockout");
            flushActive();
            previousTag = activeTag;
            previousSince = since;
            preLast = since;
            activeTag = null;
            clockOutTime = lastAction = getCurrentTime();
        }
        crossClock = false;
    }


    public void renameTag(String old, String newtag) {
        storage.renameTag(old, newtag);
    }

    public void setVibrate(boolean check) {
        vibrate = check;
    }

    public long getMinDuration() {
        return minDuration;
    }

    public long getTagTime(String tag) {
        return storage.getTagTime(tag);
    }

    /**
     * Chooses the most recently modified non-empty file whose name starts with backup_.
     * restoreBackup then applies its own checks and only logs a refusal, so the returned file is
     * the one chosen, not proof that it was restored.
     */
    public File restoreLatestBackup(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        File last = null;
        for (File f : files) {
            if (dir != null && f.getName().startsWith("backup_") && f.length() > 0) {
                if (last == null || last.lastModified() < f.lastModified()) {
                    last = f;
                }
            }
        }
        if (last != null) {
            Log.i("overtime.timeline", "Restoring from " + last.getAbsolutePath());
            restoreBackup(last);
        }
        return last;
    }

    public String formatElapsed(long ms) {
        // Same arithmetic as formatWithSeconds, but the seconds field is left out when showSeconds
        // is false.
        long seconds = Math.abs(ms) / 1000;
        return String.format(getTimeFormat(), ms > -999 ? "" : "-", seconds / 3600,
                (seconds % 3600) / 60, seconds % 60);
    }

    public String getActiveTag() {
        return activeTag;
    }

    public void restoreBackup(File file) throws IOException {
        if (!file.isFile() || !file.getName().startsWith("backup_") || file.length() <= 0 || !file.canRead() || !file.getName().endsWith(".bin.gz")) {
            Log.e("overtime.timeline", "Refusing to restore from " + file.getAbsolutePath() + ": invalid file");
        } else {
            Log.i("overtime.timeline", "Restoring from " + file.getAbsolutePath());
            // Restores through a new TimeStorage; the storage field is not replaced here.
            new TimeStorage(context).restore(file);
        }
    }

    public synchronized void setActiveTag(String tag) {
        activeTag = tag;
    }

    /**
     * clockOutTime is neither saved nor loaded, so before a clockOut in this instance it is 0 and
     * the result is the whole current time.
     */
    public long getSinceClockOut() {
        return getCurrentTime() - clockOutTime;
    }

    public String formatWithDays(long endTime) {
        // With an 8 h target, 10 h gives days 1 and a 2 h remainder, so "1d 2:00". Exactly 8 h or
        // anything under one target day uses formatTime. -10 h gives days -1 because division
        // truncates, so "-1d 2:00".
        long oneDay = dailyTarget <= 0 ? DateUtils.DAY_IN_MILLIS : dailyTarget;
        long days = endTime / oneDay;
        if (Math.abs(endTime) == oneDay || days == 0) {
            return formatTime(endTime);
        } else {
            long adjusted = Math.abs(endTime - days * oneDay);
            long seconds = adjusted / 1000;
            return String.format("%dd %d:%02d", days, seconds / 3600,
                    (seconds % 3600) / 60);
        }
    }

    protected long getCurrentTime() {
        return fixedTime == 0 ? System.currentTimeMillis() : fixedTime;
    }

    public String formatCompact(long endTime) {
        // Same as formatWithDays, except short values go through formatElapsed and can show
        // seconds.
        long oneDay = dailyTarget <= 0 ? DateUtils.DAY_IN_MILLIS : dailyTarget;
        long days = endTime / oneDay;
        if (Math.abs(endTime) == oneDay || days == 0) {
            return formatElapsed(endTime);
        } else {
            long adjusted = Math.abs(endTime - days * oneDay);
            long seconds = adjusted / 1000;
            return String.format("%dd %d:%02d", days, seconds / 3600,
                    (seconds % 3600) / 60);
        }
    }

    /**
     * The previous tag's clock-out moves to the same time before since does.
     */
    protected void updateSince(long ms) {
        if (previousTag != null) {
            storage.setClockOut(previousTag, ms);
        }
        since = ms;
    }

    public boolean isActive() {
        return activeTag != null;
    }

    public long getTodayTotal() {
        return storage.getTodayTime() + getActiveDuration();
    }

    /**
     * previousTag is passed even when null, unlike in updateSince.
     */
    protected void setPreviousClockOut(long ms) {
        storage.setClockOut(previousTag, ms);
    }

    public long getWeekTotal() {
        return storage.getWeekTime(startOfTime) + getActiveDuration();
    }

    /**
     * While a tag runs, the timestamp moves the running start. While idle, it moves the clock-out
     * of the last stored interval.
     */
    public void adjustTime(long timestamp) {
        if (isActive()) {
            updateSince(timestamp);
        } else {
            setPreviousClockOut(timestamp);
        }
    }

    public long getMonthTotal() {
        return storage.getMonthTime(startOfTime) + getActiveDuration();
    }

    /**
     * A five-day week is assumed: 40 h per week gives an 8 h target per day.
     */
    public void setHoursPerWeek(long ms) {
        dailyTarget = ms / 5;
        Log.i("overtime.timeline", "Hours per day " + dailyTarget / 3.6e6);
    }

    public long getYearTotal() {
        return storage.getYearTime(startOfTime) + getActiveDuration();
    }

    public void setDailyTarget(long target) {
        dailyTarget = target;
    }

    public long getWorkedToday() {
        calendar.setTimeInMillis(getCurrentTime());
        // On a non-working day the whole total counts as extra time, since no target applies.
        return isWeekend(calendar) ? getTodayTotal() : getTodayTotal() - dailyTarget;
    }

    public void setSince(long timestamp) {
        previousSince = since;
        since = timestamp;
    }

    public long getWorkedThisWeek() {
        calendar.setTimeInMillis(getCurrentTime());
        // Example: on a Wednesday the index is 2, so Wednesday, Tuesday and Monday of this week
        // are checked and three targets are subtracted. On a Saturday or Sunday the weekend days
        // are not counted, so five remain. Days before startOfTime are skipped as well.
        int today = dayIndex(calendar.get(Calendar.DAY_OF_WEEK));
        int weekends = 0;
        for (int day = today; day >= 0; day--) {
            calendar.set(Calendar.DAY_OF_WEEK, Timeline.dayOrder[day]);
            if (isWeekend(calendar)) {
                weekends++;
            }
        }
        return getWeekTotal() - (today + 1 - weekends) * dailyTarget;
    }

    public List<ClockRecord> getEntries(long time) {
        // A running interval is appended as an open record starting at since, so callers see it
        // next to the stored ones.
        List<ClockRecord> entries = storage.getEntries(time);
        if (isActive()) {
            ClockRecord e = new ClockRecord();
            e.setTimestamp(getEntryStart());
            e.setTag(activeTag);
            e.setOn(true);
            entries.add(e);
        }
        return entries;
    }

    public long getWorkedThisMonth() {
        calendar.setTimeInMillis(getCurrentTime());
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int workdays = 0;
        // Counts non-working-day-free days from today back to the 1st. The loop stops once the day
        // last set is at or before startOfTime, and isWeekend excludes such days too.
        for (int day = today; day > 0 && calendar.getTimeInMillis() > startOfTime; day--) {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            if (!isWeekend(calendar)) {
                workdays++;
            }
        }
        return getMonthTotal() - workdays * dailyTarget;
    }

    public synchronized void deleteAfter(long from) {
        storage.deleteAfter(from);
        // Stored data after from is removed, so a running interval is dropped as well.
        if (isActive()) {
            activeTag = null;
        }
    }

    public long getWorkedThisYear() {
        calendar.setTimeInMillis(getCurrentTime());
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        int workdays = 0;
        // Same counting as the month version, from today back to the first day of the year.
        for (int day = today; day > 0 && calendar.getTimeInMillis() > startOfTime; day--) {
            calendar.set(Calendar.DAY_OF_YEAR, day);
            if (!isWeekend(calendar)) {
                workdays++;
            }
        }
        return getYearTotal() - workdays * dailyTarget;
    }

    public void setFixedTime(long fixedTime) {
        this.fixedTime = fixedTime;
    }

    public void sendReport() {
        long startOfMonth = getMonthStart();
        Report report = new Report();
        storage.export(report, startOfMonth, Long.MAX_VALUE, activeTag, since, null);
        PrintAdapter adapter = new PrintAdapter(context);
        adapter.print(report);
    }

    /**
     * Uses the system clock rather than getCurrentTime, so a fixed time does not move the month
     * boundary.
     */
    public long getMonthStart() {
        // Midnight at the start of the 1st of this month.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public void clearStorage() {
        storage.clearAll();
    }

    /**
     * Clears the flag shown by isReversible; reverse itself does not check it. While idle, it
     * deletes what was stored after previousSince and resumes the previous tag from previousSince,
     * undoing a clockOut. After a direct switch between tags, it deletes the interval stored for
     * the previous tag and resumes it.
     */
    public synchronized void reverse() {
        reversible = false;
        if (!isActive()) {
            // A zero previousSince means there is nothing to resume, so nothing changes.
            if (previousSince > 0) {
                storage.deleteAfter(previousSince);
                activeTag = previousTag;
                since = previousSince;
            }
        } else {
            if (crossClock) {
                Log.i("overtime.timeline", "Cross clock detected");
                storage.deleteAfter(previousSince);
                since = previousSince;
                activeTag = previousTag;
            } else {
                // Undo a clock-in made while idle
                activeTag = null;
            }
        }
    }

    public boolean isReversible() {
        return reversible;
    }

    public int getHistoryDays() {
        return historyDays;
    }

    public long getSince() {
        return since;
    }

    /**
     * Saves the total of the running tag, or else the previous tag, as that tag's stored offset,
     * and returns the tag; it returns null when there is neither.
     */
    public String commitActive() {
        String saved = activeTag != null ? activeTag : previousTag;
        if (saved != null) {
            long total = getTagTotal(saved);
            storage.setTagTime(saved, total);
        }
        return saved;
    }

    public String getActiveOrPrevious() {
        return activeTag != null ? activeTag : previousTag;
    }

    public long getDailyTarget() {
        return dailyTarget;
    }

    public long getEntryStart() {
        return since;
    }
}
