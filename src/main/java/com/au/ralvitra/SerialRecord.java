/*
 * Base for records that serialize themselves through data streams; load wraps a byte array in a
 * DataInputStream for the subclass's readFrom, and a null array leaves the record unchanged.
 */
package com.au.ralvitra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SerialRecord {
    protected abstract void writeTo(DataOutputStream out) throws IOException;
    protected abstract void readFrom(DataInputStream inp) throws IOException;

    public void load(byte[] buffer) throws IOException {
        if (buffer != null) {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(buffer)) {
                readFrom(new DataInputStream(bais));
            }
        }
    }
}
