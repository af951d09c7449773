/*
 * Tests the editor and the add screen reached from WorkHistory, with each result going back
 * through the history's onActivityResult. edit taps a row and builds EditEntryActivity from the
 * intent the tap started; back checks that the editor finished and hands its result code and
 * intent to the history, then waits for the reload; nameDialog answers the latest name prompt. The
 * tests expect result code 3001 after a rename, 3002 after a delete and 4000 after an add. Rows
 * are read as a day header, its entries and a day total.
 */
package com.au.ralvitra;

import static com.au.ralvitra.HistoryTest.day;
import static com.au.ralvitra.HistoryTest.fromMenu;
import static com.au.ralvitra.HistoryTest.monday;
import static com.au.ralvitra.HistoryTest.reload;
import static com.au.ralvitra.HistoryTest.rows;
import static com.au.ralvitra.HistoryTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing, deleting and adding entries from the work history. */
@RunWith(RobolectricTestRunner.class)
public class EntryEditingTest {

  /**
   * The text of a TextView in the given activity.
   */
  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Taps a history row and opens the editor it starts. */
  static EditEntryActivity edit(WorkHistory w, int row) {
    // The tap starts the editor for a result, so its intent is captured; building the editor from
    // it hands over the row's extras.
    shadowOf(w.listView).performItemClick(row);
    Intent intent = shadowOf(w).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(EditEntryActivity.class, intent).setup().get();
  }

  /** Hands the editor's result back to the history. */
  static void back(WorkHistory w, Activity editor) throws Exception {
    // Checked first, so an editor that never returned a result does not pass as one that did.
    assertTrue(editor.isFinishing());
    // reload clears the label before the action, so the rows read afterwards come from the new
    // load.
    reload(w, () -> w.onActivityResult(0, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent()));
  }

  static void nameDialog(String name) {
    // The dialog's content view is cast to EditText here; the typed name is confirmed with the
    // positive button.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(d).getView()).setText(name);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void renameRetimeAndDeleteEntries() throws Exception {
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    TaskDatabase db = new TaskDatabase(p);
    // Two Monday entries, 09:00-10:00 and 10:30-12:00; row 0 is the day header, so row 1 is the
    // first entry.
    db.addTime("n-Email", monday(0, 9, 0), 3600000);
    db.addTime("n-Meeting", monday(0, 10, 30), 90 * 60000);
    WorkHistory w = fromMenu(p, R.id.list, WorkHistory.class);

    EditEntryActivity e = edit(w, 1);
    Spinner topics = e.findViewById(R.id.topic_selector);
    assertEquals("n-Email", topics.getSelectedItem());
    assertEquals("09:00-10:00", text(e, R.id.addEntryStartTime) + "-" + text(e, R.id.addEntryEndTime));
    ((TextView) e.findViewById(R.id.addEntryEndTime)).setText("10:15");
    topics.setSelection(topics.getCount() - 1); // the unlisted choice asks for a name
    assertEquals(e.getString(R.string.unlisted_entry), topics.getSelectedItem());
    e.findViewById(R.id.rename_entry).performClick();
    nameDialog(""); // an empty name returns nothing
    assertFalse(e.isFinishing());
    e.findViewById(R.id.rename_entry).performClick();
    nameDialog("Lunch");
    // Returned with 3001 once a name is given.
    assertEquals(3001, shadowOf(e).getResultCode());
    back(w, e);
    assertEquals("Lunch|09:00|10:15|", rows(w).get(1));
    // Stored as 75 minutes, from 09:00 to the new end of 10:15.
    assertTrue(stored(p).get(0), stored(p).get(0).matches("Lunch .* 09:00\\+75"));

    e = edit(w, 2);
    topics = e.findViewById(R.id.topic_selector);
    topics.setSelection(2); // n-Email, n-Meeting, n-Office work, (Unlisted entry)
    // Renaming without touching the times keeps 10:30-12:00 and changes only the topic to index 2.
    e.findViewById(R.id.rename_entry).performClick();
    back(w, e);
    assertEquals("n-Office work|10:30|12:00|", rows(w).get(2));

    e = edit(w, 1);
    e.findViewById(R.id.delete_entry).performClick();
    // Deleting returns 3002.
    assertEquals(3002, shadowOf(e).getResultCode());
    back(w, e);
    // Only the 90-minute entry is left, so the day total reads 1:30.
    assertEquals(List.of(day(p, monday(0, 0, 0)) + "|", "n-Office work|10:30|12:00|", "||1:30|"), rows(w));
    assertEquals(1, stored(p).size());
  }

