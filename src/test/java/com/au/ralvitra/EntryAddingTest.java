/*
 * Tests the add-entry screen opened from the Progress menu, for one interval and for a range of
 * weekdays. Setup stores a 40-hour week and a 7:30 morning time before Progress is built, so the
 * expected full day of 8:00 is a fifth of those 40 hours. The helpers drive the views: pickDate
 * confirms a date picker, setTimes types times directly, and shown reads start, end and duration.
 * Each test presses Add, then checks the toast, the result code 4000 or the tasks table read
 * through HistoryTest.stored.
 */
package com.au.ralvitra;

import static com.au.ralvitra.EntryEditingTest.nameDialog;
import static com.au.ralvitra.EntryEditingTest.text;
import static com.au.ralvitra.HistoryTest.fromMenu;
import static com.au.ralvitra.HistoryTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding known entries from the phone's menu: one interval, or whole weekdays over a date range. */
@RunWith(RobolectricTestRunner.class)
public class EntryAddingTest {
  private Progress p;

  @Before
  public void settings() {
    // commit writes synchronously, so the values are stored before the activity below reads them;
    // 40 hours is 144,000,000 ms.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
        .putLong("set_hours", 40 * 3600000L).putString("morning_time", "7:30").commit();
    p = Robolectric.buildActivity(Progress.class).setup().get();
  }

  /**
   * Months are zero-based as in Calendar, so passing Calendar.JANUARY with day 10 gives 10
   * January.
   */
  static void pickDate(AddEntryActivity a, int field, int year, int month, int day) {
    a.findViewById(field).performClick();
    DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
    d.updateDate(year, month, day);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the picker's callback, so the date field is updated before the
    // caller asserts on it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Start, end and duration joined by spaces, for example "07:30 15:30 8:00".
   */
  static String shown(AddEntryActivity a) {
    return text(a, R.id.addEntryStartTime) + " " + text(a, R.id.addEntryEndTime) + " " + text(a, R.id.duration_time);
  }

  /**
   * Writes the time fields directly, bypassing the time pickers.
   */
  static void setTimes(AddEntryActivity a, String start, String end) {
    ((TextView) a.findViewById(R.id.addEntryStartTime)).setText(start);
    ((TextView) a.findViewById(R.id.addEntryEndTime)).setText(end);
  }

  @Test
  public void addsOneIntervalForTheChosenTopic() throws Exception {
    AddEntryActivity a = fromMenu(p, R.id.add_known_entry, AddEntryActivity.class);
    Spinner topics = a.findViewById(R.id.topic_selector);
    List<Object> choices = new ArrayList<>();
    for (int i = 0; i < topics.getCount(); i++) choices.add(topics.getItemAtPosition(i));
    // Vacation comes first and the unlisted choice last; the test later picks the last position so
    // that Add asks for a name.
    assertEquals(List.of("Vacation", "n-Email", "n-Meeting", "n-Office work", "(Unlisted entry)"), choices);
    assertEquals("7:30", text(a, R.id.morning));

    pickDate(a, R.id.addEntryStartDate, 2023, Calendar.JANUARY, 10);
    assertEquals("Tue, 10 Jan 2023", text(a, R.id.addEntryStartDate));
    setTimes(a, "12:00", "09:00"); // the end before the start adds nothing
    a.findViewById(R.id.addEntryAdd).performClick();
    // The negative_times toast is shown and the screen stays open.
    assertEquals(a.getString(R.string.negative_times), ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());

    // Morning fills a full day from 07:30: 07:30 plus 8:00 ends at 15:30.
    a.findViewById(R.id.morning).performClick();
    assertEquals("07:30 15:30 8:00", shown(a));
    // Half keeps the start and halves the duration: 07:30 plus 4:00 ends at 11:30.
    a.findViewById(R.id.addHalf).performClick();
    assertEquals("07:30 11:30 4:00", shown(a));
    setTimes(a, "10:00", "11:00");
    // Day restores 07:30-15:30 even after the fields were typed as 10:00-11:00, so it resets the
    // start as well as the length.
    a.findViewById(R.id.addDay).performClick();
    assertEquals("07:30 15:30 8:00", shown(a));

    topics.setSelection(topics.getCount() - 1);
    a.findViewById(R.id.addEntryAdd).performClick();
    nameDialog("Training");
    assertEquals(4000, shadowOf(a).getResultCode());
    // The stored row reads tag, local start and minutes; 480 minutes is the 8-hour day.
    assertEquals(List.of("Training 2023-01-10 07:30+480"), stored(a));
  }

  @Test
  public void severalDaysAddOneTargetPerWeekdayUnlessTheRangeHasEntries() throws Exception {
    AddEntryActivity a = fromMenu(p, R.id.add_known_entry, AddEntryActivity.class);
    // Switches the screen to a date range, which adds a full day per weekday.
    a.findViewById(R.id.multipleDays).performClick();
    pickDate(a, R.id.addEntryStartDate, 2023, Calendar.JANUARY, 13); // Friday
    pickDate(a, R.id.addEntryEndDate, 2023, Calendar.JANUARY, 17); // Tuesday
    a.findViewById(R.id.addEntryAdd).performClick();
    assertEquals(4000, shadowOf(a).getResultCode());
    // Friday 13 to Tuesday 17 January gives three weekdays; Saturday 14 and Sunday 15 are skipped,
    // and each row gets the default first topic.
    List<String> added = List.of("Vacation 2023-01-13 07:30+480", "Vacation 2023-01-16 07:30+480",
        "Vacation 2023-01-17 07:30+480");
    assertEquals(added, stored(a));

    a = fromMenu(p, R.id.add_known_entry, AddEntryActivity.class);
    a.findViewById(R.id.multipleDays).performClick();
    // The range 16 to 18 January overlaps stored days 16 and 17, so the whole range is refused
    // even though the 18th is free.
    pickDate(a, R.id.addEntryStartDate, 2023, Calendar.JANUARY, 16);
    pickDate(a, R.id.addEntryEndDate, 2023, Calendar.JANUARY, 18);
    a.findViewById(R.id.addEntryAdd).performClick();
    assertEquals(a.getString(R.string.date_range_entries), ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    assertEquals(added, stored(a));
  }

  @Test
  public void severalDaysOverASpringDaylightSavingChangeKeepTheMorningTime() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // clocks go forward on Sunday 31 March 2024
    try {
      AddEntryActivity a = fromMenu(p, R.id.add_known_entry, AddEntryActivity.class);
      a.findViewById(R.id.multipleDays).performClick();
      pickDate(a, R.id.addEntryStartDate, 2024, Calendar.MARCH, 29);
      pickDate(a, R.id.addEntryEndDate, 2024, Calendar.APRIL, 2);
      a.findViewById(R.id.addEntryAdd).performClick();
      // Days after the change on Sunday 31 March still start at 07:30, and the weekend of 30 and
      // 31 March adds nothing.
      assertEquals(List.of("Vacation 2024-03-29 07:30+480", "Vacation 2024-04-01 07:30+480",
          "Vacation 2024-04-02 07:30+480"), stored(a));
    } finally {
      // The default zone is restored so that later tests run in their usual zone.
      TimeZone.setDefault(zone);
    }
  }
}
