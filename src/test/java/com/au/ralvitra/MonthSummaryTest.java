/*
 * Drives the month overview of a Robolectric-built Progress activity. Entries are written straight
 * into TaskDatabase at times built by at, and the test checks the header label and the list rows
 * after each navigation step and after the clear-log menu item. Rows come from HistoryTest's rows
 * helper as "topic|time|" strings. Each reload wraps one action, so the list is rebuilt before the
 * next assertion.
 */
package com.au.ralvitra;

import static com.au.ralvitra.HistoryTest.fromMenu;
import static com.au.ralvitra.HistoryTest.reload;
import static com.au.ralvitra.HistoryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.au.ralvitra.db.TaskDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The month overview: each topic's total, largest first, month navigation and "clear log". */
@RunWith(RobolectricTestRunner.class)
public class MonthSummaryTest {
  /**
   * One hour in milliseconds, used to size every stored entry.
   */
  static final long H = 3600000L;

  /** 9:00 on the given day of the month that is months away from this one. */
  static long at(int months, int day) {
    // Only the hour and minute are reset later, so seconds and milliseconds keep the values of the
    // current time. A day past the month's length rolls into the next month under the default
    // lenient Calendar.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.DAY_OF_MONTH, 1);
    c.add(Calendar.MONTH, months);
    c.set(Calendar.DAY_OF_MONTH, day);
    c.set(Calendar.HOUR_OF_DAY, 9);
    c.set(Calendar.MINUTE, 0);
    return c.getTimeInMillis();
  }

  /**
   * Expected header text: the abbreviated month name, a space and the total. For example,
   * label(-1, "5:00") gives last month's short name followed by " 5:00".
   */
  static String label(int months, String total) {
    return new SimpleDateFormat("MMM").format(at(months, 1)) + " " + total;
  }

  @Test
  public void topicTotalsPerMonthAndClearLog() throws Exception {
    // Progress is set up first: its context serves TaskDatabase, and fromMenu opens the overview
    // through its menu.
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    TaskDatabase db = new TaskDatabase(p);
    db.addTime("n-Email", at(0, 1), 2 * H);
    db.addTime("n-Meeting", at(0, 2), 3 * H);
    db.addTime("n-Email", at(0, 3), 2 * H);
    db.addTime("n-Short", at(0, 3), 60000); // one minute or less is hidden
    db.addTime("n-Office work", at(-1, 15), 5 * H);
    MonthSummary m = fromMenu(p, R.id.overview, MonthSummary.class);
    String total = p.getString(R.string.total);
    // This month holds n-Email 2h + 2h = 4:00 and n-Meeting 3:00, so the total is 7:00. The
    // one-minute entry adds nothing to the rows or to the total.
    assertEquals(label(0, "7:00"), m.weekLabel.getText().toString());
    assertEquals(List.of("n-Email|4:00|", "n-Meeting|3:00|", total + "|7:00|"), rows(m));

    // Going back one month leaves only the 5-hour entry from day 15.
    reload(m, () -> m.findViewById(R.id.backward).performClick());
    assertEquals(label(-1, "5:00"), m.weekLabel.getText().toString());
    assertEquals(List.of("n-Office work|5:00|", total + "|5:00|"), rows(m));
    reload(m, () -> m.findViewById(R.id.forward).performClick());
    // Two steps forward from last month reach next month, which has no entries, so only the total
    // row remains, at 0:00.
    reload(m, () -> m.findViewById(R.id.forward).performClick());
    assertEquals(List.of(total + "|0:00|"), rows(m));
    // Tapping the label jumps back to the current month from any other month.
    reload(m, () -> m.weekLabel.performClick());
    assertEquals(label(0, "7:00"), m.weekLabel.getText().toString());

    m.onOptionsItemSelected(new RoboMenuItem(R.id.clear_log)); // nothing selected: nothing stored
    assertEquals(0, db.getOffset("n-Email"));
    // Selects the first row, n-Email, the largest total, so that clear log now has a topic to act
    // on.
    shadowOf(m.listView).performItemClick(0);
    reload(m, () -> m.onOptionsItemSelected(new RoboMenuItem(R.id.clear_log)));
    // Clearing stores the selected topic's shown total as its offset, here 4 hours. The row itself
    // still shows 4:00.
    assertEquals(4 * H, db.getOffset("n-Email"));
    assertEquals("n-Email|4:00|", rows(m).get(0));
    db.addTime("n-Email", at(0, 4), 2 * H);
    reload(m, () -> m.weekLabel.performClick());
    // After 2 more hours, the row shows the full 6:00 and, after the slash, the 2:00 added since
    // the offset was stored.
    assertEquals("n-Email|6:00/2:00|", rows(m).get(0));
  }
}
