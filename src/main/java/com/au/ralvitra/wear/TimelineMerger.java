/*
 * Merges clock records received from the watch into the local Timeline and replays them as
 * clock-ins and clock-outs. mergeTimelines finds the earliest remote record and asks the timeline
 * for its entries from that time on. If there are none, or none later than that record, the
 * deduplicated remote records are replayed directly. Otherwise both lists are combined, sorted and
 * deduplicated, the timeline is cut back with deleteAfter at the earliest merged timestamp, and
 * everything is replayed in time order.
 */
package com.au.ralvitra.wear;

import android.util.Log;

import com.au.ralvitra.ClockRecord;
import com.au.ralvitra.db.Timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Determines state as a result of merging two timelines
 *
 */
public class TimelineMerger {
    /**
     * Orders records by ascending timestamp. Long.compare avoids the overflow that subtracting two
     * long timestamps and casting to int could cause.
     */
    private final Comparator<ClockRecord> timeComparator = new Comparator<ClockRecord>() {
        @Override
        public int compare(ClockRecord lhs, ClockRecord rhs) {
            return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
        }
    };

    /**
     * Two records count as the same action when they have the same tag and on/off state and are
     * less than 30 s apart in either direction, e.g. 100000 ms and 125000 ms differ by 25000, so
     * the second is a duplicate.
     */
    private boolean isDuplicate(ClockRecord prev, ClockRecord curr) {
        return curr.getTag().equals(prev.getTag()) &&
                (Math.abs(curr.getTimestamp() - prev.getTimestamp()) < 30 * 1000) &&
                prev.isOn() == curr.isOn();
    }

    /**
     * Sorts the given list in place, which changes the caller's list, then drops each record that
     * duplicates the record just before it. Lists of zero or one element are only sorted.
     */
    protected List<ClockRecord> removeDuplicates(List<ClockRecord> data) {
        if (data.size() > 1) {
            Collections.sort(data, timeComparator);
            List<ClockRecord> fdata = new ArrayList<ClockRecord>(data.size());
            ClockRecord ff = data.get(0);
            fdata.add(ff);
            for (int i = 1; i < data.size(); i++) {
                ClockRecord curr = data.get(i);
                if (!isDuplicate(ff, curr)) {
                    fdata.add(curr);
                }
                // Moves on even when curr was dropped, so each record is compared with its direct
                // predecessor and a chain collapses: records at 0 s, 20 s and 40 s keep only the
                // one at 0 s.
                ff = curr;
            }
            data = fdata;
        }
        Collections.sort(data, timeComparator);
        return data;
    }

    /**
     * Merges the actions received from the watch into the local timeline.
     */
    public void mergeTimelines(List<ClockRecord> remoteSide, Timeline t) {
        // Works on a copy so that sorting in removeDuplicates leaves the caller's list unchanged.
        List<ClockRecord> queue = new ArrayList<ClockRecord>(remoteSide);

        Log.i("overtime.merger", "To merge " + queue);
        if (queue.isEmpty()) {
            Log.i("overtime.merger", "Queue empty, nothing to do");
            return;
        }
        // The remote list is not sorted yet, so the earliest record is found by a linear scan.
        ClockRecord first = queue.get(0);
        if (queue.size() > 1) {
            for (int i = 1; i < queue.size(); i++) {
                ClockRecord curr = queue.get(i);
                if (curr.getTimestamp() < first.getTimestamp()) {
                    first = curr;
                }
            }
        }
        Log.i("overtime.merger", "First " + first);
        List<ClockRecord> localActions = t.getEntries(first.getTimestamp());
        Log.i("overtime.merger", "Actions after " + first.getTimestamp() + ":" + localActions);

        if (localActions.isEmpty()) {
            Log.i("overtime.merger", "Phone behind the watch - simple merge");
            queue = removeDuplicates(queue);
            replayActions(queue, t);
            return;
        }
        ClockRecord last = localActions.get(0);
        if (localActions.size() > 1) {
            for (int i = 1; i < localActions.size(); i++) {
                ClockRecord curr = localActions.get(i);
                if (curr.getTimestamp() > last.getTimestamp()) {
                    last = curr;
                }
            }
        }
        Log.i("overtime.merger", "Phonelast " + last);
        // Every local entry is at or before the earliest remote one (e.g. local last 1000, remote
        // first 1000), so appending the remote records keeps the timeline in order.
        if (last.getTimestamp() <= first.getTimestamp()) {
            Log.i("overtime.merger", "Phone clearly behind watch - simple merge sufficient");
            queue = removeDuplicates(queue);
            replayActions(queue, t);
            return;
        }

        List<ClockRecord> allData = new ArrayList<ClockRecord>(localActions.size() + queue.size());
        allData.addAll(queue);
        allData.addAll(localActions);
        Log.i("overtime.merger", "Watch");
        for (ClockRecord r : queue) {
            Log.i("overtime.merger", r.toString());
        }
        Log.i("overtime.merger", "Phone");
        for (ClockRecord r : localActions) {
            Log.i("overtime.merger", r.toString());
        }
        // Uses ClockRecord's own natural ordering; removeDuplicates then re-sorts by timestamp
        // before filtering.
        Collections.sort(allData);
        Log.i("overtime.merger", "Initial merged");
        for (ClockRecord r : allData) {
            Log.i("overtime.merger", r.toString());
        }
        allData = removeDuplicates(allData);
        // allData is not empty here because queue had at least one record, so get(0) is its
        // earliest record.
        t.deleteAfter(allData.get(0).getTimestamp());
        replayActions(allData, t);
    }

    /**
     * Holds the timeline's monitor for the whole replay, the same lock WatchConnector takes around
     * decoding and merging. Each record's timestamp is set as the fixed time before its clock
     * action, and the finally block resets that time even if a clock action throws.
     */
    protected void replayActions(List<ClockRecord> sortedData, Timeline t) {
        Log.i("overtime.merger", "Replaying actions " + sortedData);
        synchronized (t) {
            try {
                for (ClockRecord r : sortedData) {
                    t.setFixedTime(r.getTimestamp());
                    if (r.isOn()) {
                        Log.i("overtime.merger", "Clockin " + r);
                        t.clockIn(r.getTag());
                    } else {
                        Log.i("overtime.merger", "Clockout " + r);
                        // A clock-out is applied when the record is not isOff or its tag matches
                        // the timeline's active tag; any other clock-out is only logged and
                        // skipped.
                        if (!r.isOff() || r.getTag().equals(t.getActiveTag())) {
                            t.clockOut();
                        } else {
                            Log.e("overtime.merger", "Clockout " + r + " not consistent, timeLine is at " + t.getActiveTag());
                        }
                    }
                }
            } finally {
               t.resetFixedTime();
            }
        }
        Log.i("overtime.merger", "Timeline on " + t.isActive() + " on active " + t.getActiveTag());
    }
}
