/*
 * Drives the watch activity MainActivityWear and its child screens, the topic list, hours input
 * and settings, with no phone. Times are set through setTime, and minutes pass by idling the main
 * looper. Child results are handed over by hand: the test opens the child from the intent the
 * watch started, acts on it, then passes its result code and intent to receiveResult or
 * callOnActivityResult. Cases cover cold start and kept state, balance charging across days,
 * weekends and a year end, stem keys, the topic selector, the weekly-hours screen and the missed
 * clock-out screen. MIN, WORK and REST come from SyncTest.
 */
package com.au.ralvitra;

import static com.au.ralvitra.SyncTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The watch program alone (no Play services, so never connected). */
@RunWith(RobolectricTestRunner.class)
public class WatchScreenTest {
  /** Wednesday 11 March 2026, 10:00 local time. */
  static final long WED = new GregorianCalendar(2026, Calendar.MARCH, 11, 10, 0).getTimeInMillis();
  /**
   * The controller is built but not set up, so tests that call get() first can fix the watch's
   * time before setup runs.
   */
  final ActivityController<MainActivityWear> wc = Robolectric.buildActivity(MainActivityWear.class);

  static void key(MainActivityWear w, int code, int repeat) {
    // Only a key-down is sent; a repeat count above 0 stands for a held key.
    w.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
  }

  static void tick() {
    // Idling the main looper for a minute runs every task posted with a delay of up to one minute.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
  }

  static <T extends Activity> T open(Class<T> c, Intent i) {
    return Robolectric.buildActivity(c, i).setup().get();
  }

