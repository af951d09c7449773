/*
 * Stand-in for the Play services Wearable API entry point. The data layer is kept inside this
 * process (see DataApi): the phone's and the watch's GoogleApiClient, when both run in one process,
 * reach each other through it. Connecting or disconnecting a client with Wearable.API joins it to
 * or drops it from that layer.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Wearable {
    public static final Api API = new Api("Wearable.API") {
        @Override
        protected void onConnectionChanged(GoogleApiClient client, boolean connected) {
            com.google.android.gms.wearable.DataApi.connectionChanged(client, connected);
        }
    };
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
