/*
 * Stand-in for the Play services Wearable DataItem: uri (wear://<node id><path>) and data.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    private final byte[] data;

    DataItem(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + ", " + (data == null ? 0 : data.length) + " bytes}";
    }
}