  @Test
  public void editorClampsTheEndToTheStartDay() {
    // Starts at 22:00 on 10 January and ends three hours later at 01:00 the next day.
    long from = new GregorianCalendar(2023, 0, 10, 22, 0).getTimeInMillis();
    Intent intent = new Intent().putExtra("topic", "n-Email").putExtra("buttonId", 7)
        .putExtra("from", from).putExtra("to", from + 3 * 3600000);
    EditEntryActivity e = Robolectric.buildActivity(EditEntryActivity.class, intent).setup().get();
    // An end past midnight is shown as 23:59 on the start day.
    assertEquals("23:59", text(e, R.id.addEntryEndTime));
    e.findViewById(R.id.rename_entry).performClick();
    Intent result = shadowOf(e).getResultIntent();
    // buttonId passes through the editor unchanged, and the returned end is 23:59 on 10 January
    // rather than the original 01:00.
    assertEquals(7, result.getIntExtra("buttonId", -1));
    assertEquals(new GregorianCalendar(2023, 0, 10, 23, 59).getTimeInMillis(), result.getLongExtra("to", 0));
  }

  /** Selects a row and picks "add entry"; returns the intent of the add screen. */
  static Intent gap(WorkHistory w, int row) {
    // The tap both selects the row and starts an editor; that editor's intent is discarded so the
    // next captured intent is the add screen's.
    shadowOf(w.listView).performItemClick(row);
    shadowOf(w).getNextStartedActivityForResult(); // the editor the tap opened
    w.onOptionsItemSelected(new RoboMenuItem(R.id.add_entry));
    return shadowOf(w).getNextStartedActivityForResult().intent;
  }

  static String span(Intent i) {
    // %tR formats each time in milliseconds as HH:mm, giving for example "10:00-10:30".
    return String.format("%tR-%tR", i.getLongExtra("from", 0), i.getLongExtra("to", 0));
  }

  @Test
  public void addEntryOffersTheGapAfterBeforeOrTheHourAfter() throws Exception {
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    TaskDatabase db = new TaskDatabase(p);
    // Rows: 0 is the Monday header, 1 is 09-10, 2 is 10:30-12, 3 is 13-14, 4 is the total, 5 is
    // the Tuesday header, 6 is 09-17 and 7 is the total.
    db.addTime("n-Email", monday(0, 9, 0), 3600000);
    db.addTime("n-Meeting", monday(0, 10, 30), 90 * 60000);
    db.addTime("n-Email", monday(0, 13, 0), 3600000);
    db.addTime("n-Email", monday(1, 9, 0), 8 * 3600000);
    WorkHistory w = fromMenu(p, R.id.list, WorkHistory.class);

    // Row 3 is last on its day, so the offer is the gap from the previous end at 12:00 to its
    // start at 13:00.
    assertEquals("12:00-13:00", span(gap(w, 3))); // the last of the day: the gap before it
    assertEquals("17:00-18:00", span(gap(w, 6))); // alone on its day: the hour after it
    Intent add = gap(w, 1); // the gap after it
    // Row 1 has a later entry, so the offer runs from its end at 10:00 to the next start at 10:30.
    assertEquals("10:00-10:30", span(add));

    // The add screen takes the offered span and shows a 0:30 duration; with no topic chosen it
    // adds Vacation.
    AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class, add).setup().get();
    assertEquals("10:00-10:30 0:30", text(a, R.id.addEntryStartTime) + "-" + text(a, R.id.addEntryEndTime)
        + " " + text(a, R.id.duration_time));
    a.findViewById(R.id.addEntryAdd).performClick();
    assertEquals(4000, shadowOf(a).getResultCode());
    reload(w, () -> w.onActivityResult(0, 4000, shadowOf(a).getResultIntent()));
    // The entry added later takes its place by time, under its day's one header.
    assertEquals(List.of(day(p, monday(0, 0, 0)) + "|", "n-Email|09:00|10:00|", a.getString(R.string.vacation) + "|10:00|10:30|",
        "n-Meeting|10:30|12:00|", "n-Email|13:00|14:00|", "||4:00|", day(p, monday(1, 0, 0)) + "|", "n-Email|09:00|17:00|", "||8:00|"), rows(w));
  }

  @Test
  public void addEntryAfterTheCheckedLastEntryIsDeleted() throws Exception {
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    new TaskDatabase(p).addTime("n-Email", monday(0, 9, 0), 3600000);
    new TaskDatabase(p).addTime("n-Meeting", monday(0, 10, 30), 90 * 60000);
    WorkHistory w = fromMenu(p, R.id.list, WorkHistory.class);
    // Row 2 is the day's last entry; once it is deleted, the position that was checked falls on
    // the day total.
    EditEntryActivity e = edit(w, 2);
    e.findViewById(R.id.delete_entry).performClick();
    back(w, e); // the checked position is now the day's total, the last row
    w.onOptionsItemSelected(new RoboMenuItem(R.id.add_entry));
    // The add screen still starts when the checked row is no longer an entry.
    assertEquals(AddEntryActivity.class.getName(), shadowOf(w).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }
}
