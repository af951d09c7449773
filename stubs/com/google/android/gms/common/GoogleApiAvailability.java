/*
 * Stand-in for the Play services GoogleApiAvailability: Play services count as available when the
 * package com.google.android.gms is installed on the device (under Robolectric a test installs it
 * through ShadowPackageManager). The error dialog is a plain AlertDialog saying Play services are
 * needed; for a resolvable error its button opens the store page of Play services for result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Missing or outdated Play services are mended by the user from the store. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Google Play services");
        if (errorCode == ConnectionResult.SERVICE_MISSING) {
            builder.setMessage("This app needs Google Play services, which are not installed on this device.");
        } else if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            builder.setMessage("This app needs a newer version of Google Play services.");
        } else {
            builder.setMessage("This app needs Google Play services, which reported error " + errorCode + ".");
        }
        if (isUserResolvableError(errorCode)) {
            builder.setPositiveButton("Get Google Play services", (dialog, which) -> {
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
                } catch (ActivityNotFoundException e) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
