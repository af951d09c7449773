package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fields are stored in a fixed binary order, and readFrom must mirror writeTo field for field.
 * Archived comes right after paused, not in declaration order.
 */
public class Balances2 extends SerialRecord {
    private long timestamp;
    private long lastSessionTime;
    private boolean paused;
    private long dayBalance;
    private long weekBalance;
    private long globalBalance;
    private long msTodoPerDay;
    private String label;
    private long todoBase;
    private long extraBalance;
    private boolean archived;
    private boolean notified;

    public Balances2() {
        timestamp = System.currentTimeMillis();
    }

    public void updateTimestamp() {
        // Stored in seconds since the epoch.
        timestamp = System.currentTimeMillis() / 1000;
    }

    public void setWeekBalance(long weekBalance) {
        this.weekBalance = weekBalance;
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        this.timestamp = in.readLong();
        lastSessionTime = in.readLong();
        paused = in.readBoolean();
        archived = in.readBoolean();
        dayBalance = in.readLong();
        weekBalance = in.readLong();
        globalBalance = in.readLong();
        msTodoPerDay = in.readLong();
        label = in.readUTF();
        // An empty string on disk means no label. writeTo writes a null label as "", so the two
        // directions match.
        if (label.length()==0) label=null;
        todoBase = in.readLong();
        // extraBalance and notified are optional trailing fields. When a record ends before them
        // they stay 0 and false.
        if (in.available() > 0) extraBalance = in.readLong();
        if (in.available() > 0) notified = in.readBoolean();
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(timestamp);
        out.writeLong(lastSessionTime);
        out.writeBoolean(paused);
        out.writeBoolean(archived);
        out.writeLong(dayBalance);
        out.writeLong(weekBalance);
        out.writeLong(globalBalance);
        out.writeLong(msTodoPerDay);
        out.writeUTF(label==null ? "" : label);
        out.writeLong(todoBase);
        // These are always written, so a freshly saved record always carries both trailing fields.
        out.writeLong(extraBalance);
        out.writeBoolean(notified);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setGlobalBalance(long globalBalance) {
        this.globalBalance = globalBalance;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setDayBalance(long dayBalance) {
        this.dayBalance = dayBalance;
    }

    public void setMsTodoPerDay(long msTodoPerDay) {
        this.msTodoPerDay = msTodoPerDay;
    }

    public void setLastSessionTime(long lastSessionTime) {
        this.lastSessionTime = lastSessionTime;
    }

    public void setExtraBalance(long extraBalance) {
        this.extraBalance = extraBalance;
    }

    public void setTodoBase(long todoBase) {
        this.todoBase = todoBase;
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
