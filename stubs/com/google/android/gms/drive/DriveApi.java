/*
 * Stand-in for the Play services DriveApi, on the Drive kept on disk (see Drive). New contents are
 * written to a temporary file in the context's cache dir until the create-file screen saves them.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {
    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();

        void release();
    }

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.root(client));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            return contentsResult(new DriveContents(null, File.createTempFile("drive", ".tmp", client.getContext().getCacheDir())));
        } catch (IOException e) {
            return contentsResult(null);
        }
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    /** A success with the contents, or a failure when there are none. */
    static PendingResult<DriveContentsResult> contentsResult(final DriveContents contents) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return new Status(contents != null ? 0 : Drive.INTERNAL_ERROR);
            }

            @Override
            public DriveContents getDriveContents() {
                return contents;
            }
        });
    }
}
