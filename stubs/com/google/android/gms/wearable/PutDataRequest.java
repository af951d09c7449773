/*
 * Stand-in for the Play services Wearable PutDataRequest: the path and data of an item to put.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    byte[] data;

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    /** The in-process layer delivers every item at once, so urgency changes nothing. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
