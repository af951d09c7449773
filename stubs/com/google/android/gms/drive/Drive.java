/*
 * Stand-in for the Play services Drive API entry point. The Drive is kept as real folders and files
 * on this machine's disk: its root folder is the one the Java system property "drive.root" names,
 * else the folder "drive" in the files dir of the GoogleApiClient's context. A Drive title is the
 * file's or folder's name. GoogleApiClient connects a client with Drive.API by its usual rule
 * (Play services installed), else reports SERVICE_MISSING.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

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
}
