/*
 * Week view of the tasks table, grouped by day. HistoryAdapter.reload asks adjustCalendar for the
 * Monday of the week in weekOffset and queries the rows that clock in during those seven days.
 * From them it builds a flat list of header, entry and totals rows, adding the running entry from
 * the intent when it started in that week. Tapping an entry opens EditEntryActivity; its result
 * edits or deletes the matching tasks row in onActivityResult before a reload. The add menu item
 * opens AddEntryActivity with a suggested time range worked out from the selected row and its
 * neighbours.
 */
package com.au.ralvitra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.au.ralvitra.db.Timeline;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WorkHistory extends SummaryListActivity {
    private HistoryAdapter adapter;

    /**
     * Relies on the list's single-choice state; a checked position of -1 means nothing is
     * selected. The entry's start and end go along as from and to and its table id as buttonId,
     * which onActivityResult reads back from the result.
     */
    private void editSelectedEntry() {
        int selected = listView.getCheckedItemPosition();
        if (selected >= 0) {
            HistoryItem item = adapter.getItem(selected);
            if (item.type == RowType.ENTRY) {
                Intent editEntry = new Intent(this, EditEntryActivity.class);
                editEntry.putExtra("topic", item.tag);
                editEntry.putExtra("buttonId", item.entryId);
                editEntry.putExtra("mode", "whRename");
                editEntry.putExtra("from", item.clockIn);
                editEntry.putExtra("to", item.clockIn + item.duration);
                startActivityForResult(editEntry, 0);
            }
        }
    }

    @Override
    protected void loadEntries(SQLiteDatabase db) {
        // The adapter closes db when it is done with it.
        adapter.reload(db);
    }

    @Override
    protected Calendar weekStart() {
        // This is the Monday of the current calendar week at 00:00:00.000 in the default time
        // zone; weeks start on Monday in any locale. adjustCalendar then moves it to the week held
        // in weekOffset.
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Reloads only when a row changed or the result code is 4000, unlike the base class, which
     * reloads on every result. A null result intent changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int rslt, Intent data) {
        if (data != null) {
            int buttonId = data.getIntExtra("buttonId", -1);
            Log.i("overtime.WHIS", "Result " + rslt + " for request " + requestCode + " id " + buttonId);
            switch (rslt) {
            case 3002: // entry deleted
                // Deletes by table id; the list is reloaded only if a row was actually removed.
                try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                    int rows = db.delete("tasks", "id=?", new String[] { Integer.toString(buttonId) });
                    Log.e("overtime.WHIS", "Rows removed " + rows + " id " + buttonId);
                    if (rows > 0) {
                        reloadData();
                    }
                }
                break;

            case 3001: // entry edited
                String newName = data.getStringExtra("topic");
                // Missing extras fall back to a one-second span ending now.
                long from = data.getLongExtra("from", System.currentTimeMillis() - 1000);
                long to = data.getLongExtra("to", System.currentTimeMillis());

                // Swapping keeps the stored duration non-negative: from 10:00 and to 09:00 are
                // saved as clock_in 09:00 with a one-hour duration.
                if (to < from) {
                    long x = from;
                    from = to;
                    to = x;
                }

                Log.i("overtime.WHIS", "Rename tag " + buttonId + " to request " + newName);

                try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                    ContentValues cv = new ContentValues();
                    cv.put("tag", newName);
                    cv.put("clock_in", from);
                    // The row stores a start and a length, not an end, so the edited range is
                    // saved as to minus from.
                    cv.put("duration", to - from);

                    int rows = db.update("tasks", cv, "id=?", new String[] { Integer.toString(buttonId) });
                    Log.e("overtime.WHIS", "Rows removed " + rows + " id " + buttonId);
                    if (rows > 0) {
                        reloadData();
                    }
                }
                break;

            case 4000:
                reloadData();
                break;

            default:
                Log.e("overtime.WHIS", "Unexpected result code " + rslt);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new HistoryAdapter(this);

        setListAdapter(adapter);
        // This replaces the current-week marker with the current week number, so from the first
        // reload on adjustCalendar sets the week explicitly, still landing on this week.
        weekOffset = weekStart().get(Calendar.WEEK_OF_YEAR);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wh, menu);
        return true;
    }

    /**
     * Header and totals rows are disabled by the adapter, so clicks reach here for entries;
     * editSelectedEntry checks the type again.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        editSelectedEntry();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.add_entry:
            Intent gap = new Intent(this, AddEntryActivity.class);

            // With nothing checked, the new-entry screen opens with no range. Otherwise it
            // suggests the gap after the selected entry when the next row is an entry that clocks
            // in later than one second before the selected one ends. Failing that, it tries the
            // gap before it, with the same test against the previous row. Failing both, it
            // suggests the hour after the selected entry. Selected 09:00 to 10:30 with the next
            // entry at 11:00 gives 10:30 to 11:00.
            int selected = listView.getCheckedItemPosition();
            if (selected != -1 && selected < adapter.getCount()) {
                HistoryItem selectedRow = adapter.getItem(selected);
                // The first and the last row have no row before or after them.
                HistoryItem nextRow = selected + 1 < adapter.getCount() ? adapter.getItem(selected + 1) : null;
                HistoryItem previousRow = selected > 0 ? adapter.getItem(selected - 1) : null;

                if (nextRow != null && nextRow.type == RowType.ENTRY
                     && (selectedRow.clockIn + selectedRow.duration) < (nextRow.clockIn + 1000)) {

                    gap.putExtra("from", selectedRow.clockIn + selectedRow.duration);
                    gap.putExtra("to", nextRow.clockIn);
                } else if (previousRow != null && previousRow.type == RowType.ENTRY
                    && (previousRow.clockIn + previousRow.duration) < (selectedRow.clockIn + 1000)) {

                    gap.putExtra("from", previousRow.clockIn+ previousRow.duration);
                    gap.putExtra("to", selectedRow.clockIn);
                } else {

                    gap.putExtra("from", selectedRow.clockIn + selectedRow.duration);
                    // For an entry ending at 17:00 this suggests 17:00 to 18:00.
                    gap.putExtra("to", selectedRow.clockIn + selectedRow.duration + 60*60*1000); // 1 hour
                }
            }
            startActivityForResult(gap, 0);
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     *  Holds one row (a clock-in entry, or a totals row, or a header).
     */
    protected class HistoryItem {
        String tag;
        /**
         * Start time as HH:mm for entry rows.
         */
        String timeLabel;
        /**
         * End time for entry rows, or the formatted day total for totals rows.
         */
        String endText;
        int entryId;
        long clockIn;
        long duration;

        RowType type;
        String headerText;

        /**
         * Column order must match the SELECT in reload: id, tag, clock_in, duration.
         */
        public HistoryItem(Cursor c) {
            entryId = c.getInt(0);
            tag = c.getString(1);
            clockIn = c.getLong(2);
            duration = c.getLong(3);
            type = RowType.ENTRY;
        }

        /**
         * Builds the running entry, which has no table row; it gets entryId -2 instead of a table
         * id.
         */
        public HistoryItem(String topic, long from, long dur) {
            entryId = -2;
            tag = topic;
            clockIn = from;
            duration = dur;
            type = RowType.ENTRY;
        }

        /**
         * Only HEADER and TOTALS carry text; any other type is logged and keeps only its type.
         */
        public HistoryItem(String t, RowType rt) {
            switch (rt) {
            case HEADER:
                headerText = t;
                break;

            case TOTALS:
                endText = t;
                break;

            default:
                Log.e("overtime.WHIS", "Wrong type " + rt);
            }
            type = rt;
        }
    }

    @SuppressLint("SimpleDateFormat")
    protected class HistoryAdapter extends ArrayAdapter<HistoryItem> implements ListAdapter {
        LayoutInflater inflater;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("M.dd HH:mm");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        public HistoryAdapter(Context context) {
            super(context, R.layout.task_item);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Change notifications are switched off while rows are added one by one and sent once at
         * the end, so the list redraws a single time. The database is closed in the finally block
         * whatever happens.
         */
        public void reload(SQLiteDatabase db) {
            setNotifyOnChange(false);

            clear();

            Calendar c = adjustCalendar(Calendar.WEEK_OF_YEAR);
            // The week runs from this Monday midnight up to, but not including, the next Monday
            // midnight.
            long firstDayOfWeek = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 7);

            // Seven calendar days on, so a week with a daylight saving change ends at midnight too.
            long nextMonday = c.getTimeInMillis();
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Log.i("overtime.WHIS", "From " + new Date(firstDayOfWeek) + " to " + new Date(nextMonday));

            // Rows come in clock-in order. A new header and the previous day's totals are added
            // whenever the formatted date differs from the row before it.
            String where = "(clock_in >= ?) and (clock_in < ?) order by clock_in";

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format));

            String prevDate = null;
            long totalAllDays = 0;
            long totalDay = 0;
            // Rows are picked by clock_in alone, so an entry that starts Sunday 23:00 and runs
            // past midnight stays wholly in this week.
            try (Cursor cursor = db.rawQuery("SELECT id, tag, clock_in, duration from tasks where " + where,
                                              new String[] { Long.toString(firstDayOfWeek),
                                                             Long.toString(nextMonday) })) {
                while (cursor.moveToNext()) {
                    HistoryItem hi = new HistoryItem(cursor);

                    c.setTimeInMillis(hi.clockIn);

                    Date rowDate = c.getTime();

                    String dateStamp = dateFormat.format(rowDate);
                    // For rows on Monday 09:00, Monday 13:00 and Tuesday 09:00 this yields a
                    // Monday header, two entries, Monday's totals, a Tuesday header and one entry;
                    // the last totals row is added after the loop.
                    if (!dateStamp.equals(prevDate)) {
                        if (prevDate != null) {
                            add(new HistoryItem(Timeline.formatHoursMinutes(totalDay),
                                                RowType.TOTALS));
                        }
                        add(new HistoryItem(dateStamp, RowType.HEADER));
                        prevDate = dateStamp;
                        totalDay = 0;
                    }
                    hi.timeLabel = timeFormat.format(rowDate);

                    // The duration is added as int milliseconds, a range that covers up to about
                    // 24.8 days.
                    c.add(Calendar.MILLISECOND, (int)hi.duration);
                    hi.endText = timeFormat.format(c.getTime());

                    add(hi);
                    totalDay += hi.duration;
                    totalAllDays += hi.duration;
                    Log.i("overtime.WHIS", hi.tag + " " + new Date(hi.clockIn) + " .. " + new Date(hi.clockIn + hi.duration));
                    Log.i("overtime.WHIS", "Total " + (totalDay / 3600000));
                }

                // The running entry, passed in by the launching intent, is appended last to the
                // week in which it started. Its duration counts up to now, and its end text ends
                // with " +".
                if (activeTag != null && activeSince >= firstDayOfWeek && activeSince < nextMonday) {
                    // Its duration grows with each reload, since it is measured from activeSince
                    // to the current time.
                    long duration = System.currentTimeMillis() - activeSince;
                    HistoryItem hi = new HistoryItem(activeTag, activeSince, duration);

                    c.setTimeInMillis(hi.clockIn);
                    String dateStamp = dateFormat.format(c.getTime());
                    if (!dateStamp.equals(prevDate)) {
                        if (prevDate != null) {
                            add(new HistoryItem(Timeline.formatHoursMinutes(totalDay),
                                                RowType.TOTALS));
                        }
                        add(new HistoryItem(dateStamp, RowType.HEADER));
                        totalDay = 0;
                    }
                    hi.timeLabel = timeFormat.format(hi.clockIn);

                    c.add(Calendar.MILLISECOND, (int)hi.duration);
                    // The trailing " +" marks the end time as still open.
                    hi.endText = timeFormat.format(c.getTime()) + " +";

                    add(hi);
                    totalDay += duration;
                    totalAllDays += hi.duration;
                }

                // Closes the last day. A week with no rows and no running entry gets no totals
                // row, and neither does a last day whose durations add up to zero.
                if (totalDay > 0) {
                    add(new HistoryItem(Timeline.formatHoursMinutes(totalDay), RowType.TOTALS));
                }
            } finally {
                db.close();
            }
            Log.i("overtime.WHIS", "Total " + totalDay);

            // weekOffset is shown as it is, so stepping back from week 1 shows 0 even though the
            // rows are from the last week of the previous year.
            weekLabel.setText(getString(R.string.week) + weekOffset + " " + Timeline.formatHoursMinutes(totalAllDays));

            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            HistoryItem item = getItem(position);

            LinearLayout row;
            // Recycled rows may come from another row type, so every branch below sets text,
            // visibility and background again.
            if (view == null) {
                row = (LinearLayout)inflater.inflate(R.layout.task_item, parent, false);
            } else {
                row = (LinearLayout) view;
            }

            View activity = row.findViewById(R.id.task_activity);
            TextView timeView = (TextView)row.findViewById(R.id.task_from);
            TextView end = (TextView)row.findViewById(R.id.task_to);

            switch (item.type) {
            case HEADER:
                ((TextView)activity).setText(item.headerText);
                timeView.setVisibility(View.GONE);
                end.setVisibility(View.GONE);
                row.setBackgroundResource(R.color.tasks_header);
                break;

            case TOTALS:
                ((TextView)activity).setText(null);
                timeView.setText(null);
                end.setText(item.endText);
                timeView.setVisibility(View.VISIBLE);
                end.setVisibility(View.VISIBLE);
                row.setBackgroundResource(R.color.tasks_entry);
                break;

            case ENTRY:
                ((TextView)activity).setText(item.tag);
                timeView.setText(item.timeLabel);
                end.setText(item.endText);
                timeView.setVisibility(View.VISIBLE);
                end.setVisibility(View.VISIBLE);
                row.setBackgroundResource(R.color.tasks_entry);
                break;
            }

            return row;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only entry rows can be clicked or checked, which keeps header and totals rows out of
            // editSelectedEntry and the add-entry range.
            return position < getCount() && getItem(position).type == RowType.ENTRY;
        }
    }
}