  static View row(ListView list, int position) {
    // A position outside the visible range is scrolled in first. The child index is then the
    // position minus the first visible one: position 6 with row 4 first is child 2.
    if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
      list.setSelection(position);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  @Test
  @Config(qualifiers = "round")
  public void coldStartShowsBalancesAndKeepsState() {
    SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
    String before = hm.format(new Date());
    MainActivityWear w = wc.setup().get();
    // The minute may turn during setup, so either reading is accepted.
    assertTrue(Arrays.asList(before, hm.format(new Date())).contains(text(w, R.id.clock)));
    for (int id : new int[] {R.id.day, R.id.week, R.id.year}) {
      assertEquals("0:00", text(w, id));
      assertEquals(w.getColor(R.color.overtime), ((TextView) w.findViewById(id)).getCurrentTextColor());
    }
    assertEquals(w.getString(R.string.pause) + "0:00", text(w, R.id.topic));
    assertEquals(REST + "⚮", text(w, R.id.note));
    // Setup must already have written the balances file.
    assertTrue(new File(w.getFilesDir(), MainActivityWear.BALANCES).length() > 0);
    // Stem 1 clocks in; the work symbol must survive stop and restart as well as a full recreate.
    key(w, KeyEvent.KEYCODE_STEM_1, 0);
    wc.pause().stop().start().resume();
    assertEquals(WORK + "⚮", text(w, R.id.note));
    wc.recreate();
    assertEquals(WORK + "⚮", text(wc.get(), R.id.note));
  }

  @Test
  public void ticksCreditTimeNewDayClocksOutAndWorkdaysAreCharged() {
    MainActivityWear w = wc.setup().get();
    w.setTime(WED);
    key(w, KeyEvent.KEYCODE_STEM_1, 0);
    w.setTime(WED + 30 * MIN);
    tick();
    // Thirty minutes clocked in are credited to the day after one tick.
    assertEquals("0:30", text(w, R.id.day));
    w.setTime(WED + 841 * MIN); // Thursday 00:01
    tick();
    // Passing midnight clocks out and resets the topic line to a pause of 0:00.
    assertTrue(text(w, R.id.note).startsWith(REST));
    assertEquals(w.getString(R.string.pause) + "0:00", text(w, R.id.topic));
    // 8 h a day from Thursday; Monday's tick charges Friday, restarts the week and charges Monday.
    shadowOf(w).callOnActivityResult(MainActivityWear.MS_PER_DAY_SET_REQUEST, 779, new Intent().putExtra("ms_todo", 480 * MIN));
    // Setting an 8 h daily target at once charges the current day, Thursday, to the year.
    assertEquals("-8:00", text(w, R.id.year));
    w.setTime(WED + 5 * 1440 * MIN);
    tick();
    assertEquals("-8:00", text(w, R.id.day));
    assertEquals("-8:00", text(w, R.id.week));
    // Five days after the start day is Monday. The year holds three charged workdays, Thursday,
    // Friday and Monday, 24 h in all, shown as -3d 0:00.
    assertEquals("-3d 0:00", text(w, R.id.year));
    assertEquals(w.getColor(R.color.undertime), ((TextView) w.findViewById(R.id.year)).getCurrentTextColor());
  }

  /** Started at 09:00 on Wednesday with 40 h a week, then one tick a day at 09:00 up to Tuesday. */
  @Test
  public void eachWorkdayIsChargedOnceOverAWeekend() {
    MainActivityWear w = wc.get();
    // Setting the time an hour before 10:00 makes setup start the watch at 09:00.
    w.setTime(WED - 60 * MIN);
    wc.setup();
    shadowOf(w).callOnActivityResult(MainActivityWear.MS_PER_DAY_SET_REQUEST, 779, new Intent().putExtra("ms_todo", 480 * MIN));
    // Each pair is week then year after one more day, from Wednesday to Tuesday. Saturday and
    // Sunday add nothing, and Monday restarts the week while the year keeps growing.
    String[] weekAndYear = {"-8:00 -8:00", "-2d 0:00 -2d 0:00", "-3d 0:00 -3d 0:00", "-3d 0:00 -3d 0:00",
        "-3d 0:00 -3d 0:00", "-8:00 -4d 0:00", "-2d 0:00 -5d 0:00"};
    for (int d = 0; d < 7; d++) {
      w.setTime(WED - 60 * MIN + d * 1440 * MIN);
      tick();
      assertEquals("day " + d, weekAndYear[d], text(w, R.id.week) + " " + text(w, R.id.year));
    }
  }

  /** Wednesday 30 December 2026 to Friday 1 January 2027 charges Thursday and Friday. */
  @Test
  public void workdaysAreChargedIntoANewYear() {
    long wed = new GregorianCalendar(2026, Calendar.DECEMBER, 30, 10, 0).getTimeInMillis();
    MainActivityWear w = wc.get();
    w.setTime(wed);
    wc.setup();
    shadowOf(w).callOnActivityResult(MainActivityWear.MS_PER_DAY_SET_REQUEST, 779, new Intent().putExtra("ms_todo", 480 * MIN));
    // Two days on is the first day of the new year. Week and year both hold Wednesday, Thursday
    // and Friday, so the year balance is carried over, not reset.
    w.setTime(wed + 2 * 1440 * MIN);
    tick();
    assertEquals("-3d 0:00 -3d 0:00", text(w, R.id.week) + " " + text(w, R.id.year));
  }

  @Test
  public void weeklyHoursSetADayAfterTheLastUpdateStartAtOneDay() {
    MainActivityWear w = wc.get();
    w.setTime(WED);
    wc.setup();
    w.setTime(WED + 1440 * MIN);
    // The target is set a day after setup, yet day, week and year hold only one charge of 450
    // minutes, shown as -7:30.
    shadowOf(w).callOnActivityResult(MainActivityWear.MS_PER_DAY_SET_REQUEST, 779, new Intent().putExtra("ms_todo", 450 * MIN));
    assertEquals("-7:30 -7:30 -7:30", text(w, R.id.day) + " " + text(w, R.id.week) + " " + text(w, R.id.year));
  }

  @Test
  public void stemKeysAndLongPressClockInAndOut() {
    MainActivityWear w = wc.setup().get();
    // {key, repeat count, clocked in after}: a press of stem 1 toggles, holding 1 clocks in, holding 3 out.
    int[][] presses = {{1, 0, 1}, {1, 0, 0}, {1, 3, 1}, {1, 4, 1}, {3, 0, 1}, {3, 1, 0}};
    // A stem 3 press leaves the watch clocked in, and a repeated hold of stem 1 keeps it clocked
    // in.
    for (int[] p : presses) {
      // KEYCODE_STEM_PRIMARY plus 1 or 3 gives KEYCODE_STEM_1 or KEYCODE_STEM_3, since these codes
      // are consecutive.
      key(w, KeyEvent.KEYCODE_STEM_PRIMARY + p[0], p[1]);
      assertTrue(text(w, R.id.note).startsWith(p[2] == 1 ? WORK : REST));
    }
    assertTrue(w.findViewById(R.id.note).performLongClick());
    assertTrue(text(w, R.id.note).startsWith(WORK));
    // With wear.buttons set to 3, a stem 1 press leaves the watch clocked in. The property is
    // cleared in finally so that later tests see no change.
    System.setProperty("wear.buttons", "3");
    try {
      key(w, KeyEvent.KEYCODE_STEM_1, 0);
      assertTrue(text(w, R.id.note).startsWith(WORK));
    } finally {
      System.clearProperty("wear.buttons");
    }
  }

  @Test
  public void topicSelectorClocksInAndOut() throws Exception {
    Topics topics = new Topics();
    for (int i = 0; i < 12; i++) {
      // Twelve topics, each given i % 8 as its second argument, reach the watch through the
      // saved-state bundle at creation.
      topics.addTopic("Topic" + i + " details", i % 8);
    }
    Bundle saved = new Bundle();
    saved.putByteArray(MainActivityWear.TOPICS, topics.toByteArray());
    MainActivityWear w = wc.setup(saved).get();
    w.setTime(WED);
    Intent intent = flingLeft(w);
    TopicAcitivity t = open(TopicAcitivity.class, intent);
    ListView list = t.findViewById(R.id.topics);
    // The top padding equals 8 dp in pixels; this test runs without the round qualifier.
    assertEquals(Math.round(8 * t.getResources().getDisplayMetrics().density), list.getPaddingTop()); // rect layout
    TextView header = row(list, 2).findViewById(R.id.header);
    // Topic1 sits at position 2, and its header holds only the text before the first space.
    assertEquals("Topic1", header.getText().toString());
    assertEquals(R.drawable.activity_button_1, shadowOf(header.getBackground()).getCreatedFromResId());
    row(list, 2).performClick();
    shadowOf(w).receiveResult(intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
    assertEquals("Topic1 details", text(w, R.id.topic));

    // The list opens at the current topic, marked; Clockout clocks out.
    intent = flingLeft(w);
    // The list reopens scrolled to the current topic at position 2, with its header in the
    // undertime colour.
    t = open(TopicAcitivity.class, intent);
    list = t.findViewById(R.id.topics);
    assertEquals(2, list.getFirstVisiblePosition());
    assertEquals(t.getColor(R.color.undertime), ((TextView) row(list, 2).findViewById(R.id.header)).getCurrentTextColor());
    row(list, 0).performClick();
    assertEquals(TopicAcitivity.TOPIC_CHANGE, shadowOf(t).getResultCode());
    // Clockout comes back as TOPIC_CHANGE with no SELECTED extra. Handed over 30 minutes after
    // Topic1 started, it clocks the watch out and credits 0:30.
    assertNull(shadowOf(t).getResultIntent().getStringExtra(TopicAcitivity.SELECTED));
    w.setTime(WED + 30 * MIN);
    shadowOf(w).receiveResult(intent, TopicAcitivity.TOPIC_CHANGE, shadowOf(t).getResultIntent());
    assertTrue(text(w, R.id.note).startsWith(REST));
    assertEquals("0:30", text(w, R.id.day));

    // The list comes back where it was left; Clockout when clocked out changes nothing.
    ActivityController<TopicAcitivity> tc = Robolectric.buildActivity(TopicAcitivity.class, flingLeft(w)).setup();
    list = tc.get().findViewById(R.id.topics);
    // The list is scrolled to row 6, offset 7 pixels, then destroyed; the next open must show the
    // same first visible row.
    list.setSelectionFromTop(6, 7);
    shadowOf(Looper.getMainLooper()).idle();
    int first = list.getFirstVisiblePosition();
    tc.pause().stop().destroy();
    t = open(TopicAcitivity.class, flingLeft(w));
    list = t.findViewById(R.id.topics);
    assertTrue(first > 2);
    assertEquals(first, list.getFirstVisiblePosition());
    row(list, 0).performClick();
    // Clockout while already clocked out returns TOPIC_SAME.
    assertEquals(TopicAcitivity.TOPIC_SAME, shadowOf(t).getResultCode());
  }

  @Test
  public void hoursScreenSetsTheDailyTarget() {
    MainActivityWear w = wc.setup().get();
    w.setTime(WED);
    // Two passes, 45 h a week then 30. The hours picker starts at 0 on the first pass and at the
    // 45 set by the first pass on the second.
    for (int weekly : new int[] {45, 30}) {
      Intent topicIntent = flingLeft(w);
      TopicAcitivity t = open(TopicAcitivity.class, topicIntent);
      t.startHourSelectorActivity();
      Intent hoursIntent = shadowOf(t).getNextStartedActivityForResult().intent;
      HoursInputActivity h = open(HoursInputActivity.class, hoursIntent);
      NumberPicker hrs = h.findViewById(R.id.sethours);
      assertEquals(weekly == 45 ? 0 : 45, hrs.getValue());
      // Scrolled down to 0 hours, as a user does; the minutes stay 0..59.
      ReflectionHelpers.callInstanceMethod(hrs, "setValueInternal", from(int.class, 0), from(boolean.class, true));
      assertEquals(0, ((NumberPicker) h.findViewById(R.id.setmins)).getMinValue());
      hrs.setValue(weekly);
      h.findViewById(R.id.ok).performClick();
      shadowOf(t).receiveResult(hoursIntent, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
      // The topic screen passes the hours result on with code 779, the same code other tests send
      // along with ms_todo.
      assertEquals(779, shadowOf(t).getResultCode());
      shadowOf(w).receiveResult(topicIntent, 779, shadowOf(t).getResultIntent());
      // The daily target is a fifth of the weekly hours: weekly × 60 / 5 = weekly × 12 minutes, so
      // 45 h gives 540 minutes and a day balance of -9:00.
      assertEquals(weekly * 12 * MIN, w.balances.getMsTodoPerDay());
      assertEquals("-" + weekly / 5 + ":00", text(w, R.id.day));
    }
  }

  @Test
  public void oopsScreenMovesTheLastClockBackAndSettingsKeepVibrate() throws Exception {
    MainActivityWear w = wc.setup().get();
    Calendar c = Calendar.getInstance();
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    long now = c.getTimeInMillis();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    // The start is 119 minutes ago but no earlier than midnight, so the clock-in and the later
    // time pick stay on today.
    long from = Math.max(c.getTimeInMillis(), now - 119 * MIN);
    c.setTimeInMillis(from);
    w.setTime(from);
    key(w, KeyEvent.KEYCODE_STEM_1, 0);
    w.setTime(from + 30 * MIN);
    key(w, KeyEvent.KEYCODE_STEM_1, 0);
    // After clocking in at from and out 30 minutes later, the oops screen is opened to move the
    // last action earlier.
    w.startOopsActivity();
    Intent intent = shadowOf(w).getNextStartedActivityForResult().intent;
    HoursInputActivity h = open(HoursInputActivity.class, intent);
    assertEquals(w.getString(R.string.missed_clock_out), text(h, R.id.ok));
    NumberPicker hrs = h.findViewById(R.id.sethours), mins = h.findViewById(R.id.setmins);
    // A pick before the minimum snaps back to it; one at the minimum is returned.
    for (int minute : new int[] {0, c.get(Calendar.MINUTE)}) {
      hrs.setValue(c.get(Calendar.HOUR_OF_DAY));
      mins.setValue(minute);
      boolean early = h.getAsTime() < from;
      h.findViewById(R.id.ok).performClick();
      assertEquals(early, !h.isFinishing());
      assertEquals(c.get(Calendar.MINUTE), mins.getValue());
    }
    // The returned time must fall within from's minute, and the watch stores it as its last
    // action.
    assertEquals(780, shadowOf(h).getResultCode());
    long back = shadowOf(h).getResultIntent().getLongExtra(HoursInputActivity.CHANGED_TIME, 0);
    assertTrue(back >= from && back < from + MIN);
    shadowOf(w).receiveResult(intent, 780, shadowOf(h).getResultIntent());
    assertEquals(back, w.balances.getLastAction());

    // startSettingsActivity is private, so it is called through reflection.
    java.lang.reflect.Method settings = MainActivityWear.class.getDeclaredMethod("startSettingsActivity");
    settings.setAccessible(true);
    settings.invoke(w);
    intent = shadowOf(w).getNextStartedActivityForResult().intent;
    WearSettingActivity s = open(WearSettingActivity.class, intent);
    // Vibrate starts unchecked; one tap turns it on, and the returned result must set it on the
    // watch's balances.
    assertFalse(((CheckBox) s.findViewById(R.id.vibrate)).isChecked());
    s.findViewById(R.id.vibrate).performClick();
    s.findViewById(R.id.ok).performClick();
    shadowOf(w).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    assertTrue(w.balances.isVibrate());
  }
}
