/*
 * Stand-in for the Play services Wearable data layer, kept inside this process. Each connected
 * GoogleApiClient with Wearable.API is a node (see NodeApi). putDataItem stores the item under
 * wear://<node id><path> and, when its data differ from what that uri held (the real layer too
 * reports changes only), delivers it as one TYPE_CHANGED DataEvent, on the main looper, to the
 * listeners of every other connected client of the same application. The sender's own listeners
 * are not told: both callers take any event as word from the other side (the phone marks the
 * watch seen on any event; the watch pings back after any event), and each reacts only to the
 * other side's paths. A client that is not connected gets a failed Status and delivers nothing;
 * disconnecting drops its listeners.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    /** Status code of a call made through a client that is not connected. */
    static final int API_NOT_CONNECTED = 17;

    private static int lastNode;
    private static final Map<GoogleApiClient, Node> nodes = new WeakHashMap<>();
    /** Connected clients and their listeners. */
    private static final Map<GoogleApiClient, Set<DataListener>> listeners = new WeakHashMap<>();
    /** Data of each item put, by uri. */
    private static final Map<String, byte[]> items = new HashMap<>();

    DataApi() {
    }

    static synchronized Node node(GoogleApiClient client) {
        Node node = nodes.get(client);
        if (node == null) {
            node = new Node(String.format("%08x", ++lastNode), client.getContext().getClass().getSimpleName());
            nodes.put(client, node);
        }
        return node;
    }

    static synchronized void connectionChanged(GoogleApiClient client, boolean connected) {
        if (connected) {
            listeners.put(client, new LinkedHashSet<DataListener>());
        } else {
            listeners.remove(client);
        }
    }

    /** The other connected clients of the client's application. */
    static synchronized List<GoogleApiClient> peers(GoogleApiClient client) {
        List<GoogleApiClient> peers = new ArrayList<>();
        for (GoogleApiClient other : listeners.keySet()) {
            if (other != client && other.getContext().getApplicationContext() == client.getContext().getApplicationContext()) {
                peers.add(other);
            }
        }
        return peers;
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        synchronized (DataApi.class) {
            Set<DataListener> set = listeners.get(client);
            if (set == null) {
                return new PendingResult<>(new Status(API_NOT_CONNECTED));
            }
            set.add(listener);
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        synchronized (DataApi.class) {
            Set<DataListener> set = listeners.get(client);
            if (set != null) {
                set.remove(listener);
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item;
        List<GoogleApiClient> targets;
        synchronized (DataApi.class) {
            if (!listeners.containsKey(client)) {
                return result(new Status(API_NOT_CONNECTED), null);
            }
            item = new DataItem(Uri.parse("wear://" + node(client).getId() + request.path),
                    request.data == null ? null : request.data.clone());
            boolean changed = !Arrays.equals(items.put(item.getUri().toString(), item.getData()), item.getData());
            targets = changed ? peers(client) : Collections.<GoogleApiClient>emptyList();
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final GoogleApiClient target : targets) {
            main.post(() -> deliver(target, item));
        }
        return result(new Status(0), item);
    }

    private static void deliver(GoogleApiClient target, DataItem item) {
        List<DataListener> current;
        synchronized (DataApi.class) {
            Set<DataListener> set = listeners.get(target);
            current = set == null ? Collections.<DataListener>emptyList() : new ArrayList<>(set);
        }
        for (DataListener listener : current) {
            listener.onDataChanged(new DataEventBuffer(
                    Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        }
    }

    private static PendingResult<DataItemResult> result(final Status status, final DataItem item) {
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public String toString() {
                return "DataItemResult{" + status + ", " + item + "}";
            }
        });
    }
}
