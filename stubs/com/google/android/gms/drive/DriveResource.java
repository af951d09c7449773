/*
 * Stand-in for the Play services DriveResource: a file or folder of the Drive kept on disk.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveResource {
    final File file;

    DriveResource(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    /** Deletes the file, or the folder with all it holds, and their MIME types. */
    public PendingResult<Status> delete(GoogleApiClient client) {
        Drive.setMimeType(client, file, null);
        return new PendingResult<>(new Status(delete(file) ? 0 : Drive.INTERNAL_ERROR));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
