/*
 * Checks the watch-side rules under Robolectric: how WearLogic carries day, week and global
 * balances across days and weekends, zero-cross detection and the oops undo, how ActionLog expires
 * old actions, round-trips through bytes and takes the phone's confirmations, how WatchConnector
 * prunes stored confirmations, and how TimelineMerger folds watch records into a Timeline. The
 * tests share one WearLogic and a queue that turns each queued action into a string in the queued
 * list, so a test can compare both order and content. The update helper builds Balances from given
 * values and runs a single update between two March 2026 times.
 */
package com.au.ralvitra;

import static org.junit.Assert.*;

import com.au.ralvitra.db.Timeline;
import com.au.ralvitra.wear.TimelineMerger;
import com.au.ralvitra.wear.WatchConnector;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearRulesTest {
  /**
   * H is one hour in milliseconds and DAY is 24 hours; every expected balance below is a multiple
   * of H.
   */
  static final long H = 3600000L, DAY = 24 * H;
  final WearLogic logic = new WearLogic();
  final List<String> queued = new ArrayList<>();
  /**
   * Each queued action is recorded as "topic@time on" or "topic@time off", for example
   * "Mail@32400000 on" for Mail switched on at 9H.
   */
  final IActionQueue queue = (what, time, on) -> queued.add(what + "@" + time + (on ? " on" : " off"));

  /** Balances after an update from one day of March 2026 to another (9th is a Monday). */
  Balances update(long target, long day, long week, long global, int from, int to) {
    Balances b = new Balances();
    b.setMsTodoPerDay(target);
    b.setDayBalance(day);
    b.setWeekBalance(week);
    b.setGlobalBalance(global);
    // The anonymous LastUpdateInfo has an empty notifyBalancesChanged, so the update's change
    // notice does nothing here. invoke takes the current time first (day `to` at 09:00) and the
    // previous time second (day `from` at 17:00).
    logic.updateBalance(b, new LastUpdateInfo(null) {
      @Override
      public void notifyBalancesChanged() {
      }
    }.invoke(new GregorianCalendar(2026, Calendar.MARCH, to, 9, 0).getTimeInMillis(),
        new GregorianCalendar(2026, Calendar.MARCH, from, 17, 0).getTimeInMillis(), b));
    return b;
  }

  /**
   * Day, week, global: the order every expected list in this class uses.
   */
  static List<Long> of(Balances b) {
    return Arrays.asList(b.getDayBalance(), b.getWeekBalance(), b.getGlobalBalance());
  }

  @Test
  public void balancesOverDaysAndWeekends() {
    // Tuesday to Thursday charges Wednesday and Thursday; Thursday to Monday charges Friday, restarts the week, charges Monday.
    assertEquals(Arrays.asList(-8 * H, -24 * H, -24 * H), of(update(8 * H, H, -8 * H, -8 * H, 10, 12)));
    // Worked case: from the 12th to the 16th. Friday brings week to -24H and global to -48H.
    // Monday restarts the week, then charges it, leaving week at -8H and global at -56H.
    assertEquals(Arrays.asList(-8 * H, -8 * H, -56 * H), of(update(8 * H, H, -16 * H, -40 * H, 12, 16)));
    // Floors: one day's target for the day, five for the week.
    assertEquals(Arrays.asList(-8 * H, -40 * H, -90 * H), of(update(8 * H, -20 * H, -50 * H, -90 * H, 11, 11)));
    // Without a target the day restarts on a new day and the week when it wraps.
    assertEquals(Arrays.asList(5 * H, 9 * H, 0L), of(update(0, 5 * H, 9 * H, 0, 16, 16)));
    // Same balances as the case above, but starting on the 15th. Moving into the 16th resets both
    // the day and the wrapped week to 0, while 16 to 16 kept 5H and 9H.
    assertEquals(Arrays.asList(0L, 0L, 0L), of(update(0, 5 * H, 9 * H, 0, 15, 16)));
  }

  @Test
  public void zeroCrossAndOops() {
    // Of these four cases, only a negative string with a value of 0 gives true. A null string
    // gives false rather than throwing.
    assertTrue(logic.zeroCross("-0:05", 0));
    assertFalse(logic.zeroCross("-0:05", -1));
    assertFalse(logic.zeroCross("0:05", 10));
    assertFalse(logic.zeroCross(null, 10));
    Balances b = new Balances();
    b.setTopic("Mail");
    b.setOnClock(true);
    b.setLastAction(10 * H);
    // With the clock on, the last action at 10H and an oops at 9H, all three balances are expected
    // to become H, and Mail is queued on at 9H.
    logic.handleOops(queue, b, 9 * H);
    assertEquals(Arrays.asList(H, H, H), of(b));
    b.setOnClock(false);
    // With the clock off, this oops at 8H queues Mail off at 8H. The two later calls, one after
    // the last action and one just over a day before it, queue nothing, since queued ends with
    // exactly two entries.
    logic.handleOops(queue, b, 8 * H);
    logic.handleOops(queue, b, 9 * H);
    logic.handleOops(queue, b, 8 * H - DAY - 1);
    assertEquals(Arrays.asList(0L, 0L, 0L), of(b));
    assertEquals(8 * H, b.getLastAction());
    assertEquals(Arrays.asList("Mail@" + 9 * H + " on", "Mail@" + 8 * H + " off"), queued);
  }

  static Action action(long time, String topic) {
    Action a = new Action();
    a.setTime(time);
    a.setTopic(topic);
    return a;
  }

  @Test
  public void actionLogExpiresOldActionsAndTakesConfirmations() throws Exception {
    // Ages are relative to the real clock, so 31 days old lies past the expiry and 29 days does
    // not.
    long now = System.currentTimeMillis();
    ActionLog log = new ActionLog();
    Action fresh = action(now - 29 * DAY, "Mail");
    log.addAction(action(now - 31 * DAY, "Mail"));
    log.addAction(fresh);
    log.addAction(action(now, null));
    // Three actions go in and two stay. After toByteArray and load, only the 29-day-old one
    // remains, so one of the others is dropped on add and the other by the round trip.
    assertEquals(2, log.getActions().size());
    ActionLog back = new ActionLog();
    back.load(log.toByteArray());
    assertEquals(Collections.singletonList(fresh), back.getActions());

    // The phone's confirmations: a count and the ids, as at the end of a ping.
    Ping phone = new Ping(), ping = new Ping();
    // The known id appears twice, plus one id the log has never seen.
    List<UUID> ids = Arrays.asList(fresh.getId(), fresh.getId(), UUID.randomUUID());
    phone.getConfirmedActions().addAll(ids);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.toByteArray()));
    // Reads past the long and the boolean the ping writes ahead of the count and ids.
    in.readLong();
    in.readBoolean();
    // The ping already holds an extra id. The expected list has only the known id, once, and the
    // unknown one, so readConfirmations replaces the list and drops the repeat. Removing the
    // confirmed action empties the log's queue.
    ping.getConfirmedActions().add(UUID.randomUUID());
    back.readConfirmations(ping, in);
    assertFalse(back.hasQueuedActions());
    assertEquals(Arrays.asList(ids.get(0), ids.get(2)), ping.getConfirmedActions());
  }

  @Test
  public void connectorDropsOldConfirmations() {
    long now = System.currentTimeMillis();
    WatchConnector connector = new WatchConnector();
    // Entries are "uuid:time". The ":0" one is kept as pending and the one from a day ago as
    // recent. The three-day-old one, the non-UUID "x:1" and "bad", which has no colon, are
    // dropped.
    String pending = UUID.randomUUID() + ":0", recent = UUID.randomUUID() + ":" + (now - DAY);
    connector.loadConfirmations(new HashSet<>(Arrays.asList(pending, recent, UUID.randomUUID() + ":" + (now - 3 * DAY), "x:1", "bad")));
    assertEquals(new HashSet<>(Arrays.asList(pending, recent)), connector.getConfirmations());
    // Past ten entries, sent ones last four hours.
    Set<String> many = new HashSet<>();
    // Loading adds to the two kept entries: 2 + 9 = 11, past ten. So every sent entry older than
    // four hours goes (the nine at 5 h and the day-old one), leaving only the pending entry.
    for (int i = 0; i < 9; i++) {
      many.add(UUID.randomUUID() + ":" + (now - 5 * H));
    }
    connector.loadConfirmations(many);
    assertEquals(Collections.singleton(pending), connector.getConfirmations());
  }

  @Test
  public void mergerDropsRepeatsWithinThirtySeconds() {
    Timeline t = new Timeline(RuntimeEnvironment.getApplication());
    long at = System.currentTimeMillis() - H;
    List<ClockRecord> watch = new ArrayList<>();
    // Each row is {seconds after at, on flag, 0 for Mail or 1 for Call}. Mail is repeated at 0, 20
    // and 40 s, and Call's off is repeated at 600 and 610 s.
    for (long[] r : new long[][] {{0, 1, 0}, {20, 1, 0}, {40, 1, 0}, {50, 1, 1}, {600, 0, 1}, {610, 0, 1}}) {
      ClockRecord c = new ClockRecord();
      c.setTimestamp(at + r[0] * 1000);
      c.setOn(r[1] == 1);
      c.setTag(r[2] == 0 ? "Mail" : "Call");
      watch.add(c);
    }
    // The merger gets the records newest first.
    Collections.reverse(watch);
    new TimelineMerger().mergeTimelines(watch, t);
    assertFalse(t.isActive());
    // Mail runs from 0 s to Call's start at 50 s (50000 ms), and Call runs to its off at 600 s
    // (550000 ms). So the repeated off at 610 s adds nothing to either total.
    assertEquals(50000, t.getTagTotal("Mail"));
    assertEquals(550000, t.getTagTotal("Call"));
    assertEquals(4, t.getEntries(at).size());
  }
}
