/*
 * Tests the work history: the week's entries grouped by day, week navigation, the running entry,
 * and the week rules around locales, clock changes and year ends. The list loads on a worker
 * thread and every load rewrites weekLabel, so fromMenu and reload wait through await, which polls
 * that label. rows renders each adapter row to its visible texts, and stored reads the tasks table
 * directly. Times come from monday, which is built on WorkHistory.weekStart, so the expectations
 * hold on any run date.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Work history: the week's entries grouped by day, week navigation, the week rule at year ends. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

  /** Picks a menu item and starts the activity it asks for. */
  static <T extends Activity> T fromMenu(Activity from, int itemId, Class<T> type) throws Exception {
    // The item starts its activity for a result; that intent is captured and built into a live
    // activity.
    from.onOptionsItemSelected(new RoboMenuItem(itemId));
    Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
    T started = Robolectric.buildActivity(type, intent).setup().get();
    // Only list screens load in the background, so only they are awaited.
    if (started instanceof SummaryListActivity) await((SummaryListActivity) started);
    return started;
  }

  /** Waits for the list's load on its worker thread; every load rewrites the label. */
  static void await(SummaryListActivity a) throws InterruptedException {
    // At most 1000 passes of 10 ms, about ten seconds; each pass idles the main looper so the
    // worker's posted update can run.
    for (int i = 0; i < 1000 && a.weekLabel.length() == 0; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("list loaded", a.weekLabel.length() > 0);
  }

  static void reload(SummaryListActivity a, Runnable action) throws InterruptedException {
    // Cleared first, otherwise await would return at once on the old label.
    a.weekLabel.setText("");
    action.run();
    await(a);
  }

  /** The visible texts of each list row, "|"-separated. */
  static List<String> rows(SummaryListActivity a) {
    List<String> rows = new ArrayList<>();
    for (int pos = 0; pos < a.getListAdapter().getCount(); pos++) {
      // A fresh view is built for each position (null convertView); only the four texts that are
      // VISIBLE count, so a header row reads "date|".
      View v = a.getListAdapter().getView(pos, null, a.listView);
      StringBuilder s = new StringBuilder();
      for (int id : new int[] {R.id.task_activity, R.id.task_from, R.id.task_to, R.id.task_total}) {
        TextView t = v.findViewById(id);
        if (t != null && t.getVisibility() == View.VISIBLE) s.append(t.getText()).append('|');
      }
      rows.add(s.toString());
    }
    return rows;
  }

  /** The tasks table, as "tag start+minutes" in id order. */
  static List<String> stored(Context c) {
    List<String> out = new ArrayList<>();
    // Formatted in the default zone; duration in milliseconds is divided down to whole minutes,
    // dropping any seconds.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    try (SQLiteDatabase db = new TaskDatabase(c).getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT tag, clock_in, duration FROM tasks ORDER BY id", null)) {
      while (cur.moveToNext()) {
        out.add(cur.getString(0) + " " + f.format(cur.getLong(1)) + "+" + cur.getLong(2) / 60000);
      }
    }
    return out;
  }

  /** This week's Monday as the history computes it (WorkHistory.weekStart), plus days, hours and minutes. */
  static long monday(int days, int hour, int minute) {
    // weekStart on a WorkHistory that was never started, so the Monday is the same one the screen
    // uses; days are added before the minutes.
    Calendar c = new WorkHistory().weekStart();
    c.add(Calendar.DAY_OF_YEAR, days);
    c.add(Calendar.MINUTE, hour * 60 + minute);
    return c.getTimeInMillis();
  }

  static String day(Context c, long t) {
    // Formats a time the way a day header shows it, using the date_format resource.
    return new SimpleDateFormat(c.getString(R.string.date_format)).format(t);
  }

  @Test
  public void weekByDayWithNavigationAndTheRunningEntry() throws Exception {
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    TaskDatabase db = new TaskDatabase(p);
    // This week holds 2:30 on Monday and 8:00 on Tuesday, so 10:30 in total; the week before holds
    // 1:00 and the week after 2:00.
    db.addTime("n-Email", monday(0, 9, 0), 3600000);
    db.addTime("n-Meeting", monday(0, 10, 30), 90 * 60000);
    db.addTime("n-Email", monday(1, 9, 0), 8 * 3600000);
    db.addTime("n-Meeting", monday(-7, 9, 0), 3600000);
    db.addTime("n-Email", monday(7, 9, 0), 2 * 3600000);
    String week = p.getString(R.string.week);
    // The expected label numbers weeks with the default Calendar's WEEK_OF_YEAR.
    int n = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

    WorkHistory w = fromMenu(p, R.id.list, WorkHistory.class);
    assertEquals(week + n + " 10:30", w.weekLabel.getText().toString());
    List<String> rows = List.of(day(p, monday(0, 9, 0)) + "|", "n-Email|09:00|10:00|", "n-Meeting|10:30|12:00|",
        "||2:30|", day(p, monday(1, 9, 0)) + "|", "n-Email|09:00|17:00|", "||8:00|");
    assertEquals(rows, rows(w));

    // Forward shows week n+1, two steps back show n-1, and tapping the label returns to the
    // current week's rows.
    reload(w, () -> w.findViewById(R.id.forward).performClick());
    assertEquals(week + (n + 1) + " 2:00", w.weekLabel.getText().toString());
    assertEquals(List.of(day(p, monday(7, 0, 0)) + "|", "n-Email|09:00|11:00|", "||2:00|"), rows(w));
    reload(w, () -> w.findViewById(R.id.backward).performClick());
    reload(w, () -> w.findViewById(R.id.backward).performClick());
    assertEquals(week + (n - 1) + " 1:00", w.weekLabel.getText().toString());
    assertEquals(List.of(day(p, monday(-7, 0, 0)) + "|", "n-Meeting|09:00|10:00|", "||1:00|"), rows(w));
    reload(w, () -> w.weekLabel.performClick());
    assertEquals(rows, rows(w));

    // The running entry comes last, under today's date, with "+", in its own week alone.
    p.findViewById(R.id.button1).performClick(); // clocks in "n-Office work"
    WorkHistory running = fromMenu(p, R.id.list, WorkHistory.class);
    List<String> now = rows(running);
    // The first six rows are unchanged; the running entry is second to last, ending in "+", and
    // the total row follows it.
    assertEquals(rows.subList(0, 6), now.subList(0, 6));
    String last = now.get(now.size() - 2);
    assertTrue(last, last.startsWith("n-Office work|") && last.endsWith(" +|"));
    assertTrue(now.get(now.size() - 1).startsWith("||"));
    // Moving back from the running entry's week shows the previous week as before.
    reload(running, () -> running.findViewById(R.id.backward).performClick());
    assertEquals(week + (n - 1) + " 1:00", running.weekLabel.getText().toString());
    assertEquals(List.of(day(p, monday(-7, 0, 0)) + "|", "n-Meeting|09:00|10:00|", "||1:00|"), rows(running));
  }

  /** The history opens on today's Monday-first week, also where the locale's week starts on another day. */
  @Test
  public void opensOnTodaysWeekWhereTheLocalesWeekStartsToday() throws Exception {
    Locale locale = Locale.getDefault();
    TimeZone zone = TimeZone.getDefault();
    // Two zones 26 hours apart always hold two dates, and one of them is no Monday.
    TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
    // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14; if the first gives a Monday, the second gives
    // a later day.
    if (LocalDate.now().getDayOfWeek() == DayOfWeek.MONDAY) TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
    LocalDate today = LocalDate.now();
    // The Unicode fw extension sets the locale's first weekday to today, for example "fri", while
    // the history must still use a Monday-first week.
    Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + today.getDayOfWeek().name().substring(0, 3).toLowerCase()));
    try {
      Progress p = Robolectric.buildActivity(Progress.class).setup().get();
      // A one-minute entry from today's midnight, shown as 00:00-00:01 with a total of 0:01.
      long midnight = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      new TaskDatabase(p).addTime("n-Email", midnight, 60000);
      WorkHistory w = fromMenu(p, R.id.list, WorkHistory.class);
      // Monday-first week number, using the Calendar's minimal days in the first week.
      int n = today.get(WeekFields.of(DayOfWeek.MONDAY, Calendar.getInstance().getMinimalDaysInFirstWeek()).weekOfWeekBasedYear());
      assertEquals(p.getString(R.string.week) + n + " 0:01", w.weekLabel.getText().toString());
      assertEquals(List.of(day(p, midnight) + "|", "n-Email|00:00|00:01|", "||0:01|"), rows(w));
    } finally {
      Locale.setDefault(locale);
      TimeZone.setDefault(zone);
    }
  }

  /** The week in which the clocks go back ends at the midnight before its next Monday. */
  @Test
  public void theAutumnClockChangeWeekKeepsItsSundayEvening() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // back an hour on Sunday 27 October 2024
    try {
      Progress p = Robolectric.buildActivity(Progress.class).setup().get();
      // The week from Monday 21 October is 169 hours long, so an end taken as Monday plus 168
      // hours would fall at 23:00 and leave out this 23:30 entry.
      long sunday = new GregorianCalendar(2024, Calendar.OCTOBER, 27, 23, 30).getTimeInMillis();
      new TaskDatabase(p).addTime("n-Email", sunday, 15 * 60000);
      WorkHistory w = fromMenu(p, R.id.list, WorkHistory.class);
      // Weeks from Monday 21 October 2024 back to this week's Monday; subtracting them from the
      // offset and reloading shows that week.
      long weeks = ChronoUnit.WEEKS.between(LocalDate.of(2024, 10, 21), LocalDate.now().with(DayOfWeek.MONDAY));
      reload(w, () -> { w.weekOffset -= (int) weeks; w.reloadData(); });
      assertEquals(List.of(day(p, sunday) + "|", "n-Email|23:30|23:45|", "||0:15|"), rows(w));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void weekNumbersPastTheYearCarryIntoOtherYears() throws Exception {
    WorkHistory w = Robolectric.buildActivity(WorkHistory.class).setup().get();
    await(w);
    // The offset the screen opened on stands for the current week.
    int thisWeek = w.weekOffset;
    // 0 is the last week of last year, -60 lies two years back, +60 in the next year or after.
    for (int weeks : new int[] {0, -1, -thisWeek, -thisWeek - 60, 60}) {
      // Each week offset must land on the same Monday as counting 7 days per week from this week's
      // Monday.
      w.weekOffset = thisWeek + weeks;
      assertEquals("weeks " + weeks, monday(7 * weeks, 0, 0),
          w.adjustCalendar(Calendar.WEEK_OF_YEAR).getTimeInMillis());
    }
  }
}
