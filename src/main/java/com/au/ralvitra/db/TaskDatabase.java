/*
 * Stores time-tracking data in SQLite across three tables: timed task entries, a number per id
 * kept in the logged table, and a color per tag. It answers totals and interval queries, and turns
 * a date range into either Report rows or an HTML table. It writes and reads a gzip binary backup
 * whose sections (tasks, offsets, colors, settings) each end in a sentinel record, so
 * restoreBackup must read them in the same order writeBackup writes them. Most public methods open
 * a connection for one call and close it before returning. The stored Context supplies string
 * resources and the "settings" preferences that the backup also carries.
 */
package com.au.ralvitra.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.au.ralvitra.R;
import com.au.ralvitra.ServerActivity;
import com.au.ralvitra.export.InvoiceRow;
import com.au.ralvitra.export.Report;
import com.au.ralvitra.export.TimeRow;
import com.au.ralvitra.export.Title;
import com.au.ralvitra.ClockRecord;
import com.au.ralvitra.PrefsBackup;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * SQLiteOpenHelper for the "tasksx" database; onCreate builds the whole version-10 schema at once,
 * while onUpgrade only handles the step from 9 to 10.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class TaskDatabase extends SQLiteOpenHelper {

    /**
     * Used to load report strings from resources and to open the "settings" shared preferences
     * during backup and restore.
     */
    private Context context;

    public TaskDatabase(Context context) {
        super(context, "tasksx", null, 10 /* version */);
        this.context = context;
    }

    /**
     * Reads column 0 of the first row, or 0 when the cursor has no row, and always closes both the
     * cursor and the database it was given. Callers therefore must not use either one afterwards.
     */
    private long firstLong(SQLiteDatabase db, Cursor c) {
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Writes one HTML table row for an entry, with a yellow day-header row before it when the
     * entry's day differs from oldDay. The returned day must be passed into the next call, so that
     * entries on the same day share a single header. For example, a start at 09:15 with a duration
     * of 45 minutes prints "09:15" and "10:00".
     */
    private String writeHtmlEntry(PrintWriter pw, String tag, long timestampMs, long durationMs,
                                  SimpleDateFormat dateFormat, Calendar cal, String oldDay,
                                  SimpleDateFormat dayFormat, String suffix) {
        cal.setTimeInMillis(timestampMs);
        Date date = cal.getTime();
        String day = dayFormat.format(date);
        if (! day.equals(oldDay)) {
            pw.println(String.format("<tr><td bgcolor='#fdf9b6' colspan='3'>%s</td></tr>", day));
            oldDay = day;
        }
        String fromTime = dateFormat.format(date);
        // The end time is the start shifted on the shared Calendar, so the Calendar must first be
        // set to the start, as done above.
        cal.add(Calendar.MILLISECOND, (int) durationMs);
        date = cal.getTime();
        pw.println(formatHtmlRow(tag, fromTime, dateFormat.format(date), suffix));
        return oldDay;
    }

    /**
     * Only the tag is HTML-escaped; the time strings and the suffix are inserted exactly as
     * passed.
     */
    private String formatHtmlRow(String tag, String fromTime, String toTime, String suffix) {
        return String.format("<tr><td><font color='#343487'>%s</font></td><td><font color='#006500'>%s</font></td><td>%s%s</td></tr>",
                TextUtils.htmlEncode(tag), fromTime, toTime, suffix);
    }

    /**
     * Indexes the columns used by the clock_in range queries and by the tag-filtered sum.
     */
    private void createIndices(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX i_tasks_clock_in on tasks (clock_in)");
        db.execSQL("CREATE INDEX i_tasks_tag on tasks (tag)");
    }

    /**
     * Mutable running totals that are threaded through successive addReportEntry calls. day starts
     * as "", so the first entry always opens a new day section; totalWorked is never reset, and it
     * sums the whole report.
     */
    class DayTotals {
        String day = "";
        long dayTotal;
        long totalWorked;
    }

    /**
     * Appends one InvoiceRow to the report. When the entry's day changes, it first closes the
     * previous day with a TimeRow of that day's total, then adds a Title row for the new day and
     * restarts the day total.
     */
    private void addReportEntry(Report report, String tag, long id, long timestampMs, long durationMs,
                                SimpleDateFormat dateFormat, Calendar cal,
                                DayTotals totals, SimpleDateFormat dayFormat, String suffix) {
        cal.setTimeInMillis(timestampMs);
        Date date = cal.getTime();
        String day = dayFormat.format(date);
        if (! day.equals(totals.day)) {
            // Uses totalWorked rather than dayTotal as its test, so no TimeRow is written before
            // the very first day's title.
            if (totals.totalWorked > 0) {
                report.addRow(new TimeRow(totals.dayTotal));
            }
            totals.day = day;
            report.addRow(new Title(day));
            totals.dayTotal = 0;
        }

        String fromTime = dateFormat.format(date);
        cal.add(Calendar.MILLISECOND, (int) durationMs);
        date = cal.getTime();

        // Name holds the tag, description holds the start time and value holds the end time plus
        // the suffix. For example, a 90-minute entry at 09:00 gets "09:00" and "10:30".
        InvoiceRow row = new InvoiceRow();
        row.setName(tag).
                setDescription(fromTime).
                setValue(dateFormat.format(date) + suffix);
        row.setId(id).setStart(timestampMs).setDuration(durationMs);
        report.addRow(row);
        totals.dayTotal += durationMs;
        totals.totalWorked += durationMs;
    }

    private void backupSettings(DataOutputStream out) throws IOException {
        PrefsBackup.backupPrefs(out, context.getSharedPreferences("settings", Context.MODE_PRIVATE));
    }

    /**
     * No id is given, so SQLite assigns a new INTEGER PRIMARY KEY. insertOrThrow reports a failed
     * insert as an SQLException instead of returning -1, and addTime catches it as a
     * RuntimeException.
     */
    private void insertTask(String tag, long timestampMs, long durationMs, SQLiteDatabase db) {
    	ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("clock_in", timestampMs);
        values.put("duration", durationMs);
        Log.i("overtime.dbhelp", "Starting to insert " + tag);
        long insertId = db.insertOrThrow("tasks", "tag", values);
        Log.i("overtime.dbhelp", tag + " inserted as " + timestampMs + " " + durationMs + "["+ insertId + "]");
    }

    private void insertOffset(String id, long offset, SQLiteDatabase writableDatabase) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("offset", offset);
        // The id is the primary key, so writing an existing id replaces its offset instead of
        // adding a second row.
        writableDatabase.insertWithOnConflict("logged", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Drops all three tables and recreates them empty with the same column layout that onCreate
     * uses.
     */
    private void recreateTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS colors");
        db.execSQL("DROP TABLE IF EXISTS logged");
        db.execSQL("DROP TABLE IF EXISTS tasks");
        db.execSQL("CREATE TABLE colors (tag TEXT PRIMARY KEY, color INTEGER)");
        db.execSQL("CREATE TABLE logged (id TEXT PRIMARY KEY, offset INTEGER)");
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, tag TEXT, clock_in INTEGER, duration INTEGER)");
    }

    /**
     * Writes each task as id, tag, start and duration. The section ends with a record whose id is
     * -1, which restoreBackup recognises by its negative id after reading all four fields.
     */
    private void backupTasks(DataOutputStream out, SQLiteDatabase db) throws IOException {
        try (Cursor c = db.rawQuery("SELECT id, tag, clock_in, duration from tasks", new String[]{})) {
            int count = 0;
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String tag = c.getString(1);
                long timestampMs = c.getLong(2);
                long durationMs = c.getLong(3);
                out.writeLong(id);
                out.writeUTF(tag);
                out.writeLong(timestampMs);
                out.writeLong(durationMs);
                count++;
            }
            out.writeLong(-1);
            out.writeUTF("");
            out.writeLong(-1);
            out.writeLong(-1);
            Log.i("overtime.dbhelp", "Backup made, main data " + count + " rows written");
        }
    }

    private long twoWeeksAgo() {
        // 14 days of 86,400,000 ms each, which is 1,209,600,000 ms; the trailing L makes the final
        // product a long.
        return System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000L;
    }

    public long getTotalSince(long since) {
        SQLiteDatabase db = getReadableDatabase();
        // The bound string is compared with the INTEGER-affinity column clock_in, so SQLite
        // converts it to a number before comparing.
        Cursor c = db.rawQuery("SELECT SUM(duration) from tasks WHERE clock_in >= ?", new String[]{Long.toString(since)});
        try {
            return firstLong(db, c);
        } finally {
            db.close();
        }
    }

    public long getTotalBetween(long from, long until) {
        SQLiteDatabase db = getReadableDatabase();
        // Both ends of the range are inclusive.
        Cursor c = db.rawQuery("SELECT SUM(duration) from tasks WHERE clock_in >= ? and clock_in <= ?", new String[]{Long.toString(from), Long.toString(until)});
        try {
            return firstLong(db, c);
        } finally {
            db.close();
        }
    }

    public long getOffset(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT offset from logged where id = ?", new String[]{id});
        // Returns 0 at once when the query matched nothing, so an id that was never logged reads
        // as 0.
        if (c.isAfterLast()) {
            c.close();
            db.close();
            return 0;
        }
        try {
            return firstLong(db, c);
        } finally {
            c.close();
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, tag TEXT, clock_in INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE logged (id TEXT PRIMARY KEY, offset INTEGER)");
        db.execSQL("CREATE TABLE colors (tag TEXT PRIMARY KEY, color INTEGER)");
        createIndices(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("overtime.dbhelp", "Migreate " + oldVersion + " to " + newVersion);
        if (oldVersion == 9 && newVersion == 10) {
            Log.i("overtime.dbhelp", "Creating indices");
            try {
                createIndices(db);
            } catch (Exception e) {
                Log.i("overtime.dbhelp", "Failed to index", e);
            }
        }
    }

    /**
     * Removes every task, offset and color; restoreBackup calls this before it loads the backup
     * contents.
     */
    public void resetDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            recreateTables(db);
        } finally {
            db.close();
        }
    }

    /**
     * Fills the report with the entries in [from, until], ordered by start time and grouped under
     * day titles with per-day totals, followed by a final "time worked" title. When currentTagName
     * is set, a still-running entry from since until now is added with id 0 and a "+" suffix. The
     * report id and timestamp take from and the given until.
     */
    public void writeReport(Report out, long from, long until, String currentTagName, long since, String title) {
        out.setReportId(from);
        out.setTimestamp(until);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT tag, clock_in, duration, id from tasks where clock_in >= ? and clock_in <= ? order by clock_in",
                new String[]{Long.toString(from), Long.toString(until)});
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd EEEE");

        DayTotals totals = new DayTotals();
        try {
            // When no title is given, until is capped at the current time for the generated title
            // only; the query above has already been bound with the original until.
            if (title == null) {
                until = Math.min(until, System.currentTimeMillis());
                title = String.format(context.getString(R.string.reportHeader),
                        dayFormat.format(new Date(from)), dayFormat.format(new Date(until)));
            }

            out.setTitle(title);

            while (c.moveToNext()) {
                String tag = normalizeTag(c.getString(0));
                long timestampMs = c.getLong(1);
                long durationMs = c.getLong(2);
                addReportEntry(out, tag, c.getLong(3), timestampMs, durationMs, dateFormat, cal,
                        totals, dayFormat, "");
            }
            if (currentTagName != null) {
                Log.i("overtime.dbhelp", "Exporting current " + currentTagName + " since " + since);
                addReportEntry(out, normalizeTag(currentTagName), 0, since, System.currentTimeMillis() - since,
                        dateFormat, cal, totals, dayFormat, "+");
            }
            if (totals.dayTotal > 0) {
                out.addRow(new TimeRow(totals.dayTotal));
            }
            out.addRow(new Title(context.getString(R.string.time_worked,
                    Timeline.formatHoursMinutes(totals.totalWorked))));
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Only positive offsets are written, so ids whose offset is 0 are left out of the backup and
     * read back as 0 through getOffset. The section ends with "" and -1.
     */
    public void backupOffsets(DataOutputStream out, SQLiteDatabase db) throws IOException {
        try ( Cursor c = db.rawQuery("SELECT id, offset from logged", new String[]{})) {
            int count = 0;
            while (c.moveToNext()) {
                String id = c.getString(0);
                long offset = c.getLong(1);
                if (offset > 0) {
                    out.writeUTF(id);
                    out.writeLong(offset);
                    count++;
                }
            }
            out.writeUTF("");
            out.writeLong(-1);
            Log.i("overtime.dbhelp", "Offsets backup made" + count + " rows written");
        }
    }

    /**
     * Failures are logged, not thrown: a parent directory that cannot be created is reported, and
     * the write is still attempted. The final log reports the file's length, which File.length
     * gives as 0 for a file that does not exist.
     */
    public void backupToFile(File backupFile) {
        if (! backupFile.getParentFile().exists()) {
            if (! backupFile.getParentFile().mkdirs()) {
                Log.e("overtime.dbhelp", backupFile.getParentFile().getAbsolutePath() + " does not exist and cannot be created");
            }
        }
        try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(backupFile), 10000)) {
            writeBackup(fos);
        } catch (IOException e) {
            Log.e("overtime.dbhelp", "Cannot make backup into " + backupFile.getAbsolutePath(), e);
        } finally {
            Log.i("overtime.dbhelp", "Backup complete, main file size " + backupFile.length());
        }
    }

    /**
     * The section order here must match the read order in restoreBackup. Closing the
     * DataOutputStream finishes the gzip trailer and also closes the caller's stream.
     */
    public void writeBackup(OutputStream fos) throws IOException {
        DataOutputStream out = new DataOutputStream(new GZIPOutputStream(fos));
        try (SQLiteDatabase db = getReadableDatabase()) {
            backupTasks(out, db);
            backupOffsets(out, db);
            backupColors(out, db);
            backupSettings(out);
            out.flush();
            out.close();
        }
    }

    /**
     * Writes an HTML table of the entries in [from, until] with day-header rows, plus an optional
     * running entry marked "+". A non-null title is printed as raw HTML and also switches on the
     * Backup and Restore forms. The PrintWriter closes the Writer that was passed in.
     */
    public void writeHtmlReport(Writer fos, long from, long until, String currentTagName, long since, String title) throws IOException {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT tag, clock_in, duration from tasks where clock_in >= ? and clock_in <= ? order by clock_in",
                new String[]{Long.toString(from), Long.toString(until)})) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd EEEE");

            String oldDay = null;

            // PrintWriter does not throw on write errors, so a failed write during this block does
            // not surface as an IOException.
            try (PrintWriter pw = new PrintWriter(new BufferedWriter(fos))) {
                pw.println("<html><body><table cellpadding='8'>");

                if (title != null) {
                    pw.println(title);
                }

                while (c.moveToNext()) {
                    String tag = normalizeTag(c.getString(0));
                    long timestampMs = c.getLong(1);
                    long durationMs = c.getLong(2);

                    oldDay = writeHtmlEntry(pw, tag, timestampMs, durationMs, dateFormat, cal, oldDay, dayFormat, "");
                }

                if (currentTagName != null) {
                    Log.i("overtime.dbhelp", "Exporting current " + currentTagName + " since " + since);
                    writeHtmlEntry(pw, normalizeTag(currentTagName), since, System.currentTimeMillis() - since,
                            dateFormat, cal, oldDay, dayFormat, "+");
                }
                pw.println("</table>");

                if (title != null) {
                    // Assume the call is from the Web server
                    pw.println("<form action='/backup'><input type='submit' value='Backup' /></form><form method='post' action='/restore' enctype='multipart/form-data'><input type='submit' value='Restore'>&nbsp;<input type='file' name='" + ServerActivity.getToken() + "'>");
                }

                pw.println("</body></html>\r\n");
            }
        } finally {
            db.close();
        }
    }

    /**
     * A File target produces the HTML report and any other object is cast to Report. Neither path
     * includes a running entry or a custom title.
     */
    public void exportReport(Object target, long from, long until) throws IOException {
        if (target instanceof File) {
            writeHtmlReport(new FileWriter((File) target), from, until, null, 0, null);
        } else {
            writeReport((Report) target, from, until, null, 0, null);
        }
    }

    public void setColor(String tag, int color) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("tag", tag);
            values.put("color", color);
            db.insertWithOnConflict("colors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void setOffset(String id, long offset) {
        try {
            try (SQLiteDatabase db = getWritableDatabase()) {
                insertOffset(id, offset, db);
                Log.i("overtime.dbhelp", "Offset " + id + " set to " + offset);
            }
        } catch (RuntimeException e) {
            Log.e("overtime.dbhelp", "Insertion failure", e);
        }
    }

    /**
     * Synchronized so that concurrent inserts through this helper run one at a time. Insert
     * failures are logged and swallowed, so the caller gets no indication that the row was not
     * stored.
     */
    public synchronized void addTime(String tag, long timestampMs, long durationMs) {
        Log.i("overtime.dbhelp", "Add time on tag " + tag);
        try (SQLiteDatabase db = getWritableDatabase()) {
            Log.i("overtime.dbhelp", "Add time on tag " + tag + " db acquired");
            insertTask(tag, timestampMs, durationMs, db);
            Log.i("overtime.dbhelp", "Add time on tag " + tag + " Entry added");
        } catch (RuntimeException e) {
            Log.e("overtime.dbhelp", "Insertion failure", e);
        }
    }

    /**
     * Renames the tag in every task row and also the matching logged id; color rows keyed by the
     * old tag are left as they are.
     */
    public void renameTag(String from, String to) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            Log.i("overtime.dbhelp", "Renaming " + from + " to " + to);
            ContentValues values = new ContentValues();
            values.put("tag", to);
            int rowsAffected = db.update("tasks", values, "tag = ?", new String[] { from });
            Log.i("overtime.dbhelp", rowsAffected + " main entries updated");
            values = new ContentValues();
            values.put("id", to);
            rowsAffected = db.update("logged", values, "id = ?", new String[] { from });
            Log.i("overtime.dbhelp", rowsAffected + " log entries updated");
        }
    }

    public long getFirstClockIn() {
        try (SQLiteDatabase db = getReadableDatabase()) {
            Calendar cal = Calendar.getInstance();
            // Only the year is changed, so the lower bound is the current date and time moved back
            // to the year 2000, and earlier clock_in values are ignored.
            cal.set(Calendar.YEAR, 2000);
            Cursor c = db.rawQuery("SELECT MIN(clock_in) from tasks WHERE clock_in >= ?",
                    new String[] { Long.toString(cal.getTimeInMillis()) });
            return firstLong(db, c);
        }
    }

    public long getTotalForTagSince(String currentTagName, long since) {
        SQLiteDatabase db = getReadableDatabase();
        // The tag is matched exactly, without normalizeTag.
        Cursor c = db.rawQuery("SELECT SUM(duration) from tasks WHERE tag = ? and clock_in >= ?", new String[]{currentTagName, Long.toString(since)});
        try {
            return firstLong(db, c);
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Upper-cases the part before the first dash when the dash is not the first character:
     * "abc-def" becomes "ABC-def", while "-abc" and "abc" stay the same.
     */
    public String normalizeTag(String tag) {
        int dashIndex = tag.indexOf('-');
        if (dashIndex > 0) {
            tag = tag.substring(0, dashIndex).toUpperCase() + tag.substring(dashIndex);
        }
        return tag;
    }

    /**
     * Removes every task that starts at or after fromMillis, then cuts recent tasks that run past
     * fromMillis so they end exactly there. Calls whose fromMillis is more than 30 days
     * (2,592,000,000 ms) in the past do nothing.
     */
    public void trimTasksAfter(long fromMillis) {
        Log.i("overtime.dbhelp", "Removing after  " + new Date(fromMillis));
        if (System.currentTimeMillis() - fromMillis > 30L * 24 * 3600 * 1000) {
            // An extra check that we do not delete something too long ago
            Log.i("overtime.dbhelp", "Very old, return");
            return;
        }
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The delete runs first so that every remaining row starts before fromMillis, which
            // keeps each new duration below positive.
            int rowsDeleted = db.delete("tasks", "clock_in >= ?", new String[]{Long.toString(fromMillis)});
            Log.i("overtime.dbhelp", rowsDeleted + " rows deleted");
            // Only entries clocked in within the last two weeks are shortened
            db.execSQL("update tasks set duration = " + fromMillis + " - clock_in where clock_in > " + twoWeeksAgo() + " and clock_in + duration > " + fromMillis);
        }
    }

    /**
     * Colors are stored as a single byte, and only values whose byte is not negative are written. For
     * example, 0x12345678 is written as 120, while 200 becomes -56 and is skipped. A tag, then a
     * sentinel of "" and -1, ends the section, and restoreBackup stops its color loop at the first
     * negative byte.
     */
    public void backupColors(DataOutputStream out, SQLiteDatabase db) throws IOException {
        try (Cursor c = db.rawQuery("SELECT tag, color from colors", new String[]{})) {
            int count = 0;
            while (c.moveToNext()) {
                String tag = c.getString(0);
                byte color = (byte) c.getInt(1);
                if (color >= 0) {
                    out.writeUTF(tag);
                    out.writeByte(color);
                    count++;
                }
            }
            out.writeUTF("");
            out.writeByte(-1);
            Log.i("overtime.dbhelp", "Color backup made " + count + " rows written");
        }
    }

    /**
     * The 4-byte minimum only screens out empty or tiny files before gzip parsing. Existing tables
     * are dropped before the first record is read. Each section is read until its own sentinel,
     * which is not stored. A file that cannot be read to its end throws its IOException; the
     * records read before the fault stay stored.
     */
    public void restoreBackup(File src) throws IOException {
        if (src.exists() && src.length() >= 4 && src.canRead()) {
            try (DataInputStream in = new DataInputStream(
                    new GZIPInputStream(new FileInputStream(src)))) {
                // GZIPInputStream reads the gzip header in its constructor, so a file that is not
                // gzip fails there, before this reset drops any data.
                resetDatabase();
                long count = 0;
                long id;
                do {
                    id = in.readLong();
                    String tag = in.readUTF();
                    long timestampMs = in.readLong();
                    long durationMs = in.readLong();
                    if (id < 0) break;
                    // The stored id is discarded: addTime inserts a new row and SQLite gives it a
                    // fresh id. Each addTime, setOffset and setColor call opens and closes its own
                    // connection, and the first two log their insert failures instead of throwing
                    // them.
                    addTime(tag, timestampMs, durationMs);
                    Log.i("overtime.dbhelp", tag + " inserted as " + timestampMs + " " + durationMs);
                    count++;
                } while (id >= 0);

                long offsetCount = 0;
                long offset;
                do {
                    String tag = in.readUTF();
                    offset = in.readLong();
                    if (offset < 0) break;
                    setOffset(tag, offset);
                    Log.i("overtime.dbhelp", "Offset " + tag + " set to " + offset);
                    offsetCount++;
                } while (offset >= 0);

                long colorCount = 0;
                byte color;
                do {
                    String tag = in.readUTF();
                    color = in.readByte();
                    if (color < 0) break;
                    setColor(tag, color);
                    Log.i("overtime.dbhelp", "Color " + tag + " set to " + color);
                    colorCount++;
                } while (color >= 0);

                Log.i("overtime.dbhelp", count + " main and " + offsetCount + " offset and " + colorCount + " color rows restored");

                // The preferences are read last because backupSettings writes them after the
                // colors section.
                PrefsBackup.restorePrefs(in, context.getSharedPreferences("settings", Context.MODE_PRIVATE));
            } catch (IOException e) {
                Log.e("overtime.dbhelp", "Cannot restore the backup", e);
                throw e;
            }
        } else {
            Log.e("overtime.dbhelp", "Restoring backup from " + src.getAbsolutePath() + " requested but the file is missing or unreadable");
        }
    }

    /**
     * Returns -1 when the tag has no stored color.
     */
    public int getColor(String tag) {
        try (SQLiteDatabase db = getReadableDatabase()) {
            try (Cursor c = db.rawQuery("SELECT color from colors where tag = ?", new String[]{tag})) {
                if (c.moveToNext()) {
                    return c.getInt(0);
                }
            }
        }
        return -1;
    }

    public long getLatestEnd() {
        try (SQLiteDatabase db = getReadableDatabase()) {
            // Tasks that start later than now are left out, so the result is the latest end among
            // entries that have already started.
            Cursor c = db.rawQuery("SELECT MAX(clock_in + duration) from tasks WHERE clock_in <= ?",
                        new String[]{Long.toString(Calendar.getInstance().getTimeInMillis())});

            return firstLong(db, c);
        }
    }

    public List<ClockRecord> getIntervalsSince(long minClockOut) {
        List<ClockRecord> result = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase()) {
            // The CAST is needed because the parameter is bound as text and clock_in + duration is
            // an expression with no column affinity. Without the cast SQLite would compare an
            // integer with text, which never counts as greater or equal.
            String query = "SELECT tag, clock_in, duration from tasks where clock_in + duration >= CAST(? AS INTEGER)";
            try (Cursor c = db.rawQuery(query, new String[] { Long.toString(minClockOut) })) {
                // Each task becomes a pair of records: one with setOn(true) at its start, and a
                // second at its end on which setOn is not called. There is no ORDER BY, so the
                // pairs come in whatever order SQLite returns the rows.
                while (c.moveToNext()) {
                    String tag = c.getString(0);
                    long clockInMs = c.getLong(1);
                    long durationMs = c.getLong(2);
                    ClockRecord clockIn = new ClockRecord();
                    clockIn.setTag(tag);
                    clockIn.setTimestamp(clockInMs);
                    clockIn.setOn(true);
                    result.add(clockIn);
                    ClockRecord clockOff = new ClockRecord();
                    clockOff.setTag(tag);
                    clockOff.setTimestamp(clockInMs + durationMs);
                    result.add(clockOff);
                }
            }
        }
        return result;
    }

    /**
     * Treats the row with the largest id as the latest entry. If its tag equals currentTagName and
     * the new time is after its start, its duration is set to end at currentTimeMillis; for
     * example, a start at 08:00 and a time of 12:30 give 4.5 hours.
     */
    public void setClockOut(String currentTagName, long currentTimeMillis) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            String idQuery = "SELECT max(id) from tasks";
            try (Cursor c = db.rawQuery(idQuery, new String[] { })) {
				// An aggregate like max(id) still returns one row on an empty table, so in
				// practice the stop for an empty table is the lookup by id below.
				if (! c.moveToFirst()) {
                    Log.i("overtime.dbhelp", "No rows found 1");
                    return;
                }
    			long lastId = c.getLong(0);
                c.close();
				Log.i("overtime.dbhelp", "Query success, latest id " + lastId);

    			String query = "SELECT id, tag, duration, clock_in from tasks WHERE id = ?";
    			try (Cursor c2 = db.rawQuery(query, new String[] { Long.toString(lastId) })) {
                    if (!c2.moveToFirst()) {
                        Log.i("overtime.dbhelp", "No rows found 2");
                        return;
                    }
					long id = c2.getLong(0);
					String tag = c2.getString(1);
					long duration = c2.getLong(2);
					long clock = c2.getLong(3);
                    c2.close();

					if (!currentTagName.equals(tag)) {
						Log.i("overtime.dbhelp", "Inconsistent tags");
					} else if (currentTimeMillis <= clock) {
                        Log.i("overtime.dbhelp", "Cannot move clockout backwards before the clock-in");
					} else {
                        long newDuration = currentTimeMillis - clock;
						Log.i("overtime.dbhelp", "Last tag: " + lastId + ":" + id
								+ " tag " + tag + " dur " + duration + " cin " + clock + " new dur " + newDuration);
						ContentValues values = new ContentValues();
						values.put("duration", newDuration);
						int nRowsAffected = db.update("tasks", values, "id=?", new String[] { Long.toString(lastId) });
						Log.i("overtime.dbhelp", "Time of the tag " + currentTagName + " id " + lastId + " moved, " + nRowsAffected + " rows affected");
					}
				}
            }
		} catch (RuntimeException e) {
    		Log.e("overtime.dbhelp", "Update failure", e);
    	}
    }
}
