/*
 * A ping message carrying a flag that asks for the topic list, plus the ids of confirmed actions.
 * It writes the current time in seconds as a tag, then the flag, then a count-prefixed list of
 * UUIDs. load skips the tag and reads the list only when bytes remain, adding to any ids already
 * held.
 */
package com.au.ralvitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class Ping extends AbstractMessage {
    boolean needTopicList= false;

    ArrayList<UUID> confirmedActions = new ArrayList<>();
    @Override
    protected void load(DataInputStream in) throws IOException {
        in.readLong();//tag not used yet
        needTopicList=in.readBoolean();
        if (in.available()>0) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                long ms = in.readLong();
                long ls = in.readLong();
                UUID id = new UUID(ms, ls);
                confirmedActions.add(id);
            }
        }
    }

    @Override
    protected void store(DataOutputStream out) throws IOException {
        // The tag is taken fresh on every store, so two serializations of the same ping can
        // differ.
        out.writeLong(System.currentTimeMillis()/1000);
        out.writeBoolean(needTopicList);
        out.writeInt(confirmedActions.size());
        for (int i = 0; i < confirmedActions.size(); i++) {
            UUID id = confirmedActions.get(i);
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
    }

    public boolean isNeedTopicList() {
        return needTopicList;
    }

    public void setNeedTopicList(boolean needTopicList) {
        this.needTopicList = needTopicList;
    }

    public ArrayList<UUID> getConfirmedActions() {
        return confirmedActions;
    }
}
