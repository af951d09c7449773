/*
 * Checks Timeline's rules against a fresh Timeline per test: only stored intervals of at least a
 * minute count, reverse undoes a clock-in, a switch or a clock-out, adjustTime moves a start
 * together with the previous topic's end, and balances owe a daily target on each workday since
 * startOfTime. setFixedTime pins the clock so balance totals follow from January 2024 dates.
 */
package com.au.ralvitra.db;

import static org.junit.Assert.*;


import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Timeline's clock-in, clock-out, reverse, adjustTime and balance rules. */
@RunWith(RobolectricTestRunner.class)
public class TimelineRulesTest {
  static final long MIN = 60_000, HOUR = 3_600_000;
  Timeline t;
  long now;

  @Before
  public void start() {
    t = new Timeline(RuntimeEnvironment.getApplication());
    now = System.currentTimeMillis();
  }

  /**
   * Reads only stored totals, so the interval still open is not counted.
   */
  long stored(String tag) { return t.storage.getTagTotal(tag); }

  /**
   * clear() zeroes the minutes, seconds and milliseconds, so each call gives the exact hour in the
   * default time zone.
   */
  static long at(int day, int hour) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2024, Calendar.JANUARY, day, hour, 0); // 1 January 2024 is a Monday
    return c.getTimeInMillis();
  }

  @Test
  public void onlyIntervalsOfAMinuteOrMoreAreStored() {
    // A, backdated 50 s, is too short to store. B, backdated 60 s, is stored, with 10 s of slack
    // for the test's own run time.
    t.clockIn("A");
    t.setSince(now - 50_000);
    t.clockIn("B");
    t.setSince(now - 60_000);
    t.clockOut();
    assertEquals(0, stored("A"));
    assertEquals(MIN, stored("B"), 10_000);
  }

  @Test
  public void adjustTimeAndReverseUndoingClockInSwitchAndClockOut() {
    t.clockIn("A");
    t.reverse();
    assertFalse(t.isActive());
    t.clockIn("A");
    t.setSince(now - 3 * HOUR);
    t.clockIn("B");
    // Allows a minute of slack because now was read before these calls ran.
    assertEquals(3 * HOUR, stored("A"), MIN);
    t.reverse();
    assertEquals("A", t.getActiveTag());
    assertEquals(now - 3 * HOUR, t.getSince());
    assertEquals(0, stored("A"));
    t.clockIn("B");
    t.adjustTime(now - HOUR); // the start moves, and the previous topic's end with it
    assertEquals(2 * HOUR, stored("A"), MIN);
    t.clockOut();
    t.adjustTime(now - 2 * HOUR); // a clock-out before the clock-in is refused
    assertEquals(HOUR, stored("B"), MIN);
    t.reverse();
    assertEquals("B", t.getActiveTag());
    assertEquals(now - HOUR, t.getSince());
    assertEquals(0, stored("B"));
    assertEquals(2 * HOUR, stored("A"), MIN);
  }

  @Test
  public void balancesOweDailyTargetOnWorkdaysSinceStartOfTime() {
    // 40 h a week gives 8 h per workday. On Wednesday the 10th the week owes Monday to Wednesday
    // (3 days), and January owes the 1st to 5th plus the 8th to 10th (8 days). The year equals the
    // month.
    t.setHoursPerWeek(40 * HOUR);
    t.startOfTime = 0;
    t.setFixedTime(at(10, 10)); // Wednesday
    assertEquals(-8 * HOUR, t.getWorkedToday());
    assertEquals(-3 * 8 * HOUR, t.getWorkedThisWeek());
    assertEquals(-8 * 8 * HOUR, t.getWorkedThisMonth());
    assertEquals(-8 * 8 * HOUR, t.getWorkedThisYear());
    t.setFixedTime(at(13, 10)); // Saturday
    assertEquals(0, t.getWorkedToday());
    assertEquals(-5 * 8 * HOUR, t.getWorkedThisWeek());

    // Clocked in from 00:00 to 10:00 on Wednesday: 10h worked minus the 8h target gives 2h. The
    // week also shows 2h, so Tuesday, the day startOfTime falls on, owes nothing.
    t.startOfTime = at(9, 12); // days before Tuesday noon are free
    t.setFixedTime(at(10, 0));
    t.clockIn("A");
    t.setFixedTime(at(10, 10));
    assertEquals(2 * HOUR, t.getWorkedToday());
    assertEquals(2 * HOUR, t.getWorkedThisWeek());
    assertEquals(2 * HOUR, t.getWorkedThisYear());
  }
}
