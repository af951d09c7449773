/*
 * Stand-in for the Play services DriveFolder: a folder of the Drive kept on disk. Children are
 * listed by name; a new folder is a subfolder named by the change set's title (one already there
 * is taken as it is, since the disk holds one entry per name).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveFolder extends DriveResource {
    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    DriveFolder(File file) {
        super(file);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File[] children = file.listFiles();
        final List<Metadata> list = new ArrayList<>();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                list.add(new Metadata(child));
            }
        }
        final MetadataBuffer buffer = new MetadataBuffer(list);
        final Status status = new Status(children != null ? 0 : Drive.INTERNAL_ERROR);
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public MetadataBuffer getMetadataBuffer() {
                return buffer;
            }

            @Override
            public void release() {
                buffer.release();
            }
        });
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File dir = new File(file, changeSet.title);
        final boolean made = dir.mkdir() || dir.isDirectory();
        final DriveFolder folder = made ? new DriveFolder(dir) : null;
        return new PendingResult<DriveFolderResult>(new DriveFolderResult() {
            @Override
            public Status getStatus() {
                return new Status(made ? 0 : Drive.INTERNAL_ERROR);
            }

            @Override
            public DriveFolder getDriveFolder() {
                return folder;
            }
        });
    }
}
