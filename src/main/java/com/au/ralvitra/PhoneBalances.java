/*
 * Holds the phone-side balance state, with a setter for each field, and serializes it as a
 * fixed-layout binary record through readFrom and writeTo. writeTo emits every field, while
 * readFrom also accepts records that end before preLastAction or vibrate. toString reports only
 * the four balance figures.
 */
package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fields are stored in a fixed binary order, and readFrom must mirror writeTo field for field.
 * unaware comes right after onClock, not in declaration order.
 */
public class PhoneBalances extends SerialRecord {
    private long timestamp;
    private long lastAction;
    private boolean onClock;
    private long dayBalance;
    private long weekBalance;
    private long globalBalance;
    private long msTodoPerDay;
    private String topic;
    private long buttonsHash;
    private long preLastAction;
    private boolean unaware;
    private boolean vibrate;

    public PhoneBalances() {
        timestamp = System.currentTimeMillis();
    }

    public void updateTimestamp() {
        // Stores whole seconds since the epoch, e.g. 12,345 ms after it becomes 12.
        timestamp = System.currentTimeMillis() / 1000;
    }

    public void setWeekBalance(long weekBalance) {
        this.weekBalance = weekBalance;
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        // Each read consumes exactly the bytes of the matching write in writeTo; moving any line
        // shifts every later field.
        this.timestamp = in.readLong();
        lastAction = in.readLong();
        onClock = in.readBoolean();
        unaware = in.readBoolean();
        dayBalance = in.readLong();
        weekBalance = in.readLong();
        globalBalance = in.readLong();
        msTodoPerDay = in.readLong();
        topic = in.readUTF();
        // An empty string on disk means no topic. writeTo writes a null topic as "", so the two
        // directions match.
        if (topic.length()==0) topic=null;
        buttonsHash = in.readLong();
        // preLastAction and vibrate are optional trailing fields. When a record ends before them
        // they stay 0 and false.
        if (in.available() > 0) preLastAction = in.readLong();
        if (in.available() > 0) vibrate = in.readBoolean();
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // The fixed part is 67 bytes, plus the topic as modified UTF-8 after a 2-byte length, e.g.
        // topic "ab" makes 71 bytes.
        out.writeLong(timestamp);
        out.writeLong(lastAction);
        out.writeBoolean(onClock);
        out.writeBoolean(unaware);
        out.writeLong(dayBalance);
        out.writeLong(weekBalance);
        out.writeLong(globalBalance);
        out.writeLong(msTodoPerDay);
        out.writeUTF(topic==null ? "" : topic);
        out.writeLong(buttonsHash);
        // Always written, so records from this method are complete and both optional reads in
        // readFrom find their data.
        out.writeLong(preLastAction);
        out.writeBoolean(vibrate);
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setOnClock(boolean onClock) {
        this.onClock = onClock;
    }

    public void setGlobalBalance(long globalBalance) {
        this.globalBalance = globalBalance;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setDayBalance(long dayBalance) {
        this.dayBalance = dayBalance;
    }

    public void setMsTodoPerDay(long msTodoPerDay) {
        this.msTodoPerDay = msTodoPerDay;
    }

    public void setLastAction(long lastAction) {
        this.lastAction = lastAction;
    }

    public void setPreLastAction(long preLastAction) {
        this.preLastAction = preLastAction;
    }

    /**
     * Sets buttonsHash, the long written right after the topic.
     */
    public void setTopicListHash(long buttonsHash) {
        this.buttonsHash = buttonsHash;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Balances{");
        sb.append("dayBalance=").append(dayBalance);
        sb.append(", weekBalance=").append(weekBalance);
        sb.append(", globalBalance=").append(globalBalance);
        sb.append(", msTodoPerDay=").append(msTodoPerDay);
        sb.append('}');
        return sb.toString();
    }
}
