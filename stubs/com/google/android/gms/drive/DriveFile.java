/*
 * Stand-in for the Play services DriveFile: a file of the Drive kept on disk. Opening it reads the
 * file where it lies: there is nothing to download, so the progress listener hears once, on the
 * main looper, that all bytes are there.
 */
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(File file) {
        super(file);
    }

    /** Read mode, the one callers use: the contents read this file. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            final DownloadProgressListener listener) {
        if (!file.isFile()) {
            return DriveApi.contentsResult(null);
        }
        final long size = file.length();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(size, size));
        }
        return DriveApi.contentsResult(new DriveContents(file, null));
    }
}
