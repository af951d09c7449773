/*
 * Stand-in for the Play services Drive API entry point. The Drive is kept as real folders and files
 * on this machine's disk: its root folder is the one the Java system property "drive.root" names,
 * else the folder "drive" in the files dir of the GoogleApiClient's context. A Drive title is the
 * file's or folder's name. A file's MIME type, which a disk file has no place for, is kept beside
 * the root in the properties file "<root>.types", keyed by the file's path under the root.
 * GoogleApiClient connects a client with Drive.API by its usual rule (Play services installed),
 * else reports SERVICE_MISSING.
 */
package com.google.android.gms.drive;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    /** Status code of a Drive call that failed on the disk. */
    static final int INTERNAL_ERROR = 8;

    private Drive() {
    }

    static File root(GoogleApiClient client) {
        String path = System.getProperty("drive.root");
        File root = path != null ? new File(path) : new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }

    /** Sets the MIME type of a Drive file, or with null drops that of a file or folder and all it holds. */
    static void setMimeType(GoogleApiClient client, File file, String mimeType) {
        File root = root(client);
        File store = new File(root.getPath() + ".types");
        String key = root.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
        Properties types = new Properties();
        try {
            if (store.isFile()) {
                try (InputStream in = new FileInputStream(store)) {
                    types.load(in);
                }
            }
            types.keySet().removeIf(k -> k.equals(key) || k.toString().startsWith(key + File.separator));
            if (mimeType != null) {
                types.setProperty(key, mimeType);
            }
            try (OutputStream out = new FileOutputStream(store)) {
                types.store(out, null);
            }
        } catch (IOException e) {
            Log.e("Drive", "Cannot keep the MIME type of " + file, e);
        }
    }
}
