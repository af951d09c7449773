/*
 * Base for messages carried as byte arrays. load(byte[]) feeds the bytes to the subclass's stream
 * load, and toByteArray collects what the subclass's stream store writes, so each subclass must
 * read its fields in exactly the order it writes them.
 */
package com.au.ralvitra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractMessage {

    public void load(byte[] state) throws IOException {
        // A null array leaves the object's fields as they were instead of failing.
        if (state!=null) {
            ByteArrayInputStream in = new ByteArrayInputStream(state);
            DataInputStream din = new DataInputStream(in);
            load(din);
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        store(new DataOutputStream(out));
        return out.toByteArray();
    }
    protected abstract void store(DataOutputStream out) throws IOException;

    protected abstract void load(DataInputStream in) throws IOException;

}
