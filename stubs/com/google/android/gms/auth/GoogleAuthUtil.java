/*
 * Stand-in for the Play services GoogleAuthUtil, as google-api-client-android's
 * GoogleAccountCredential calls it. No Google sign-in server is reachable here, so a token is made
 * on the device from the account name and the scope (the same pair always gives the same token).
 * Like the real one it needs Play services: without the package com.google.android.gms it refuses
 * with GooglePlayServicesAvailabilityException, whose intent opens the store page.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(status, "Google Play services are not available",
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)));
        }
        return "standin." + UUID.nameUUIDFromBytes((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8));
    }

    /** Tokens are not kept anywhere, so there is nothing to forget. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
