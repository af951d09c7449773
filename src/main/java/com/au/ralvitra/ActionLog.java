/*
 * A synchronized, time-ordered set of pending actions that serializes as a tag followed by a
 * count-prefixed list of actions. Actions are added without checks and dropped on load once they
 * are 30 days old. They are removed singly by id, or in bulk by readConfirmations, which also
 * records the confirmed ids in a Ping to echo back. Actions with a null topic stay in the set, but
 * getActions, and therefore store, skips them.
 */
package com.au.ralvitra;

import android.text.format.DateUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.UUID;

public class ActionLog extends AbstractMessage {
    /**
     * 30 days in ms: 30 * 86,400,000 = 2,592,000,000, past the int range.
     */
    private static final long ACTION_EXPIRATION = 30 * DateUtils.DAY_IN_MILLIS;
    private static final String TAG = "overtime.ActionLog";
    private long tag = System.currentTimeMillis();
    private TreeSet<Action> actions = new TreeSet<>();

    public synchronized ArrayList<Action> getActions() {
        ArrayList<Action> result = new ArrayList<>(actions.size());
        for (Action action : actions) {
            if (action.getTopic() != null) //weed out nulls
                result.add(action);
        }
        return result;
    }


    public synchronized void addAction(Action action) {
        //do not check, weed out at places where used
        actions.add(action);
    }

    /**
     * The set is ordered by time rather than id, so this is a linear scan. It stops at the first
     * match, so at most one entry is removed per call.
     */
    public synchronized void remove(UUID id) {
        Iterator<Action> iter = actions.iterator();
        while (iter.hasNext()) {
            if (iter.next().getId().equals(id)) {
                iter.remove();
                Log.i(TAG, id + " removed");
                return;
            }
        }
        Log.i(TAG, id + " requested to remove but not present");
    }

    public synchronized boolean hasQueuedActions() {
        return !actions.isEmpty();
    }

    @Override
    protected synchronized void load(DataInputStream in) throws IOException {
        actions.clear();
        tag = in.readLong();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Action action = new Action();
            action.load(in);
            // Example: an action stamped 31 days ago differs by 2,678,400,000 ms, which is not
            // below the limit, so it is skipped. A future timestamp gives a negative difference
            // and is kept.
            if (System.currentTimeMillis() - action.getTime() < ACTION_EXPIRATION)
                actions.add(action);
        }
    }

    public synchronized void readConfirmations(Ping ping, DataInputStream in) throws IOException {
        int n = in.readInt();
        Log.i(TAG, "Confirming " + n + " records");
        // The list is cleared first so it holds only this batch's ids, and an id repeated within
        // the batch is added once.
        ping.getConfirmedActions().clear();
        for (int i = 0; i < n; i++) {
            UUID uuid = new UUID(in.readLong(), in.readLong());
            Log.i(TAG, "Confirming " + uuid);
            remove(uuid);
            if (!ping.getConfirmedActions().contains(uuid))
                ping.getConfirmedActions().add(uuid); //send back
        }
    }


    @Override
    protected void store(DataOutputStream out) throws IOException {
        out.writeLong(tag);
        // Going through getActions takes the lock for the snapshot and drops null-topic actions,
        // so the count written matches the actions that follow.
        ArrayList<Action> list = getActions();
        int n = list.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            list.get(i).store(out);
        }

    }

}
