/*
 * One clock-on or clock-off event with a timestamp, a tag and a UUID identity, written to and read
 * from data streams field by field. Equality and hashing use the UUID alone, while ordering uses
 * the timestamp and falls back to the UUID.
 */
package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ClockRecord extends SerialRecord implements Comparable {

    private long timestamp;
    private boolean on;
    private String tag;
    /**
     * A fresh random id for new records; readFrom replaces it with the stored one, so a loaded
     * record keeps its identity.
     */
    private UUID uuid = UUID.randomUUID();

    public int compareByTime(ClockRecord o) {
        int cmp = Long.compare(timestamp, o.timestamp);
        // Breaking ties by UUID keeps two events at the same millisecond from comparing equal
        // unless they are the same record, which matches equals.
        if (cmp == 0) {
            cmp = uuid.compareTo(o.uuid);
        }

        return cmp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void readFrom(DataInputStream inp) throws IOException {
        // Fields are read in exactly the order writeTo writes them.
        timestamp = inp.readLong();
        on = inp.readBoolean();
        long msb = inp.readLong();
        long lsb = inp.readLong();
        uuid = new UUID(msb, lsb);
        tag = inp.readUTF();
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(timestamp);
        out.writeBoolean(on);
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
        out.writeUTF(tag);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int compareTo(Object o) {
        return compareByTime((ClockRecord)o);
    }

    public boolean isOff() {
        return !on;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object obj) {
        return ((ClockRecord)obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return timestamp + ": " + tag + ' ' + (on ? "ON" : "OFF") + ' ' + uuid;
    }
}
