/*
 * Stand-in for the Play services Drive CreateFileActivityBuilder. The real IntentSender opens
 * Drive's own save screen, which stores the contents under the initial title in the start folder.
 * Here the IntentSender is a broadcast PendingIntent (nothing is added to the manifest): build()
 * registers a one-time receiver in the application for it, and sending the IntentSender (the
 * caller's startIntentSenderForResult; under Robolectric ShadowActivity sends it) stands for that
 * screen saving at once: the receiver moves the written contents to <start folder>/<title>
 * (the root folder without a start folder), replacing a file of that name, and keeps the initial
 * MIME type as that file's (see Drive). The screen's answer to the caller (RESULT_OK to
 * onActivityResult) is the device's, not this library's: the request code is known only to
 * whoever sends the IntentSender, so under Robolectric a test delivers it
 * (ShadowActivity.getLastIntentSenderRequest().requestCode, then callOnActivityResult).
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CreateFileActivityBuilder {
    private static int lastScreen;

    private MetadataChangeSet metadata;
    private DriveContents contents;
    private DriveId startFolder;

    CreateFileActivityBuilder() {
    }

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        this.metadata = metadata;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
        this.contents = contents;
        return this;
    }

    /** The stand-in screen shows nothing, so it needs no title. */
    public CreateFileActivityBuilder setActivityTitle(String title) {
        return this;
    }

    public CreateFileActivityBuilder setActivityStartFolder(DriveId folder) {
        this.startFolder = folder;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        final Context app = client.getContext().getApplicationContext();
        final File target = new File(startFolder != null ? startFolder.file : Drive.root(client), metadata.title);
        final File written = contents.temp;
        final String mimeType = metadata.mimeType;
        final String action;
        synchronized (CreateFileActivityBuilder.class) {
            action = "com.google.android.gms.drive.CREATE_FILE." + (++lastScreen);
        }
        BroadcastReceiver screen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                app.unregisterReceiver(this);
                try {
                    Files.move(written.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Drive.setMimeType(client, target, mimeType);
                } catch (IOException e) {
                    Log.e("Drive", "Cannot save " + target, e);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(screen, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(screen, new IntentFilter(action));
        }
        return PendingIntent.getBroadcast(app, 0, new Intent(action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT).getIntentSender();
    }
}
