/*
 * Stand-in for the Play services Wearable Node: one client of the in-process data layer, named
 * after the class of the client's context (e.g. the activity that built it).
 */
package com.google.android.gms.wearable;

public final class Node {
    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Every node of the in-process layer is reached directly. */
    public boolean isNearby() {
        return true;
    }
}
