/*
 * Stand-in for the Play services Drive MetadataBuffer: the Metadata of a folder's children.
 */
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /** After release the buffer holds nothing. */
    public void release() {
        items.clear();
    }
}
