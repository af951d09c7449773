/*
 * A snapshot of balance state: day, week and global balances, the daily target, the last two
 * action times, the current topic, a topic-list hash and some flags, all serialized in a fixed
 * field order. advance adds elapsed time to all three balances only while on the clock, whereas
 * advanceForce adds it regardless. The last two fields are optional on load, so a shorter payload
 * still loads and leaves them at their prior values.
 */
package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Balances extends AbstractMessage {
    /**
     * Starts as the creation time in milliseconds, but newTag replaces it with seconds, so the
     * unit depends on which one set it last.
     */
    private long tag = System.currentTimeMillis();
    private long dayBalance;
    private long weekBalance;
    private long globalBalance;
    private long msTodoPerDay;

    private long lastAction;
    private long preLastAction;

    private long buttonsHash;

    private boolean onClock;
    private String topic;
    private boolean vibrate;
    private boolean unaware=false;

    @Override
    public void load(DataInputStream in) throws IOException {
        tag = in.readLong();
        lastAction = in.readLong();
        onClock = in.readBoolean();
        unaware = in.readBoolean();
        dayBalance = in.readLong();
        weekBalance = in.readLong();
        globalBalance = in.readLong();
        msTodoPerDay = in.readLong();
        topic = in.readUTF();
        // On the wire an empty string stands for no topic, matching store, which writes a null
        // topic as empty.
        if (topic.length()==0) topic=null;
        buttonsHash = in.readLong();

        // With the byte-array input from AbstractMessage.load, available() is the number of unread
        // bytes, so these checks tell whether the trailing fields were sent.
        if (in.available()>0) {
            preLastAction = in.readLong();
        }
        if (in.available()>0) {
            vibrate = in.readBoolean();
        }
    }

    @Override
    public void store(DataOutputStream out) throws IOException {
        out.writeLong(tag);
        out.writeLong(lastAction);
        out.writeBoolean(onClock);
        out.writeBoolean(unaware);
        out.writeLong(dayBalance);
        out.writeLong(weekBalance);
        out.writeLong(globalBalance);
        out.writeLong(msTodoPerDay);
        out.writeUTF(topic==null?"":topic);
        out.writeLong(buttonsHash);
        out.writeLong(preLastAction);
        out.writeBoolean(vibrate);
    }

    public long getWeekBalance() {
        return weekBalance;
    }

    public void setWeekBalance(long weekBalance) {
        this.weekBalance = weekBalance;
    }

    public long getGlobalBalance() {
        return globalBalance;
    }

    public void setGlobalBalance(long globalBalance) {
        this.globalBalance = globalBalance;
    }

    public long getDayBalance() {
        return dayBalance;
    }

    public void setDayBalance(long dayBalance) {
        this.dayBalance = dayBalance;
    }

    public long getMsTodoPerDay() {
        return msTodoPerDay;
    }

    public void setMsTodoPerDay(long msTodoPerDay) {
        this.msTodoPerDay = msTodoPerDay;
    }

    public boolean isOnClock() {
        return onClock;
    }

    public void setOnClock(boolean onClock) {
        this.onClock = onClock;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Example: with onClock true, advance(60000) adds one minute to the day, week and global
     * balances; with onClock false it changes nothing.
     */
    public void advance(long diff) {
        if (onClock) {
            advanceForce(diff);
        }
    }

    public void advanceForce(long diff) {
        dayBalance += diff;
        weekBalance += diff;
        globalBalance += diff;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getLastAction() {
        return lastAction;
    }

    public void setLastAction(long lastAction) {
        this.lastAction = lastAction;
    }

    public long getPreLastAction() {
        return preLastAction;
    }

    public void setPreLastAction(long preLastAction) {
        this.preLastAction = preLastAction;
    }

    public void newTag() {
        tag = System.currentTimeMillis() / 1000L;
    }

    public void setTopicListHash(long hash) {
        buttonsHash=hash;
    }
    public long getTopicListHash() {
        return buttonsHash;
    }
    public void setUnaware(boolean unaware) {
        this.unaware=unaware;
    }

    public boolean isUnaware() {
        return unaware;
    }

    @Override
    public String toString() {
        // Only the balances and the daily target are shown; times, topic, hash and flags are left
        // out.
        final StringBuffer sb = new StringBuffer("Balances{");
        sb.append("dayBalance=").append(dayBalance);
        sb.append(", weekBalance=").append(weekBalance);
        sb.append(", globalBalance=").append(globalBalance);
        sb.append(", msTodoPerDay=").append(msTodoPerDay);
        sb.append('}');
        return sb.toString();
    }
}
