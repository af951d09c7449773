/*
 * Stand-in for the Play services DriveContents: opened contents read the Drive file on disk; new
 * contents are written to a temporary file that the create-file screen moves into the Drive.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final File source;
    final File temp;

    DriveContents(File source, File temp) {
        this.source = source;
        this.temp = temp;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(source);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(temp);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops unsaved new contents; opened contents leave the Drive file as it is. */
    public void discard(GoogleApiClient client) {
        if (temp != null) {
            temp.delete();
        }
    }
}
