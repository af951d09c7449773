/*
 * Keeps an enabled flag and a list of UUIDs, stored as a seconds timestamp, the flag, a count and
 * 16 bytes per UUID; two UUIDs make 45 bytes.
 */
package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * An enabled flag together with a list of UUIDs.
 * */
public class UuidListState extends SerialRecord {

    boolean enabled;
    ArrayList<UUID> ids = new ArrayList<>();
    @Override
    protected void readFrom(DataInputStream in) throws IOException {
        // saved-at timestamp, not used
        in.readLong();
        enabled = in.readBoolean();
        // A record that ends after the flag leaves the list as it was; UUIDs read here are
        // appended without clearing ids first.
        if (in.available() > 0) {
            final int N= in.readInt();
            for (int i=0; i<N; i++) {
                long hi = in.readLong();
                long low = in.readLong();
                UUID id = new UUID(hi, low);
                ids.add(id);
            }
        }
    }

    @Override
    protected void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(System.currentTimeMillis()/1000);
        out.writeBoolean(enabled);
        out.writeInt(ids.size());
        for (int i=0; i<ids.size(); i++) {
            final UUID uuid = ids.get(i);
            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the live list, so changes made through it are saved by the next writeTo.
     */
    public ArrayList<UUID> getIds() {
        return ids;
    }
}
