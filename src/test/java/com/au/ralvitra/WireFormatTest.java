/*
 * Checks that each phone-side type writes exactly the bytes its watch-side counterpart reads, and
 * the reverse for clock records: PhoneBalances into Balances, Action into ClockRecord and back,
 * Ping into UuidListState, and CheckedEntryList into Topics with a matching checksum. Where a type
 * writes to a DataOutputStream, its writeTo is captured into a byte array through the bytes
 * helper.
 */
package com.au.ralvitra;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;

import org.junit.Test;

/** What one side writes, the other side reads. */
public class WireFormatTest {

  /**
   * Lets a method reference such as phone::writeTo run against an in-memory stream. bytes then
   * returns what it wrote.
   */
  interface Writer {
    void write(DataOutputStream out) throws Exception;
  }

  static byte[] bytes(Writer w) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    w.write(new DataOutputStream(out));
    return out.toByteArray();
  }

  @Test
  public void phoneClockStateIsTheWatchsBalances() throws Exception {
    PhoneBalances phone = new PhoneBalances();
    // Every numeric field gets a distinct value (5, -1, -2, -3, 4, 6, 7), so two fields read in
    // swapped order would fail the list comparison.
    phone.setOnClock(true);
    phone.setLastAction(5);
    phone.setDayBalance(-1);
    phone.setWeekBalance(-2);
    phone.setGlobalBalance(-3);
    phone.setMsTodoPerDay(4);
    phone.setTopic("Mail");
    phone.setTopicListHash(6);
    phone.setPreLastAction(7);
    phone.setVibrate(true);
    Balances watch = new Balances();
    watch.load(bytes(phone::writeTo));
    assertTrue(watch.isOnClock() && watch.isVibrate());
    assertEquals(Arrays.asList(5L, -1L, -2L, -3L, 4L, 6L, 7L), Arrays.asList(watch.getLastAction(), watch.getDayBalance(),
        watch.getWeekBalance(), watch.getGlobalBalance(), watch.getMsTodoPerDay(), watch.getTopicListHash(), watch.getPreLastAction()));
    assertEquals("Mail", watch.getTopic());
  }

  @Test
  public void watchActionsAreThePhonesClockRecords() throws Exception {
    Action action = new Action();
    action.setTime(9);
    action.setClockin(true);
    action.setTopic("Mail");
    ClockRecord record = new ClockRecord();
    record.load(action.toByteArray());
    assertEquals(9, record.getTimestamp());
    assertTrue(record.isOn());
    assertEquals(action.getId(), record.getUuid());
    assertEquals("Mail", record.getTag());
    // After flipping to off, the read-back Action is a clock-out yet still equals the original
    // clock-in, so Action equality as tested here does not depend on the direction.
    record.setOn(false);
    Action back = new Action();
    back.load(bytes(record::writeTo));
    assertTrue(back.isClockout());
    assertEquals(action, back);
  }

  @Test
  public void watchPingIsThePhonesUuidListState() throws Exception {
    Ping ping = new Ping();
    ping.setNeedTopicList(true);
    ping.getConfirmedActions().addAll(Arrays.asList(UUID.randomUUID(), UUID.randomUUID()));
    UuidListState state = new UuidListState();
    state.load(ping.toByteArray());
    assertTrue(state.isEnabled());
    assertEquals(ping.getConfirmedActions(), state.getIds());
  }

  @Test
  public void phoneButtonsAreTheWatchsTopicsWithTheSameCrc() throws Exception {
    CheckedEntryList buttons = new CheckedEntryList();
    // An empty list gives -2 on both sides.
    assertEquals(-2, buttons.checksum());
    assertEquals(-2, new Topics().getHashCode());
    // Of these three entries, Topics receives two, with Mail and its color 3 second. So one of the
    // first two entries does not make it across.
    buttons.addEntry("n-Office work", 1);
    buttons.addEntry("", 5);
    buttons.addEntry("Mail", 3);
    Topics topics = new Topics();
    topics.load(bytes(buttons::writeTo));
    assertEquals(2, topics.getTopicList().size());
    assertEquals("Mail", topics.getTopicList().get(1).getName());
    assertEquals(3, topics.getTopicList().get(1).getColor());
    assertEquals(buttons.checksum(), topics.getHashCode());
  }
}
