package com.au.ralvitra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * A list of labeled counts with a cached CRC32 checksum of its serialized form.
 */
public class CheckedEntryList extends SerialRecord{
    /**
     * The entries with their counts.
     * */
    ArrayList<LabeledCount> entries;

    /**
     * Cached checksum, cleared whenever the entries change.
     * */
    Long cachedChecksum;

    /**
     * @return a synchronously computed checksum of the entries, -2 when there are none, -1 on error
     * */
    public long checksum() {

        // The cache is cleared only by addEntry and readFrom. Changing the package-visible entries
        // list directly leaves a stale value.
        if (cachedChecksum != null) {
            return cachedChecksum;
        }

        // CRC32 values lie in 0..2^32-1, so -2 and -1 never collide with a real checksum. Neither
        // result is cached.
        if (entries == null || entries.isEmpty()) {
            return -2;
        }

        long ret = -1;

        try {
            CRC32 crc = new CRC32();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512);
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            // The checksum covers the serialized form: the count prefix, then each label in
            // modified UTF-8 and its int.
            writeTo(dataOut);
            dataOut.close();
            crc.update(byteOut.toByteArray());
            cachedChecksum = crc.getValue();

        } catch (IOException e) {
            // cachedChecksum stays null, so the next call retries.
            return ret;
        }

        return cachedChecksum;
    }

    public CheckedEntryList() {
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {

        // Read entries replace the previous ones rather than being appended.
        if (entries==null) {
            entries = new ArrayList<>();
        } else {
            entries.clear();
        }

        final int N = in.readInt();
        for (int i=0; i<N; i++) {
            final LabeledCount le = new LabeledCount(in);
            entries.add(le);
        }
        cachedChecksum = null;

    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // A null list writes the same bytes as an empty one.
        if (entries==null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(entries.size());
        for (int i=0; i<entries.size(); i++) {
            final LabeledCount le = entries.get(i);
            le.writeTo(out);
        }

    }

    /**
     * Add an entry with an item count associated.
     * */
    public void addEntry(final String itemLabel, final int itemCount) {
        // Null or empty labels are dropped, but the cache is cleared either way.
        if (itemLabel != null && itemLabel.length() > 0) {
            if (entries == null) {
                entries = new ArrayList<>();
            }

            final LabeledCount le = new LabeledCount(itemLabel, itemCount);

            entries.add(le);
        }
        cachedChecksum = null;
    }
    /**
     * A record with label+count.
     * */
    public static class LabeledCount extends SerialRecord{
        /**
         * of {@link #label}
         * */ int count;
        /**
         * A label
         * */ String label;

        /**
         * Reads the label and then the count, matching writeTo.
         */
        protected LabeledCount(DataInputStream in) throws IOException {
            readFrom(in);
        }
        /**
         * @param label           a label
         * @param count           associated count
         */
        public LabeledCount(final String label, final int count)  {
            this.count = count;
            this.label = label;
        }
        @Override
        protected void readFrom(DataInputStream in) throws IOException {

            label = in.readUTF();
            count = in.readInt();

        }

        @Override
        protected void writeTo(DataOutputStream out) throws IOException {

            // A null label makes writeUTF throw NullPointerException.
            out.writeUTF(label);
            out.writeInt(count);

        }
    }
}
