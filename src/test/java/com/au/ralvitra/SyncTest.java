package com.au.ralvitra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import com.au.ralvitra.db.Timeline;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;

/** Phone (Progress) and watch (MainActivityWear) in one process, talking through the Wear stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  static final long MIN = 60000L;
  static final String WORK = MainActivityWear.SYMBOL_WORK, REST = MainActivityWear.SYMBOL_REST;
  ActivityController<Progress> pc;
  Progress p;
  ActivityController<MainActivityWear> wc;
  MainActivityWear w;

  /** Runs the main looper until it and the programs' own threads (connect, reconnect after 200 ms) are done. */
  static void settle() throws InterruptedException {
    for (int i = 0, quiet = 0; quiet < 3 && i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith("com.au.ralvitra"));
      quiet = busy ? 0 : quiet + 1;
      Thread.sleep(20);
    }
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** A leftward fling on the watch; returns the intent it started. */
  static Intent flingLeft(MainActivityWear w) {
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i < 3; i++) {
      w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? 0 : i == 1 ? 2 : 1, 300 - 100 * i, 200, 0));
    }
    return shadowOf(w).getNextStartedActivityForResult().intent;
  }

  /** Opens the topic selector, taps the row with this header and hands the result back. */
  static void pickTopic(ActivityController<MainActivityWear> wc, String header) {
    Intent intent = flingLeft(wc.get());
    wc.pause();
    TopicAcitivity t = Robolectric.buildActivity(TopicAcitivity.class, intent).setup().get();
    ListView list = t.findViewById(R.id.topics);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (header.equals(((TextView) list.getChildAt(i).findViewById(R.id.header)).getText().toString())) {
        list.getChildAt(i).performClick();
      }
    }
    shadowOf(wc.get()).receiveResult(intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
    wc.resume();
  }

  @Before
  public void startPhone() throws Exception {
    for (String pkg : new String[] {"com.google.android.gms", "com.google.android.wearable.app"}) {
      PackageInfo info = new PackageInfo();
      info.packageName = pkg;
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
    pc = Robolectric.buildActivity(Progress.class).setup();
    p = pc.get();
    settle();
  }

  void startWatch() throws Exception {
    wc = Robolectric.buildActivity(MainActivityWear.class).setup();
    w = wc.get();
    settle();
  }

  @Test
  public void watchAndPhoneClockEachOtherAndAgree() throws Exception {
    startWatch();
    // The phone's first /count brought its buttons as the watch's topics.
    long start = System.currentTimeMillis() - 20 * MIN;
    w.setTime(start);
    pickTopic(wc, "n-Meeting");
    settle();
    Timeline t = p.getTimeline();
    assertEquals("n-Meeting", t.getActiveTag());
    assertEquals(p.getString(R.string.clockout_) + "n-Meeting", ((ActivityButton) p.findViewById(R.id.clockout)).getText());
    assertEquals("n-Meeting", text(w, R.id.topic));
    assertEquals(WORK, text(w, R.id.note));

    // A long press on the work symbol clocks out; the action goes out when the watch reconnects.
    w.setTime(start + 15 * MIN);
    w.findViewById(R.id.note).performLongClick();
    wc.pause().resume();
    settle();
    assertFalse(t.isActive());
    assertEquals(15 * MIN, t.getTagTotal("n-Meeting"));
    assertEquals(REST, text(w, R.id.note));
    assertEquals(OvertimeFormatter.formatOverTime(w.balances, t.getWorkedToday()), text(w, R.id.day));
    assertEquals(OvertimeFormatter.formatOverTime(w.balances, t.getWorkedThisWeek()), text(w, R.id.week));
    assertEquals(OvertimeFormatter.formatOverTime(w.balances, t.getWorkedThisYear()), text(w, R.id.year));
    // The watch's next ping returns the confirmed ids, and the phone drops them.
    assertFalse(p.watchManager.getConfirmations().isEmpty());
    wc.pause().resume();
    settle();
    assertTrue(p.watchManager.getConfirmations().isEmpty());

    p.findViewById(R.id.button3).performClick();
    settle();
    assertEquals("n-Email", text(w, R.id.topic));
    assertEquals(WORK, text(w, R.id.note));
    assertEquals(t.getWorkedToday(), w.balances.getDayBalance(), 5000);
  }

  @Test
  public void queuedWatchActionsWinOverThePhonesCount() throws Exception {
    startWatch();
    p.findViewById(R.id.button1).performClick();
    settle();
    assertEquals("n-Office work", text(w, R.id.topic));
    // Held stem 3 clocks out; before that is sent, the phone's sync says "on the clock".
    w.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_3, 1));
    p.findViewById(R.id.p_today).performClick();
    while (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      assertTrue(text(w, R.id.note).startsWith(REST));
    }
    settle();
    assertFalse(p.getTimeline().isActive());
    assertEquals(REST, text(w, R.id.note));
  }

  @Test
  public void interleavedWatchActionsKeepThePhonesEntries() throws Exception {
    startWatch();
    // The phone logs Office work for 30 min; the watch logs a Meeting inside that span.
    long base = System.currentTimeMillis() - 60 * MIN;
    Timeline t = p.getTimeline();
    t.setFixedTime(base);
    p.findViewById(R.id.button1).performClick();
    t.setFixedTime(base + 30 * MIN);
    p.findViewById(R.id.clockout).performClick();
    t.resetFixedTime();
    settle();
    w.setTime(base + 10 * MIN);
    pickTopic(wc, "n-Meeting");
    settle();
    w.setTime(base + 20 * MIN);
    pickTopic(wc, "Clockout");
    settle();
    assertFalse(t.isActive());
    assertEquals(10 * MIN, t.getTagTotal("n-Office work"));
    assertEquals(10 * MIN, t.getTagTotal("n-Meeting"));
  }

  @Test
  public void phoneWarnsKeepsAwakeAndDiscoversNodes() throws Exception {
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    String off = p.getString(R.string.bluetooth_off);
    assertNotEquals(off, text(p, R.id.onTag));
    startWatch();
    assertEquals(off, text(p, R.id.onTag));
    shadowOf(bt).setEnabled(true);
    wc.pause().stop();
    p.findViewById(R.id.p_today).performClick();
    settle();
    assertEquals(p.getString(R.string.watch_disconnected), text(p, R.id.onTag));

    p.getSharedPreferences("settings", 0).edit().putBoolean("stay_awake", true).commit();
    pc.pause();
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // A second refresh while held (a restore starting) is undone by the one release that resume runs.
    p.watchManager.refreshWakeLock();
    p.watchManager.onPause();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    shadowOf(bt).setEnabled(false);
    p.onOptionsItemSelected(new RoboMenuItem(R.id.turbopump));
    assertTrue(bt.isEnabled() && bt.isDiscovering());
  }
}
