/*
 * Tests clocking in Progress by tapping its buttons and reading the results from button texts, the
 * status line, the bar TextViews and TaskDatabase totals. Time is simulated with back, which moves
 * the Timeline's running start earlier. The time area is driven through its TimePickerDialog and
 * the AlertDialogs that follow, and the main looper is idled after each click so that posted work
 * completes. countFrom400DaysAgo writes the preferences Progress reads, then delivers the settings
 * result and a pause/resume so that they take effect.
 */
package com.au.ralvitra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;
import com.au.ralvitra.db.Timeline;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

/** Clocking on the phone's launcher: topic buttons, clock-out button, bars, time area, menus, restart. */
@RunWith(RobolectricTestRunner.class)
public class ProgressClockingTest {
  /**
   * Millisecond units for minutes, hours and days.
   */
  static final long MIN = 60_000, HOUR = 3_600_000, DAY = 24 * HOUR;
  ActivityController<Progress> ctl;
  Progress p;
  Timeline t;

  @Before
  public void start() {
    ctl = Robolectric.buildActivity(Progress.class).setup();
    p = ctl.get();
    t = p.getTimeline();
  }

  String bar(int bar, int field) { return ((TextView) p.findViewById(bar).findViewById(field)).getText().toString(); }
  /** Counts the balance from 400 days ago, as the settings' start of time and OK do. */
  void countFrom400DaysAgo(boolean vibrate) {
    // commit writes synchronously, so the values are stored before Progress reads them in the next
    // call.
    p.getSharedPreferences("settings", 0).edit().putBoolean("vibrate", vibrate)
        .putLong("timeline.startOfTime", System.currentTimeMillis() - 400 * DAY).commit();
    // Request code 1000 is the one ProgressSettingsTest asserts for the settings screen, so
    // Progress treats this as a finished settings edit.
    p.onActivityResult(1000, 1000, new Intent());
    // Pausing and resuming makes Progress redraw with the new settings.
    ctl.pause().resume();
  }
  void tap(int id) { p.findViewById(id).performClick(); }
  String text(int id) { return ((ActivityButton) p.findViewById(id)).getText(); }
  String status() { return ((TextView) p.findViewById(R.id.onTag)).getText().toString(); }
  /**
   * Counting from time zero gives everything stored for the tag.
   */
  long stored(String tag) { return new TaskDatabase(p).getTotalForTagSince(tag, 0); }
  void back(long ms) { t.setSince(t.getSince() - ms); } // the running interval began ms earlier
  /**
   * A button counts as active when its background was created from the active_button drawable.
   */
  boolean active(int id) { return shadowOf(p.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.active_button; }
  /**
   * Idling the main looper lets the work posted by the click run before the caller asserts.
   */
  void click(int button) { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick(); ShadowLooper.idleMainLooper(); }

  /** Picks when's hour and minute in the time area's dialog; returns whether "yesterday?" was asked. */
  boolean pick(long when) {
    tap(R.id.spec);
    Dialog d = ShadowDialog.getLatestDialog();
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(when);
    ((TimePickerDialog) d).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    click(AlertDialog.BUTTON_POSITIVE);
    // If the same dialog is still the latest, no follow-up opened. Otherwise the second dialog,
    // the "yesterday?" question, is confirmed.
    if (ShadowDialog.getLatestDialog() == d) return false;
    click(AlertDialog.BUTTON_POSITIVE);
    return true;
  }

  @Test
  public void tappingTopicsClocksInSwitchesAndTakesOverPreClockIn() {
    tap(R.id.button1);
    assertTrue(active(R.id.button1));
    assertEquals("Clock out n-Office work", text(R.id.clockout));
    // The running time has just begun, so it starts with "0:0".
    assertTrue(status(), status().startsWith("n-Office 0:0"));
    // Backdating by 90 seconds means the switch that follows stores at least that much under
    // n-Office work.
    back(90_000);
    long since = t.getSince();
    tap(R.id.button1); // the running topic again: nothing happens
    assertEquals(since, t.getSince());
    tap(R.id.button2);
    assertEquals("n-Meeting", t.getActiveTag());
    assertTrue(stored("n-Office work") >= 90_000);

    tap(R.id.clockout);
    tap(R.id.preclockin);
    // Pre-clock-in runs under the "*" tag.
    assertEquals("*", t.getActiveTag());
    back(5 * MIN);
    since = t.getSince();
    tap(R.id.button3);
    assertEquals("n-Email", t.getActiveTag());
    // Choosing a topic during pre-clock-in takes over its start instead of starting anew.
    assertEquals(since, t.getSince());
  }

  @Test
  public void clockOutButtonTogglesOnPreviousOrGenericTopic() {
    tap(R.id.clockout);
    // With no earlier topic, the clock-out button clocks in under the generic "Work".
    assertEquals("Clock out Work", text(R.id.clockout));
    back(2 * MIN);
    tap(R.id.clockout);
    assertTrue(stored("Work") >= 2 * MIN);
    tap(R.id.button3);
    tap(R.id.clockout);
    // After n-Email is clocked out, the same button offers to clock that topic in again.
    assertEquals("Clock in n-Email", text(R.id.clockout));
    tap(R.id.clockout);
    assertEquals("n-Email", t.getActiveTag());
  }

  @Test
  public void eachBarShowsItsOwnPeriod() {
    long now = System.currentTimeMillis();
    // Entries 30 minutes, 2, 9, 35, 120 and 300 days ago last 1 to 6 hours. Which of them fall in
    // this week, month or year depends on today's date, so each expected total is summed against
    // that bar's calendar start rather than fixed.
    long[] ago = {HOUR / 2, 2 * DAY, 9 * DAY, 35 * DAY, 120 * DAY, 300 * DAY};
    for (int i = 0; i < ago.length; i++) t.addTime("n-Office work", now - ago[i], (i + 1) * HOUR);
    countFrom400DaysAgo(false);
    LocalDate d = LocalDate.now();
    LocalDate[] from = {d, d.with(DayOfWeek.MONDAY), d.withDayOfMonth(1), d.withDayOfYear(1)};
    int[] bars = {R.id.p_today, R.id.p_week, R.id.p_month, R.id.p_year};
    for (int b = 0; b < bars.length; b++) {
      long total = 0;
      for (int i = 0; i < ago.length; i++)
        if (now - ago[i] >= from[b].atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) total += (i + 1) * HOUR;
      assertEquals("bar " + b, t.formatWithDays(total), bar(bars[b], R.id.total));
    }
    // The year bar's balance must match the Timeline's compact formatting of the hours worked this
    // year.
    assertEquals(t.formatCompact(t.getWorkedThisYear()), bar(R.id.p_year, R.id.balance));
  }

  @Test
  public void crossingIntoOvertimeVibratesOnce() {
    countFrom400DaysAgo(true); // a weekday of this week is owed
    // With 400 days counted and nothing worked this week, the week balance starts negative.
    assertTrue(bar(R.id.p_week, R.id.balance).startsWith("-"));
    ShadowVibrator vibrator = shadowOf(p.getSystemService(Vibrator.class));
    // 100 hours pushes the week into overtime. The tap lets Progress notice the crossing and
    // vibrate with expandedPattern.
    t.addTime("n-Office work", System.currentTimeMillis(), 100 * HOUR);
    tap(R.id.button1);
    assertFalse(bar(R.id.p_week, R.id.balance).startsWith("-"));
    assertArrayEquals(VibrationPattern.expandedPattern, vibrator.getPattern());
    // After the reset, a further tap while already in overtime must not vibrate again.
    ShadowVibrator.reset();
    tap(R.id.button2);
    assertNull(vibrator.getPattern());
  }

  @Test
  public void timeAreaMovesStartOrClockOutAsksForYesterdayAndReverts() {
    tap(R.id.button1);
    back(3 * HOUR);
    tap(R.id.button2);
    long now = System.currentTimeMillis();
    pick(now - HOUR); // clocked in: the start moves, and the previous topic's end with it
    assertEquals(now - HOUR, t.getSince(), MIN);
    // n-Office work ran from 3 hours ago until the moved start 1 hour ago, which is 2 hours.
    assertEquals(2 * HOUR, stored("n-Office work"), MIN);
    tap(R.id.clockout);
    long start = t.getSince();
    pick(now - 30 * MIN); // clocked out: the clock-out moves
    // n-Meeting ran from 1 hour ago until the clock-out moved to 30 minutes ago, which is 30
    // minutes.
    assertEquals(30 * MIN, stored("n-Meeting"), MIN);

    tap(R.id.spec);
    click(AlertDialog.BUTTON_NEUTRAL); // Revert undoes the clock-out
    assertEquals("n-Meeting", t.getActiveTag());
    // The revert restores the exact start from before the clock-out and removes the stored
    // n-Meeting entry.
    assertEquals(start, t.getSince());
    assertEquals(0, stored("n-Meeting"));
    assertEquals(2 * HOUR, stored("n-Office work"), MIN);

    long later = System.currentTimeMillis() + 2 * MIN;
    Calendar c = Calendar.getInstance();
    int today = c.get(Calendar.DAY_OF_YEAR);
    c.setTimeInMillis(later);
    // Later than now asks; past midnight it is an earlier time today. Either way it is later - 1 day.
    assertEquals(today == c.get(Calendar.DAY_OF_YEAR), pick(later));
    // Either path sets the start to the picked clock time on the previous day.
    assertEquals(later - 24 * HOUR, t.getSince(), MIN);
  }

  @Test
  public void aLaterDialogTakesTheSameTimeAsTheLastCorrection() {
    tap(R.id.button1);
    back(3 * HOUR);
    long now = System.currentTimeMillis();
    pick(now - HOUR);
    // n-Office work's start was already corrected to 1 hour ago before this new clock-in.
    tap(R.id.button2); // clocks in anew, now
    pick(now - HOUR);
    // The second correction places the new start at the same picked time, within a minute.
    assertEquals(now - HOUR, t.getSince(), MIN);
  }

  @Test
  public void resetLogShowsTimeSinceResetAndResetDeletesAllAfterConfirmation() {
    tap(R.id.button1);
    back(2 * HOUR);
    p.onOptionsItemSelected(new RoboMenuItem(R.id.reset_log));
    // The running time shows 2 hours, and the parentheses show the time since the log reset, which
    // has only just begun.
    assertTrue(status(), status().matches("n-Office 2:0\\d:\\d\\d \\(0:0\\d:\\d\\d\\).*"));
    tap(R.id.button2);
    p.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
    click(AlertDialog.BUTTON_POSITIVE); // No, cancel
    assertEquals(2 * HOUR, stored("n-Office work"), MIN);
    p.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
    // The negative button is the one that confirms the reset here.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(t.isActive());
    // The screen shows the emptied log at once: clocked out, nothing worked today.
    assertTrue(text(R.id.clockout), text(R.id.clockout).startsWith("Clock in "));
    // Nothing is running, so the status line is hidden.
    assertEquals(View.INVISIBLE, p.findViewById(R.id.onTagLine).getVisibility());
    assertEquals(t.formatWithDays(0), bar(R.id.p_today, R.id.total));
    assertEquals(0, stored("n-Office work"));
    // The reset moves the start of time to midnight today.
    Calendar start = Calendar.getInstance(), today = Calendar.getInstance();
    start.setTimeInMillis(p.getSharedPreferences("settings", 0).getLong("timeline.startOfTime", 0));
    assertEquals(today.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
    assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
  }

  @Test
  public void topicsAndRunningStateSurviveRestart() {
    // The extras are the same as an editor result carries, so button4 gets the topic "x-Design"
    // without opening the editor.
    p.onActivityResult(0, 2001, new Intent().putExtra("buttonId", R.id.button4).putExtra("topic", "x-Design"));
    tap(R.id.button4);
    long since = t.getSince();
    // The restart must bring back the topic, the running start, the active background and the
    // clock-out label.
    ctl.pause().stop().destroy();
    start();
    assertEquals("x-Design", text(R.id.button4));
    assertEquals(since, t.getSince());
    assertTrue(active(R.id.button4));
    assertEquals("Clock out x-Design", text(R.id.clockout));
  }
}
