/*
 * Copies every SharedPreferences entry to a binary stream and writes such a stream back into
 * preferences. Each entry is a UTF key, one tag byte and the value: 1 long, 2 int, 3 string, 4
 * boolean, 5 string set as a count followed by each string. An empty key with tag 0 ends the data,
 * and restorePrefs stops on that tag.
 */
package com.au.ralvitra;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefsBackup {

    public static void restorePrefs(DataInputStream in, SharedPreferences prefs) throws IOException {

        final SharedPreferences.Editor edit = prefs.edit();

        // Entries collect in one editor that is committed only when the end tag arrives; an early
        // end of stream or an unknown tag throws and commits nothing.
        do {
            // read the key
            final String key = in.readUTF();

            // read the tag
            final int rd =in.read();

            // read() gives the tag as 0 to 255, matching writeByte in backupPrefs, or -1 at end of
            // stream; the end marker's empty key is read before its tag like any other key.
            switch (rd) {
                case 0:
                    Log.i("overtime.SER", "Data end");
                    edit.commit();
                    return;

                case 1:
                    edit.putLong(key, in.readLong());
                    Log.i("overtime.SER", "Restored long " + key);
                    break;
                case 2:
                    final int data = in.readInt();
                    edit.putInt(key, data);
                    Log.i("overtime.SER", "Restored key "+ key+":"+data);
                    break;
                case 3:
                    final String value = in.readUTF();
                    Log.i("overtime.SER", "Restored String "+ key +": " + value);
                    edit.putString(key, value);
                    break;
                case 4:
                    final boolean aBoolean = in.readBoolean();
                    edit.putBoolean(key, aBoolean);
                    Log.i("overtime.SER", "Restored Boolean "+ key+":"+aBoolean);
                    break;
                case 5:
                    final HashSet<String> set = new HashSet<String>();
                    final int N = in.readInt();
                    for (int i=0; i<N; i++) {
                        set.add(in.readUTF());
                    }
                    edit.putStringSet(key, set);
                    break;


                case -1:
                    throw new IOException("Unexpected EOF");
                default:
                    throw new IOException("Unexpected tag "+rd);
            }
        } while (true);

    }

    public static void backupPrefs(DataOutputStream out, SharedPreferences prefs) throws IOException {
        final Map<String, ?> all = prefs.getAll();
        final Set<String> keys = all.keySet();
        for (String key : keys) {
            final Object o = all.get(key);
            // A null value is skipped together with its key.
            if (o==null) continue;
            Log.i("overtime.SER", key + "=" + o + " (" + o.getClass() + ")");
            out.writeUTF(key);
            // A boolean entry named sound takes 9 bytes: a 2-byte length, 5 key bytes, tag 4 and
            // one value byte.
            if (o instanceof Long) {
                out.writeByte(1);
                Long l = (Long) o;
                out.writeLong(l);
            } else if (o instanceof Integer) {
                out.writeByte(2);
                Integer i = (Integer) o;
                out.writeInt(i);
            } else if (o instanceof CharSequence) {
                out.writeByte(3);
                out.writeUTF(o.toString());
            } else if (o instanceof Boolean) {
                Boolean b = (Boolean) o;
                out.writeByte(4);
                out.writeBoolean(b);
            } else if (o instanceof Collection) {
                Collection c = (Collection) o;
                out.writeByte(5);
                out.writeInt(c.size());
                for (Object item : c) {
                    // Each item is cast to String, as string sets are the only collections
                    // preferences hold.
                    out.writeUTF((String) item);
                }
            } else {
                // Any other value type, such as Float, stops the backup with an Error rather than
                // an IOException, leaving earlier entries in the stream with no end marker.
                throw new Error("Cannot backup the type of " + o.getClass());
            }
        }
        out.writeUTF(""); // zero-length String
        out.writeByte(0);
    }
}
