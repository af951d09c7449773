/*
 * Stand-in for the Play services GoogleApiClient. Connecting asks the device whether the Play
 * services package (com.google.android.gms) is installed, by the same rule as
 * GoogleApiAvailability: if so the client is connected and every ConnectionCallbacks hears
 * onConnected, else every OnConnectionFailedListener hears onConnectionFailed with SERVICE_MISSING
 * (no resolution). Either answer comes later on the main looper, as from the real service.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Scopes gate nothing here: the stand-in services keep no accounts. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * With no addApi call, this stub still builds a client. Play services, by contrast, throws
         * IllegalArgumentException from build when no API was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private boolean connected;
    /** Numbers each connect, so an answer to a connect undone by disconnect is dropped. */
    private int attempt;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public void connect() {
        final int current;
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            current = ++attempt;
        }
        new Handler(Looper.getMainLooper()).post(() -> finishConnect(current));
    }

    private void finishConnect(int current) {
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
        synchronized (this) {
            if (!connecting || current != attempt) {
                return;
            }
            connecting = false;
            connected = available;
        }
        if (available) {
            for (Api api : apis) {
                api.onConnectionChanged(this, true);
            }
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    public void disconnect() {
        boolean was;
        synchronized (this) {
            connecting = false;
            was = connected;
            connected = false;
        }
        if (was) {
            for (Api api : apis) {
                api.onConnectionChanged(this, false);
            }
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }
}
