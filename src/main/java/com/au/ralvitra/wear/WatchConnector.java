/*
 * Links the phone app with a paired watch through the Wearable Data API. Outgoing, sendToWatch
 * snapshots the timeline into a PhoneBalances object, appends the UUIDs of watch actions to
 * confirm and sometimes the topic color map, and puts it as an urgent data item at /count.
 * Incoming, onDataChanged handles /ping, which drops confirmed UUIDs and schedules a reconnect,
 * and /actions, which decodes new ClockRecords and merges them via TimelineMerger. The
 * confirmations map is shared state: a UUID is pending until its first send, then carries its send
 * time until aged out or confirmed; it persists through a Bundle or a "uuid:time" string set.
 * attach must run first, since it sets progress and builds apiClient.
 */
package com.au.ralvitra.wear;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.au.ralvitra.PhoneBalances;
import com.au.ralvitra.ClockRecord;
import com.au.ralvitra.Progress;
import com.au.ralvitra.UuidListState;
import com.au.ralvitra.db.Timeline;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that is responsible for communication with watch.
 *
 */
public class WatchConnector implements WearController, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {
    /**
     * Value of a confirmation whose UUID has been received but not yet sent back; all checks use
     * equals, so any Long of value 0 counts as pending.
     */
    private static final Long PENDING_MARKER = new Long(0);
    protected GoogleApiClient apiClient;
    private Progress progress;
    private PowerManager.WakeLock wakeLock;
    /**
     * A ConcurrentHashMap, so iterating it while another thread puts or removes entries does not
     * throw ConcurrentModificationException.
     */
    private final ConcurrentHashMap<UUID,Long> confirmations = new ConcurrentHashMap<UUID, Long>();
    private PhoneBalances clockState = new PhoneBalances();
    /**
     * Filled from /ping data: its ids are dropped from confirmations and its enabled flag decides
     * whether the next send carries the topic color map.
     */
    private final UuidListState confirmationTracker = new UuidListState();

    private TimelineMerger merger = new TimelineMerger();
    private Timer timer = new Timer();

