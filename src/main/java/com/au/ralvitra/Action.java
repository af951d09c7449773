/*
 * A timestamped clock-in or clock-out record for a topic, identified by a random UUID. It
 * serializes as the time, the clock flag, the UUID's two halves and then the topic string.
 * Equality and hashing use only the UUID, while ordering goes by time and then by UUID.
 */
package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Action extends AbstractMessage implements Comparable<Action> {
    public static final int VERSION = 1;
    private long time;
    private boolean clockin;
    /**
     * Each new instance gets a fresh random id, and load replaces it with the stored one.
     */
    private UUID id = UUID.randomUUID();
    private String topic;

    @Override
    public void load(DataInputStream in) throws IOException {

        time = in.readLong();
        clockin = in.readBoolean();
        long ms = in.readLong();
        long ls = in.readLong();
        id = new UUID(ms, ls);

        topic = in.readUTF();
    }

    @Override
    public void store(DataOutputStream out) throws IOException {

        out.writeLong(time);
        out.writeBoolean(clockin);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        // writeUTF needs a non-null topic, so the topic must be set before storing.
        out.writeUTF(topic);
    }


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isClockin() {
        return clockin;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isClockout() {
        return !clockin;
    }

    public void setClockin(boolean clockin) {
        this.clockin = clockin;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public int compareTo(Action action) {
        // Breaking ties on id means two actions at the same instant with different ids still
        // compare unequal, so a TreeSet keeps both.
        int t = Long.compare(time, action.time);
        if (t == 0) {
            t = id.compareTo(action.id); //doesn't matter which is the smallest
        }
        return t;
    }

    @Override
    public boolean equals(Object o) {
        return ((Action) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return time + ": " + topic + " " + (clockin ? "ON" : "OFF")+" "+id;
    }


}
