/*
 * Stand-in for the Play services client API's Api: names a service a GoogleApiClient connects to.
 * A service stand-in that keeps state per client (the Wearable data layer) overrides
 * onConnectionChanged, which the client calls when it connects or disconnects.
 */
package com.google.android.gms.common.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    protected void onConnectionChanged(GoogleApiClient client, boolean connected) {
    }
}