    /**
     * Catches every exception so a failed send is only logged and never propagates to the caller.
     */
    private final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            try {
                sendToWatch();
            } catch (Exception ex) {
                Log.e("overtime.mwear", "Communication failed", ex);
            }
        }
    };

    /**
     * Returns the do-nothing controller when the user disabled the watch or the wearable companion
     * app is not installed.
     */
    public static WearController create(Activity context) {
        if (isWearableAppPresent(context)) {
            return new WatchConnector();
        } else {
            return new NullWearController();
        }
    }

    /**
     * The do_not_use_watch setting wins over the package check; otherwise getPackageInfo throwing
     * NameNotFoundException means the app is absent.
     */
    public static boolean isWearableAppPresent(Activity activity) {
        boolean presentInPackages = false;

        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (prefs.getBoolean("do_not_use_watch", false)) {
            Log.d("overtime.mwear", "Watch disabled");
        } else {
            try {
                activity.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                Log.i("overtime.mwear", "Wearable app is present - activating wearable functionality");
                presentInPackages = true;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.i("overtime.mwear", "Wearable app is not present");
            }
        }
        return presentInPackages;
    }


    /**
     * Reports false when there is no adapter or when reading the state throws for any reason.
     */
    public static boolean isBluetoothOn() {
        boolean bluetoothOn = false;
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Log.i("overtime.mwear", "BlueTooth: no adapter");
            } else {
                bluetoothOn = btAdapter.isEnabled();
                Log.i("overtime.mwear", "BlueTooth " + bluetoothOn);
            }
        } catch (Exception ex) {
            Log.i("overtime.mwear", "No permission for Bluetooth state, assuming off " + ex.getMessage());
        }
        return bluetoothOn;
    }

    /**
     * Payload layout: the PhoneBalances fields, an int count, each UUID as two longs (16 bytes), a
     * boolean, and the color map only if that boolean is true. With 2 confirmations that is 4 + 32
     * bytes after the balances, plus 1 byte for the flag.
     */
    private void sendToWatch() throws IOException {
        Log.i("overtime.mwear", "Communicate");
        pushClockState();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        DataOutputStream dos = new DataOutputStream(baos);
        clockState.writeTo(dos);

        Log.i("overtime.mwear", "Sending " + clockState);

        long timestamp = System.currentTimeMillis();
        ArrayList<UUID> ids = new ArrayList<UUID>(confirmations.size());
        for (Map.Entry<UUID,Long> s : confirmations.entrySet()) {
            Log.i("overtime.mwear", "Confirming " + s);
            UUID id = s.getKey();
            // Stamps pending entries with this send time, so from now on cleanupConfirmations can
            // age them out; already stamped entries keep their first send time.
            if (PENDING_MARKER.equals(s.getValue())) {
                s.setValue(timestamp);
            }
            ids.add(id);
        }
        dos.writeInt(ids.size());
        for (UUID id : ids) {
            dos.writeLong(id.getMostSignificantBits());
            dos.writeLong(id.getLeastSignificantBits());
        }

        if (confirmationTracker.isEnabled()) {
            Log.i("overtime.mwear", "Sending topic list");
            dos.writeBoolean(true);
            progress.buildColorMap().writeTo(dos);
            // Cleared after writing, so later sends carry only the flag false until the tracker is
            // enabled again.
            confirmationTracker.setEnabled(false);
        } else {
            dos.writeBoolean(false);
        }

        byte[] vecRequest = baos.toByteArray();

        Log.i("overtime.mwear", "Preparing data request");
        try {
            // On success the callback runs cleanupConfirmations; failures while building or
            // putting the request are logged and the method returns without sending.
            PutDataRequest putDataReq = PutDataRequest.create("/count");
            putDataReq.setUrgent();
            putDataReq.setData(vecRequest);
            PendingResult<DataApi.DataItemResult> pendingResult = putData(putDataReq);
            pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                        Log.d("overtime.mwear", "Data item sent: " + dataItemResult.getDataItem().getUri());
                        cleanupConfirmations();
                    } else {
                        // Log an error
                        Log.e("overtime.mwear", dataItemResult.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("overtime.mwear", "Cannot send", ex);
            return;
        }
        Log.i("overtime.mwear", "Sent - awaiting callback");
    }

    /**
     * Wraps the static Wearable call in an overridable method.
     */
    protected PendingResult<DataApi.DataItemResult> putData(PutDataRequest putDataReq) {
        return Wearable.DataApi.putDataItem(apiClient, putDataReq);
    }

    /**
     * Registers this object for connection and failure callbacks; progress must already be set,
     * since it is the client's context.
     */
    protected void buildClient() {
        apiClient = new GoogleApiClient.Builder(progress)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API).build();
    }

    @Override
    public void saveState(Bundle state) {
        // Old entries are dropped first so they are not saved; the map itself is stored as a
        // Serializable.
        cleanupConfirmations();
        state.putSerializable("confirmations", confirmations);
    }

    @Override
    public void attach(Progress progress) {
        this.progress = progress;
        buildClient();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadConfirmations(Set<String> uuids) {
        // Reads the "uuid:time" strings written by getConfirmations, splitting at the last colon:
        // "<uuid>:5000" gives the UUID text and 5000. Strings without a colon, or starting with
        // one, are skipped; parse errors are logged and skipped.
        if (uuids != null) {
            for (String u : uuids) {
                int i = u.lastIndexOf(':');
                if (i > 0) {
                    // skip malformed values
                    try {
                        String id = u.substring(0, i);
                        String timestamp = u.substring(i + 1);
                        confirmations.put(UUID.fromString(id), Long.parseLong(timestamp));
                    } catch (Exception ex) {
                        Log.e("overtime.mwear", u + " cannot be parsed", ex);
                    }
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restoreState(Bundle bundle) {
        // A null bundle is ignored; saved entries are merged into the current map rather than
        // replacing it.
        if (bundle != null) {
            Map<UUID, Long> map = (Map<UUID, Long>) bundle.getSerializable("confirmations");
            confirmations.putAll(map);
        }
    }

    protected boolean shouldStayAwake() {
        boolean locksActive = progress.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("stay_awake", false);
        Log.i("overtime.mwear", "Locks active: " + locksActive);
        // The wake lock is wanted only when the stay_awake setting is on and Bluetooth is enabled.
        return locksActive && isBluetoothOn();
    }

    /**
     * Snapshots the timeline into clockState for the next send. attach must have run first so that
     * progress is set. The topic is the active tag while active, otherwise getActiveOrPrevious().
     */
    public void pushClockState() {
        Timeline timeline = progress.getTimeline();
        // Refreshed on every call, so each payload carries the time of its own snapshot.
        clockState.updateTimestamp();
        clockState.setOnClock(timeline.isActive());
        clockState.setDayBalance(timeline.getWorkedToday());
        clockState.setWeekBalance(timeline.getWorkedThisWeek());
        clockState.setGlobalBalance(timeline.getWorkedThisYear());
        clockState.setMsTodoPerDay(timeline.getDailyTarget());
        if (timeline.isActive()) {
            clockState.setTopic(timeline.getActiveTag());
        } else {
            clockState.setTopic(timeline.getActiveOrPrevious());
        }
        clockState.setLastAction(timeline.getLastAction());
        clockState.setPreLastAction(timeline.getPreLast());
        // A checksum of the color map goes into every payload, while the full map is sent only
        // when the tracker is enabled.
        clockState.setTopicListHash(progress.buildColorMap().checksum());
        clockState.setVibrate(timeline.isVibrate());
    }

    public void syncNow() {
        // Runs the send synchronously on the calling thread, with the same catch-all error
        // handling.
        syncTask.run();
    }

    @Override
    public void reconnect() {
        apiClient.reconnect();
    }

    /**
     * Refreshes the watch status and the connection before releasing any wake lock held for the
     * paused screen.
     */
    @Override
    public void onPause() {
        checkWatch();
        reconnect();

        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void refreshWakeLock() {
        // When staying awake is not wanted, the client is disconnected, the data listener removed
        // and the lock released and dropped. Otherwise a lock is created if absent or not held,
        // and then acquired.
        if (!shouldStayAwake()) {
            apiClient.disconnect();
            unregisterListener();
            if (wakeLock != null && wakeLock.isHeld()) {
                Log.i("overtime.mwear", "Lock released");
                wakeLock.release();
            }
            wakeLock = null;
        } else {
            if (wakeLock == null || !wakeLock.isHeld()) {
                createWakeLock();
            }
            Log.i("overtime.mwear", "Lock acquired");
            wakeLock.acquire();
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may turn off. It is not reference
     * counted, so one release undoes any number of acquires.
     */
    protected void createWakeLock() {
        wakeLock = ((PowerManager) progress.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "overtime.mwear");
        wakeLock.setReferenceCounted(false);
    }

    protected void unregisterListener() {
        Wearable.DataApi.removeListener(apiClient, this);
    }

    protected void registerListener() {
        Wearable.DataApi.addListener(apiClient, this);
    }

    @Override
    public void onDestroy() {

        // Released only if held; the client is disconnected in either case.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i("overtime.mwear", "Lock released on destroy");
            wakeLock.release();
        }

        apiClient.disconnect();
    }

    @Override
    public Set<String> getConfirmations() {
        // Aged entries are removed first, so the returned set holds only what cleanup keeps;
        // pending entries appear with value 0.
        cleanupConfirmations();
        Set<String> result = new HashSet<String>();
        for (Map.Entry<UUID, Long> a : confirmations.entrySet()) {
            result.add(a.getKey() + ":" + a.getValue());
        }
        return result;
    }

    /**
     * Limit is 4 h when more than 10 entries exist, else 2 days; pending entries never expire.
     * With 11 entries, one sent 5 h ago (18,000,000 ms) exceeds 14,400,000 and is removed; with 10
     * it stays until past 172,800,000 ms. It iterates over a copy of the entries.
     */
    protected void cleanupConfirmations() {
        ArrayList<Map.Entry<UUID, Long>> entries = new ArrayList<Map.Entry<UUID, Long>>(confirmations.entrySet());
        long now = System.currentTimeMillis();
        long threshold;
        if (entries.size() > 10) {
            threshold = 4 * 3600 * 1000;
        } else {
            threshold = 2 * 24 * 3600 * 1000;
        }
        Log.i("overtime.mwear", "Cleanup, thr " + threshold);
        for (Map.Entry<UUID,Long> e : entries) {
            if (!PENDING_MARKER.equals(e.getValue())) {
                long age = now - e.getValue();
                Log.i("overtime.mwear", e + " age " + age);
                if (age > threshold) {
                    confirmations.remove(e.getKey());
                    Log.i("overtime.mwear", "Discarded " + e);
                }
            }
        }
    }

    /**
     * Diagnostic routine: turns Bluetooth on if it is off, logs the local node and every connected
     * node, then starts Bluetooth discovery; any exception is logged.
     */
    @Override
    public void discoverNodes() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Log.i("overtime.mwear", "BlueTooth: no adapter");
            } else {
                if (!btAdapter.isEnabled()) {
                    Log.i("overtime.mwear", "Bluetooth off, turning on");
                    btAdapter.enable();
                }
                Log.i("overtime.mwear", "Checking nodes");
                Wearable.NodeApi.getLocalNode(apiClient).
                        setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
                            @Override
                            public void onResult(NodeApi.GetLocalNodeResult localNodeResult) {
                                Log.i("overtime.mwear", "me " + localNodeResult.getNode().getDisplayName() + " " +
                                localNodeResult.getNode().getId());

                            }
                        });

                Wearable.NodeApi.getConnectedNodes(apiClient).
                        setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult nodeResult) {
                        Log.i("overtime.mwear", "Connected nodes");
                        for (Node node : nodeResult.getNodes()) {
                            Log.i("overtime.mwear", "Node: " + node.getDisplayName() + " " + node.isNearby() +
                                    " id " + node.getId());
                            // Logs the value of each public field of the node; for a field named
                            // CREATOR it also logs that object's declared fields. Per-field
                            // failures are logged and the loop continues.
                            for (Field f : node.getClass().getFields()) {
                                try {
                                    f.setAccessible(true);
                                    Log.i("overtime.mwear", f.getName() + "=[" + f.get(node) + "]");
                                    if (f.getName().equals("CREATOR")) {
                                        Log.i("overtime.mwear", Arrays.toString(f.get(node).getClass().getDeclaredFields()));
                                    }
                                } catch (Exception e) {
                                    Log.e("overtime.mwear", f.getName(), e);
                                }
                            }
                        }
                    }
                });
                btAdapter.startDiscovery();
            }
        } catch (Exception ex) {
            Log.e("overtime.mwear", "No permission for Bluetooth state, assuming off " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("overtime.mwear", "Connected, adding listener");
        // Removing before adding keeps the listener from being registered twice across reconnects;
        // then the state is sent at once and the watch status refreshed.
        unregisterListener();
        registerListener();
        syncNow();
        checkWatch();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("overtime.mwear", "Connection failed " + result);
        // An outdated Play services version gets a toast; other errors try the library's
        // resolution flow with request code 1, and failure there is only logged.
        if(result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(progress, "Please update your Google Play service", Toast.LENGTH_SHORT).show();
        } else {
            try {
                result.startResolutionForResult(progress, 1);
            } catch (Exception ex) {
                Log.e("overtime.mwear", "Resolution also failed");
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("overtime.mwear", "Connection suspended " + i);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Any incoming data marks the watch as connected; only TYPE_CHANGED events are processed.
        progress.onWatchStateChanged(WatchStatus.CONNECTED);

        Log.i("overtime.mwear", "Data received events " + dataEvents.getCount());
        Timeline timeline = progress.getTimeline();
        for(DataEvent event : dataEvents) {
            Log.i("overtime.mwear", "Data received **** " + event.getType());
            if(event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                Log.i("overtime.mwear", "Data received **** " + dataItem.getUri().getPath());
                if (dataItem.getUri().getPath().compareTo("/ping") == 0) {
                    Log.i("overtime.mwear", "ping received");
                    try {
                        confirmationTracker.load(dataItem.getData());
                    } catch (IOException ex) {
                        Log.e("overtime.mwear", "Failed to load ping data", ex);
                    }

                    // Iterates a copy of the tracker's ids while removing each from confirmations.
                    for (UUID u : new ArrayList<UUID>(confirmationTracker.getIds())) {
                        Log.i("overtime.mwear", "Remove fully confirmed " + u);
                        confirmations.remove(u);
                    }

                    // Reconnects on a new thread after a 200 ms pause, so this listener callback
                    // returns first.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                // ignore
                            }
                            reconnect();
                        }
                    }.start();
                } else if (dataItem.getUri().getPath().compareTo("/actions") == 0) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(dataItem.getData());
                        DataInputStream dis = new DataInputStream(bais);

                        // The leading long of the payload is read and discarded.
                        dis.readLong();

                        int numCommands = dis.readInt();
                        Log.i("overtime.mwear", "* Actions: " + numCommands);

                        List<ClockRecord> queue = new ArrayList<ClockRecord>(numCommands + 1);
                        // Holds the timeline's monitor, the same one replayActions locks, so
                        // decoding, the target update, the merge and the change notice happen
                        // together.
                        synchronized (timeline) {
                            for (int i = 0; i < numCommands; i++) {
                                ClockRecord rec = new ClockRecord();
                                Log.i("overtime.mwear", "Action: " + i);

                                rec.readFrom(dis);
                                // A UUID already in confirmations means the action was merged
                                // before and is dropped; new ones are queued and marked pending so
                                // the next send confirms them.
                                if (!confirmations.containsKey(rec.getUuid())) {
                                    queue.add(rec);
                                    confirmations.put(rec.getUuid(), PENDING_MARKER);
                                }
                            }
                            // optional daily target, accepted only if within one day
                            if (dis.available() > 0) {
                                // For example 28,800,000 (8 h) is accepted, while 86,400,000 or a
                                // negative value is ignored.
                                long target = dis.readLong();
                                if ( (target >= 0) && (target < 24 * 3600 * 1000) ) {
                                    timeline.setDailyTarget(target);
                                }
                            }
                            // Runs even when the queue is empty, in which case the merger returns
                            // at once; onTimelineChanged is still called.
                            merger.mergeTimelines(queue, timeline);
                            Log.i("overtime.mwear", "Timeline on " + timeline.isActive() + " on active " + timeline.getActiveTag());
                            progress.onTimelineChanged();
                        }
                    } catch (IOException ex) {
                        Log.e("overtime.mwear", "Cannot load", ex);
                    }
                }
            }
        }
    }

    /**
     * No adapter reports IRRELEVANT and Bluetooth off reports BLUETOOTH_OFF at once. Otherwise the
     * status arrives later from the node query: no connected nodes gives WATCH_OFF, any node gives
     * IRRELEVANT.
     */
    public void checkWatch() {
        Log.i("overtime.mwear", "Watch check");
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                progress.onWatchStateChanged(WatchStatus.IRRELEVANT);
            } else {
                if (!btAdapter.isEnabled()) {
                    progress.onWatchStateChanged(WatchStatus.BLUETOOTH_OFF);
                } else {
                    Log.i("overtime.mwear", "Node check ...");
                    Wearable.NodeApi.getConnectedNodes(apiClient).
                            setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                                @Override
                                public void onResult(NodeApi.GetConnectedNodesResult nodeResult) {
                                    Log.i("overtime.mwear", "Nodes: " + nodeResult.getNodes());
                                    if (nodeResult.getNodes().isEmpty()) {
                                        progress.onWatchStateChanged(WatchStatus.WATCH_OFF);
                                    } else {
                                        progress.onWatchStateChanged(WatchStatus.IRRELEVANT);
                                    }
                                }
                            });

                    Log.i("overtime.mwear", "Pending invocation watch state waiting");
                }
            }
        } catch (Exception ex) {
            Log.e("overtime.mwear", "No permission for Bluetooth state, assuming off " + ex.getMessage(), ex);
        }
    }
}
