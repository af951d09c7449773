/*
 * Checks a full calendar sync against the server. Entries in the default range are inserted once
 * under ids built from each entry, while the running entry and older entries are skipped. A second
 * sync adds nothing, and an event whose entry was deleted on the device is removed. An event the
 * app did not create stays untouched.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.Button;

import com.au.ralvitra.db.Timeline;
import com.google.api.services.calendar.model.Event;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest extends CalendarTestBase {
  // Event id rule: "overtime", then the entry's id, duration and |name hash| in hex, joined by "u".
  static final String DESIGN = "overtimeu1u36ee80u79ceadde";
  static final String MEETING = "overtimeu2u6ddd00u64a11de5";
  static final String DESIGN_LATER = "overtimeu3u5265c0u79ceadde";

  @Test
  public void syncCopiesTheRangeOnceAndRemovesEventsOfEntriesGoneFromTheDevice() throws Exception {
    signedIn();
    Timeline t = new Timeline(app);
    t.addTime("Design", at(0, 9), HOUR);
    t.addTime("Meeting", at(1, 10), 2 * HOUR);
    t.addTime("Design", at(2, 14), 3 * HOUR / 2);
    t.addTime("Support", at(-7, 9), HOUR); // before the default range (a week up to the last entry)
    SharedPreferences settings = app.getSharedPreferences("settings", 0);
    t.load(settings);
    t.clockIn("Design"); // the running entry (id 0) is never inserted
    SharedPreferences.Editor editor = settings.edit();
    t.save(editor);
    editor.commit();
    client().events().insert("primary", event("dentist01", "Dentist", at(1, 8), at(1, 9))).execute(); // not ours

    // The screen is opened the way a user opens it, through Progress's menu, so it gets the intent
    // Progress sends.
    Progress p = org.robolectric.Robolectric.buildActivity(Progress.class).setup().get();
    p.onOptionsItemSelected(new RoboMenuItem(R.id.google_calendar));
    GoogleCalendarActivity a = open(shadowOf(p).getNextStartedActivity());

    // 3 added: Design, Meeting and the later Design; Support lies outside the range and the
    // running entry is not inserted.
    assertEquals("0 old entries found, 3 added, 0 removed", sync(a));
    // After a sync the cancel button shows the don string.
    assertEquals(a.getString(R.string.don), ((Button) a.findViewById(R.id.cancel_button)).getText().toString());
    Map<String, Event> events = calendar();
    assertEquals(Set.of("dentist01", DESIGN, MEETING, DESIGN_LATER), events.keySet());
    Event meeting = events.get(MEETING);
    assertEquals("Meeting", meeting.getSummary());
    // Worked example: Meeting starts at at(1, 10) and lasts 2 hours, so the description reads
    // 10:00 to 12:00.
    assertEquals("Meeting, 10:00 to 12:00", meeting.getDescription());
    assertEquals(at(1, 10), meeting.getStart().getDateTime().getValue());
    assertEquals(at(1, 12), meeting.getEnd().getDateTime().getValue());

    // The same range synced again finds every event already there and inserts none.
    assertEquals("0 old entries found, 0 added, 0 removed", sync(a));

    t.deleteAfter(at(2, 14)); // the last entry is deleted on the device
    // Only DESIGN_LATER belonged to the deleted entry and is removed; dentist01 stays.
    assertEquals("1 old entries found, 0 added, 1 removed", sync(a));
    assertEquals(Set.of("dentist01", DESIGN, MEETING), calendar().keySet());
  }
}
