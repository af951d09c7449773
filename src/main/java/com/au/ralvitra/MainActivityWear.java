/*
 * Keeps a running work-time balance for the day, week and year on the watch and syncs it with a
 * phone over the Wearable Data Layer. While clocked in, a Handler tick every minute, plus ambient
 * updates, adds the time elapsed since lastUpdated; lastUpdated is the baseline that every credit
 * is measured from and then reset to. Clock changes made on the watch are queued in the action log
 * and sent as "/actions" data items. Incoming "/count" items carry balances, confirmations and
 * optionally the topic list; "/ping" items ask for a topic list when the local one is out of date.
 * State is saved to a private file in onPause and read back in onResume, and is also kept in the
 * instance Bundle.
 */
package com.au.ralvitra;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.input.WearableButtons;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Implements IActionQueue through queueAction, and passes itself to WearLogic calls so clock
 * changes can be queued for the phone.
 */
public class MainActivityWear extends WearableActivity implements IActionQueue, DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "overtime.wear";

    /**
     * Bundle keys. BALANCES also names the state file in getFilesDir.
     */
    public static final String EVER_PHONE = "phone";
    public static final String TOPICS = "topics";
    public static final String BALANCES = "balances";
    public static final String LAST_UPDATED = "last_updated";
    private static final String ACTIONS = "actions";

    /**
     * Message codes for TicksHandler. Both chains repeat every UPDATE_INTERVAL until onPause
     * removes them.
     */
    private static final int MSG_UPDATE_TIME = 1;
    private static final int MSG_RECONNECT = 2;

    public static final int AUTO_SYNC_DELAY = 60000;

    private static final long UPDATE_INTERVAL = 60000; // 1 minute.

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

    public static final String SYMBOL_REST = "☕";
    public static final String SYMBOL_WORK = "⚒";

    private static final String SYMBOL_CONNECTING = "⚮";

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on the result code,
     * and OOPS_REQUEST, MS_PER_DAY_SET_REQUEST and WEAR_SETTINGS_ACTIVITY_REQUEST are matched
     * there.
     */
    public static final int VERIFY_PHONE_SIDE_REQUEST = 778;
    public static final int MS_PER_DAY_SET_REQUEST = 779;
    private static final SimpleDateFormat AMBIENT_DATE_FORMAT =
            new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Shared static instance. It is only used to find the day of the week for now() when a daily
     * target is set.
     */
    static final Calendar calendar = Calendar.getInstance();

    public static final int TOPIC_SELECT_REQUEST = 777;
    private int ambientWhite;
    public static final int OOPS_REQUEST = 780;
    public static final int WEAR_SETTINGS_ACTIVITY_REQUEST = 781;
    public static final String VIBRATE = "vibrate";

    /**
     * True for build flavors whose name starts with "alone". This adds a clock-in topic on cold
     * start and enables the vertical fling actions.
     */
    public static final boolean ALONE = BuildConfig.FLAVOR != null && BuildConfig.FLAVOR.startsWith("alone");

    private GestureDetector detector;
    private FlingListener fling;
    private long appStarted;

    /**
     * Replaced wholesale when phone balances are adopted in onDataChanged, so don't cache
     * references to it.
     */
    protected Balances balances = new Balances();
    private Topics topicList = new Topics();
    /**
     * Reused across pings. onDataChanged also passes it to actionLog.readConfirmations.
     */
    private final Ping ping = new Ping();
    private final ActionLog actionLog = new ActionLog();

    private GoogleApiClient mGoogleApiClient;

    protected final WearLogic logic = new WearLogic();
    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity.
     */
    private final Handler updater = new TicksHandler(this);
    protected WearableDataApi wearableDataApi = new WearableDataApi();
    /**
     * When above zero, now() returns this fixed value instead of the system clock.
     */
    private long timeSet;
    /**
     * Latched true by setField when a displayed balance changes sign. It is cleared by
     * maybeVibrate and in onResume.
     */
    private boolean zeroCross;
    /**
     * Until this is true, queueAction drops actions. It becomes true on the first "/count" from
     * the phone and is reset by coldStart.
     */
    private boolean everTalkedToPhone;
    private int grayed;

    private int undertime;
    private int overtime;
    private TextView day;
    private TextView week;
    private TextView year;
    private TextView clock;
    private TextView note;
    private TextView topic;

    /**
     * True from putDataItem until a successful result callback. While it is set, incoming phone
     * balances are not adopted.
     */
    boolean sendingItems;
    /**
     * Millisecond baseline. Each credit adds now() minus this value, and 0 means no baseline yet.
     */
    long lastUpdated;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // configureShape must run before the findViewById calls, because it sets the content view.
        super.onCreate(savedInstanceState);

        configureShape();

        ambientWhite = getResources().getColor(android.R.color.white);
        grayed = getResources().getColor(android.R.color.darker_gray);

        setAmbientEnabled();

        day = findViewById(R.id.day);
        week = findViewById(R.id.week);
        year = findViewById(R.id.year);
        clock = findViewById(R.id.clock);
        note = findViewById(R.id.note);
        topic = findViewById(R.id.topic);

        overtime = getResources().getColor(R.color.overtime);
        undertime = getResources().getColor(R.color.undertime);

        // The client is only built here. Connection is started later through connect(), onResume's
        // ping thread or the reconnect message.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        restoreState(savedInstanceState);

        // interactive topic change
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the note view toggles the clock state and keeps the current
                // topic.
                onTopicChangeFromWatch(balances.getTopic(), !balances.isOnClock());
                return true;
            }
        };

        fling = new FlingListener();

        detector = new GestureDetector(this, fling);
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Touching the topic view only starts a connection, and returning true consumes
                // the touch.
                connect();
                return true;
            }
        };
        topic.setOnTouchListener(onTouchListener);
        note.setOnLongClickListener(onLongClickListener);


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e){
        // Every event goes to the gesture detector first. When FlingListener reports a handled
        // fling, the views never see that event.
        boolean result = detector.onTouchEvent(e);
        if (!result) {
            result = super.dispatchTouchEvent(e);
        }
        return result;
    }

    private void configureShape() {
        final Configuration conf = getResources().getConfiguration();
        // Picks the round or rectangular layout. Both must define every view id that onCreate
        // looks up.
        if (conf.isScreenRound()) {
            Log.i(TAG,"Round " + conf.smallestScreenWidthDp + " " + conf.densityDpi + " " + conf.screenWidthDp + " " + conf.screenHeightDp);
            setContentView(R.layout.round_main_activity);
        } else {
            Log.i(TAG,"Rect " + conf.smallestScreenWidthDp);
            setContentView(R.layout.rect_main_activity);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // Null on a fresh launch. Each loader logs and swallows its own IOException, so a restore
        // can be partial. onResume later loads the state file on top of this.
        if (savedInstanceState != null) {
            loadBalances(savedInstanceState.getByteArray(BALANCES));
            loadActions(savedInstanceState.getByteArray(ACTIONS));
            loadTopics(savedInstanceState.getByteArray(TOPICS));

            lastUpdated = savedInstanceState.getLong(LAST_UPDATED);

            everTalkedToPhone = savedInstanceState.getBoolean(EVER_PHONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If serialisation fails, the error is logged and the Bundle keeps only the keys written
        // before the failure.
        try {
            outState.putByteArray(BALANCES, balances.toByteArray());
            outState.putByteArray(ACTIONS, actionLog.toByteArray());
            outState.putByteArray(TOPICS, topicList.toByteArray());
            outState.putLong(LAST_UPDATED, lastUpdated);
            outState.putBoolean(EVER_PHONE, everTalkedToPhone);
        } catch (IOException e) {
            Log.e(TAG,"Cannot store",e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    protected void tick() {
        // Schedules the next tick before doing the work, so ticks chain every minute until onPause
        // removes MSG_UPDATE_TIME.
        updater.sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_INTERVAL);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "updating time");
        }
        doTick();
    }

    private void doTick() {
        // The diff is taken before the midnight clock-out below. That clock-out itself credits up
        // to now and moves lastUpdated, so it takes the clock out of the on-clock branch and no
        // time is counted twice.
        final long now = now();
        final long diff = now - lastUpdated;

        // Fires when LastUpdateInfo reports at least one day passed since lastUpdated while still
        // clocked in.
        if (lastUpdateInfo().days > 0 && balances.isOnClock()) {
            Log.i(TAG, "Midnight auto clock out");
            onTopicChangeFromWatch(balances.getTopic(), false);
        }

        final boolean onClock = balances.isOnClock();
        // A zero baseline is skipped so time since the epoch is never credited. For example,
        // lastUpdated 09:00:00 and now 09:01:00 adds 60,000 ms.
        if (onClock && lastUpdated > 0) {
            Log.d(TAG, "Balance advanced by " + OvertimeFormatter.formatTime(diff) + " and now daily " + OvertimeFormatter.formatTime(balances.getDayBalance()));
            balances.advance(diff);
            setUpdatedNow();
        }

        updateBalance();
    }

    // listen ambient
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // Entering ambient only redraws, and setField then paints every field white.
        updateBalance();
    }

    @Override
    public void onUpdateAmbient () {
        super.onUpdateAmbient();
        // Credits time elapsed since lastUpdated and redraws on each ambient update.
        doTick();
    }

    @Override
    public void onExitAmbient () {
        doTick();
        super.onExitAmbient ();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "Reading state on resume");
        // Loads the file first, so the ping thread and the first tick work on restored state.
        readState();

        Log.i(TAG, "Pending actions " + actionLog.getActions());

        // connect() is asynchronous, so the immediate isConnected check usually fails and the ping
        // returns early. onConnected then sends the action log or a ping.
        new Thread() { @Override public void run() {
            connectAndPing(true);
        }}.start(); // initial connect and ping

        Log.i(TAG, "First tick");
        // Counting forward means there is no daily target (msTodoPerDay is 0). In that mode the
        // day balance restarts at zero once a day has passed.
        if (countingForward() && lastUpdateInfo().days > 0) {
            Log.i(TAG, "Day diff > 0, balance reset");
            balances.setDayBalance(0);
        }

        tick();


        // Starts the reconnect chain one minute after resume.
        updater.sendEmptyMessageDelayed(MSG_RECONNECT,UPDATE_INTERVAL);

        zeroCross = false;

    }

    @Override
    protected void onStop() {
        super.onStop();

        mGoogleApiClient.disconnect();

    }

    @Override
    public void onConnected(final Bundle bundle) {

        // Removing before adding keeps this listener from being registered twice across
        // reconnects.
        wearableDataApi.removeListener(mGoogleApiClient, this);
        wearableDataApi.addListener(mGoogleApiClient, this);

        Log.i(TAG,"Connected");

        // serviceActionLog returns false only when nothing is queued, so a ping is sent only when
        // there are no actions to send.
        if (!serviceActionLog(false)){
            connectAndPing(false);
        }


    }

    @Override
    public void onConnectionSuspended(final int i) {
        Log.i(TAG, "Connect suspended");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both message chains and the data listener, then persists state. onResume restarts
        // all of them.
        updater.removeMessages(MSG_UPDATE_TIME);
        updater.removeMessages(MSG_RECONNECT);
        wearableDataApi.removeListener(mGoogleApiClient,this);
        mGoogleApiClient.disconnect();

        storeState();


    }

    private void storeState() {
        Log.i(TAG, "Storing state, pendign actions " + actionLog.getActions());
        final File out = new File(getFilesDir(), BALANCES);

        // File layout is lastUpdated (long), balances, action log, topic list, then
        // everTalkedToPhone (boolean). readState must read in this exact order. Any failure is
        // logged and may leave a truncated file.
        try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out), 256))) {
            os.writeLong(lastUpdated);
            balances.store(os);
            actionLog.store(os);
            topicList.store(os);

            os.writeBoolean(everTalkedToPhone);

        } catch (Exception e) {
            Log.e(TAG, "Failed to store");
        }
    }

    private void readState() {
        Log.i(TAG, "Reading state");
        final File in = new File(getFilesDir(), BALANCES);
        // A missing or empty file is treated as a first run.
        if (!in.exists() || in.length() == 0) {
            coldStart();
        } else {
            try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(in), 256))) {
                final long updated = is.readLong();
                balances.load(is);
                actionLog.load(is);
                topicList.load(is);

                // Assigned only after all three loads succeed. On an IOException the old baseline
                // stays, while the objects may be partly loaded.
                lastUpdated = updated;
                // A file without the trailing flag is treated as having talked to the phone
                // already.
                if (is.available() > 0)
                    everTalkedToPhone = is.readBoolean();
                else
                    everTalkedToPhone = true;
            } catch (IOException e) {
                Log.e(TAG, "Failed to load");
            }
        }

    }

    protected void coldStart() {

        Log.i(TAG,"Cold start");
        // The value 2 is passed to addTopic as given.
        if (ALONE) {
            topicList.addTopic(getString(R.string.clock_in), 2);
        }
        // Baseline and last action are set to now, so the first tick credits nothing.
        setUpdatedNow();
        balances.setLastAction(now());
        // Actions are dropped until the phone first answers. The file is written at once, so the
        // next resume reads it instead of cold-starting again.
        everTalkedToPhone = false;

        storeState();
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
        Log.i(TAG, "Data received " + dataEvents.getCount());
        for (final DataEvent event : dataEvents) {
            Log.i(TAG, "Received " + event.getDataItem().getUri());
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();

                // Only changed items at "/count" are read. The payload order is Balances,
                // action-log confirmations, a boolean, then the topic list when that boolean is
                // true.
                if (item.getUri().getPath().compareTo("/count") == 0) { // Count item changed.

                    final ByteArrayInputStream bs = new ByteArrayInputStream(item.getData());
                    DataInputStream is = new DataInputStream(bs);

                    try {
                        Balances newBal = new Balances();
                        newBal.load(is);
                        Log.i(TAG, "Received " + newBal);
                        Log.i(TAG, "Pending actions " + actionLog.getActions());
                        actionLog.readConfirmations(ping, is);
                        Log.i(TAG, "Actions after confirming " + actionLog.getActions());
                        final boolean topicsFollow = is.readBoolean();
                        if (topicsFollow) {
                            Log.i(TAG,"Reading topic list");
                            topicList.load(is);
                        }

                        Log.i(TAG, "Ever phone " + everTalkedToPhone + " will set true");
                        everTalkedToPhone = true;

                        Log.i(TAG,"Phone " + new Date(newBal.getLastAction()) + " watch " + new Date(balances.getLastAction()));
                        // Pending or unacknowledged watch actions win. The phone's balances are
                        // discarded and the log is re-sent. Otherwise the phone's balances replace
                        // the local ones and the baseline restarts at now.
                        if (actionLog.hasQueuedActions() || sendingItems) {
                            Log.i(TAG,"Watch first - re-updating");
                            serviceActionLog(true); // queue and send immediately
                        } else {
                            Log.i(TAG,"Phone first or primary - updating");
                            balances = newBal;
                            setUpdatedNow();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to read the message", e);
                    }
                    // Runs even after a read failure, so the display always refreshes.
                    updateBalance();
                }
            }
        }
        // A topic list that still doesn't match the hash in the balances triggers another ping,
        // which sets needTopicList.
        if (topicList.getHashCode() != balances.getTopicListHash()) {
            connectAndPing(false);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Log.i(TAG, "Key " + keyCode);
        // A first press with fewer than three buttons gives: stem 1 toggles, stem 2 opens the
        // topic selector, stem 3 is consumed. Devices with three or more buttons pass first
        // presses to the superclass.
        if (event.getRepeatCount() == 0) {
            if (WearableButtons.getButtonCount(this) < 3) {
                if (keyCode == KeyEvent.KEYCODE_STEM_1) {
                    onTopicChangeFromWatch(balances.getTopic(), !balances.isOnClock());
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_STEM_2) {
                    startTopicSelectorActivity();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_STEM_3) {
                    return true;
                }
            }
        } else {
            // A held (repeated) key gives: stem 1 clocks in, stem 2 opens the selector, stem 3
            // clocks out.
            if (keyCode == KeyEvent.KEYCODE_STEM_1) {
                onTopicChangeFromWatch(balances.getTopic(), true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_STEM_2) {
                startTopicSelectorActivity();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_STEM_3) {
                onTopicChangeFromWatch(balances.getTopic(), false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }


    /**
     * Used only by restoreState. Errors are logged, not thrown.
     */
    private void loadBalances(byte[] byteArray) {
        try {
            balances.load(byteArray);
        } catch (IOException e) {
            Log.e(TAG,"Cannot load data",e);
        }
    }

    private void loadActions(byte[] byteArray) {
        try {
            actionLog.load(byteArray);
        } catch (IOException e) {
            Log.e(TAG,"Cannot load actions",e);
        }
    }

    private void loadTopics(byte[] byteArray) {
        try {
            topicList.load(byteArray);
        } catch (IOException e) {
            Log.e(TAG,"Cannot load topic list",e);
        }
    }

    protected void updateBalance() {

        final LastUpdateInfo info = lastUpdateInfo();
        // WearLogic adjusts the balances for the elapsed-days info before the fields are drawn.
        logic.updateBalance(balances,info);

        // The three setField calls accumulate zeroCross, and maybeVibrate at the end consumes it.
        setField(day, balances.getDayBalance());
        setField(week, balances.getWeekBalance());
        setField(year, balances.getGlobalBalance());
        final String clockText = AMBIENT_DATE_FORMAT.format(new Date(now()));
        final boolean connected = mGoogleApiClient.isConnected();

        updateStatusIcon(connected);

        clock.setText(clockText);
        maybeVibrate();
    }

    private LastUpdateInfo lastUpdateInfo() {
        return new LastUpdateInfo(this).invoke(now(), lastUpdated, balances);
    }

    private boolean countingForward() {
        // Zero daily target means balances count up from zero rather than down from the target.
        return balances.getMsTodoPerDay() == 0;
    }

    private void updateStatusIcon(boolean connected) {
        if (balances.isOnClock()) {
            topic.setText(balances.getTopic());
        } else {
            final long onPauseFor = now() - balances.getLastAction();
            // Off the clock, shows the pause text with its duration for under 12 hours (43,200,000
            // ms), and the swipe instruction after that. For example, a last action 2 hours ago
            // shows the pause string plus the formatted 7,200,000 ms.
            if (onPauseFor < 12 * 60 * 60 * 1000L) {
                topic.setText(getString(R.string.pause) + OvertimeFormatter.formatTime(onPauseFor));
            }
            else {
                topic.setText(R.string.swipe_instruction);
            }
        }

        // When disconnected, the connecting symbol is appended to the work or rest symbol.
        if (connected) {
            if (balances.isOnClock()) {
                topic.setTextColor(undertime);
                note.setText(SYMBOL_WORK);
            } else {
                topic.setTextColor(grayed);
                note.setText(SYMBOL_REST);
            }
        } else {
            if (balances.isOnClock()) {
                topic.setTextColor(undertime);
                note.setText(SYMBOL_WORK + SYMBOL_CONNECTING);
            } else {
                topic.setTextColor(grayed);
                note.setText(SYMBOL_REST  + SYMBOL_CONNECTING);
            }
        }
    }

    long now() {
        // Zero or negative timeSet uses the real clock.
        return timeSet > 0 ? timeSet : System.currentTimeMillis();
    }

    private void setField(final TextView field,final long balance) {
        // Must run before setText, because it compares the text still displayed with the new
        // balance.
        zeroCross = zeroCross || logic.zeroCross(field.getText(),balance);
        final String text = OvertimeFormatter.formatOverTime(balances, balance);
        // Ambient draws white. Otherwise zero and positive balances use the overtime color and
        // negative ones use undertime.
        if (isAmbient()) {
            field.setTextColor(ambientWhite);
        }
        else if (balance >= 0) {
            field.setTextColor(overtime);
        } else {
            field.setTextColor(undertime);
        }

        field.setText(text);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed");
        try {
            // Uses request code 1 for the resolution activity. Any exception is logged.
            connectionResult.startResolutionForResult(this, 1);
        } catch (Exception e) {
            Log.e(TAG,"Resolution also failed");
        }
    }

    /**
     * @param topicName topic name of the record
     * @param newClock whether the watch clocks in
     */
    public void onTopicChangeFromWatch(final String topicName, final boolean newClock) {

        Log.i(TAG,"Topic change from watch, clocked in " + this.clock + " topic " + topicName);

        // Clocking in shows the new topic immediately, before the balances are updated.
        if (newClock) {
            Log.d(TAG,"Topic text set to " + topicName);
            topic.setText(topicName);
        }

        // Time on the old session is credited up to now before WearLogic changes the clock state,
        // so it isn't lost or given to the new topic.
        if (balances.isOnClock()) {
            final long diff = now() - lastUpdated;
            balances.advance(diff);
            Log.i(TAG, "Advancing balances " + OvertimeFormatter.formatTime(diff));
        }

        // Passes this activity as the IActionQueue. The baseline is then reset so the next tick
        // starts from this change.
        logic.onTopicChangeFromWatch(this, balances, topicName, newClock, now());
        setUpdatedNow();

        // Shows the connecting symbol until the next redraw, and connect() lets onConnected send
        // the log.
        updateStatusIcon(false);
        connect();
    }

    protected void connect() {
        mGoogleApiClient.connect();
    }

    @Override
    public void queueAction(final String topicName,final long time,final boolean clockin) {

        Log.i(TAG,"Queue " + topicName + ":" + everTalkedToPhone);

        // Before any phone contact the action is discarded rather than stored.
        if (everTalkedToPhone) {

            final Action action = new Action();
            action.setTime(time);
            action.setClockin(clockin);
            action.setTopic(topicName);
            actionLog.addAction(action);
        }
    }

    /**
     * Returns true whenever actions are queued, even if not connected or if the send fails. It
     * returns false only for an empty log. The log isn't cleared here; removal goes through the
     * confirmations that onDataChanged passes to actionLog.
     */
    public boolean serviceActionLog(final boolean connect) {
        boolean sent = true;
        if (actionLog.hasQueuedActions()) {

            try {
                // connect() is asynchronous, so this early return is the usual case. onConnected
                // calls back in without connecting.
                if (connect) {
                    connect();
                    if (!mGoogleApiClient.isConnected()) {
                        Log.i(TAG, "Not connected, return");
                        return sent;
                    }
                }

                final Collection<Action> actions = actionLog.getActions();
                Log.i(TAG,"Sending actions from the action log:" + actions.size());
                PutDataRequest putDataReq = PutDataRequest.create("/actions");
                putDataReq.setUrgent();
                // Sized at 64 bytes per action, for example 192 for three actions. The buffer
                // grows if that is too small.
                final ByteArrayOutputStream outBytes = new ByteArrayOutputStream(actions.size() * 64);
                DataOutputStream os = new DataOutputStream(outBytes);

                // Payload is the send time in seconds, the action count, each action, then the
                // daily target in ms.
                os.writeLong(now() / 1000L);
                os.writeInt(actions.size());
                for (Action action : actions) {
                    action.store(os);
                }

                os.writeLong(balances.getMsTodoPerDay()); // make sure phone knows about MS per day
                putDataReq.setData(outBytes.toByteArray());
                PendingResult<DataApi.DataItemResult> pendingResult =
                        wearableDataApi.putDataItem(mGoogleApiClient, putDataReq);
                sendingItems = true;

                pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(final DataApi.DataItemResult result) {
                        // Only a successful result clears sendingItems. A failure keeps phone
                        // balances from being adopted.
                        if(result.getStatus().isSuccess()) {
                            Log.d(TAG, "Action items sent: " + result.getDataItem().getUri());
                            sendingItems = false;
                        } else {
                            Log.e(TAG, result.toString());
                            sendingItems = true;
                        }
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "Failed to service action log", e);
            }
        } else {
            sent = false;
        }

        return sent;
    }


    /**
     *
     * Send immediate ping.
     * Check the flag to return topic list if it is necessary to return it.
     */
    public void connectAndPing(final boolean connect) {

        try {
            if (connect) {
                connect();
                if (!mGoogleApiClient.isConnected()) {
                    Log.i(TAG, "Not connected, return");
                    return;
                }
            }

            PutDataRequest putDataReq = PutDataRequest.create("/ping");
            putDataReq.setUrgent();

            // Asks the phone for the topic list only when the local list's hash differs from the
            // one recorded in the balances.
            ping.setNeedTopicList(topicList.getHashCode() != balances.getTopicListHash());
            Log.i(TAG,"Need topic list: " + ping.isNeedTopicList());
            putDataReq.setData(ping.toByteArray());

            // The pending result is ignored; failures only reach the catch block if the call
            // itself throws.
            wearableDataApi.putDataItem(mGoogleApiClient, putDataReq);

            Log.i(TAG, "ping");
        } catch (Exception e) {
            Log.w(TAG, "Failed to ping" ,e);
        }

    }

    protected boolean startTopicSelectorActivity() {
        try {
            storeState();
            Intent activityIntent = new Intent(this, TopicAcitivity.class);



            // The selector receives the serialized topics, the current topic only when clocked in,
            // and the daily target. An IOException here means it is not started.
            activityIntent.putExtra("topics", topicList.toByteArray());

            if (balances.isOnClock()) {
                activityIntent.putExtra("current", topic.getText());
            }
            activityIntent.putExtra("ms_todo", balances.getMsTodoPerDay());
            startActivityForResult(activityIntent, TOPIC_SELECT_REQUEST);
            Log.i(TAG, TopicAcitivity.class.getSimpleName() + " activity started");

        } catch (IOException e) {
            Log.e(TAG,"Failed to write the topic list",e);
        }

        return true;
    }

    protected boolean startOopsActivity() {
        storeState();
        Intent activityIntent = new Intent(this, HoursInputActivity.class);

        // The header depends on the clock state. "min" bounds the time the user can pick by the
        // action before the last one.
        activityIntent.putExtra("header", balances.isOnClock() ? R.string.missed_clock_in : R.string.missed_clock_out);
        activityIntent.putExtra("mode", HoursInputActivity.TIME);
        activityIntent.putExtra("min", balances.getPreLastAction());

        startActivityForResult(activityIntent, OOPS_REQUEST);
        Log.i(TAG, TopicAcitivity.class.getSimpleName() + " activity started");


        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, " rq " + requestCode + " rs " + resultCode);

        // Dispatches on the result code, not the request code.
        switch (resultCode) {
            case TopicAcitivity.TOPIC_CHANGE: {
                String select = data.getStringExtra("selected");

                final String selected;
                // With no selection, the current topic is kept and the clock goes out. With a
                // selection, the clock goes in on that topic.
                if (select == null) {
                    selected = balances.getTopic();
                }
                else {
                    selected = select;
                }

                Log.i(TAG,"Topic changed into " + select);
                // Credits the time since the last tick before the baseline moves to now.
                doTick();
                onTopicChangeFromWatch(selected,select != null);
                break;
            }
            case TopicAcitivity.TOPIC_SAME:
                Log.i(TAG, "Topic same");
                doTick();
                break;

            case OOPS_REQUEST: { //oops

                // Defaults to 0 when the extra is missing.
                final long backTill = data.getLongExtra("ch_time",0);
                Log.i(TAG,"Oops, last clock event shifted back for " + OvertimeFormatter.formatTime(balances.getLastAction() - backTill));
                handleOops(backTill);

                break;
            }

            case MS_PER_DAY_SET_REQUEST: {
                // -1 marks a missing extra, and any negative value is ignored.
                long msTodo = data.getLongExtra("ms_todo", -1);
                Log.i(TAG, "MS todo set " + msTodo);
                if (msTodo >= 0) {
                    balances.setMsTodoPerDay(msTodo);
                    calendar.setTimeInMillis(now());
                    // On a free day per WearLogic all balances start at zero. Otherwise they start
                    // at minus the target, for example 8 h gives -28,800,000 for day, week and
                    // global.
                    if (logic.free( calendar.get(Calendar.DAY_OF_WEEK)) ) {
                        balances.setDayBalance(0);
                        balances.setWeekBalance(0);
                        balances.setGlobalBalance(0);
                    } else {
                        balances.setDayBalance(- msTodo);
                        balances.setWeekBalance(- msTodo);
                        balances.setGlobalBalance(-msTodo);
                    }
                    setUpdatedNow();
                    updateBalance();
                }
                break;
            }
            case WEAR_SETTINGS_ACTIVITY_REQUEST: {
                // A missing extra keeps the current vibrate setting.
                boolean vibrate = data.getBooleanExtra(VIBRATE,balances.isVibrate());
                balances.setVibrate(vibrate);
                break;
            }
            default: {
                Log.e(TAG, "Unexpected result code " + resultCode);
            }
        }

        // Every result path, including unexpected codes, persists state.
        storeState();


    }

    void setUpdatedNow() {
        lastUpdated = now();
    }

    protected boolean handleOops(long backTill) {
        // Redraws first so WearLogic works on current balances. This always returns false.
        updateBalance();
        logic.handleOops(this, balances, backTill);
        connect();
        return false;
    }


    public Balances resetForTesting(final GoogleApiClient googleApiClientMock, final WearableDataApi wearableDataApi) {
        // Swaps in the given client and data API, then deletes the state file so onResume takes
        // the cold-start path. Returns the fresh Balances instance.
        mGoogleApiClient = googleApiClientMock;
        this.wearableDataApi = wearableDataApi;

        balances = new Balances();
        final File out = new File(getFilesDir(), BALANCES);
        out.delete();
        onResume();
        return balances;
    }

    public void setTime(final long time) {
        // Passing 0 restores the real clock.
        this.timeSet = time;
    }



    protected void maybeVibrate() {
        // Vibrates once (repeat -1) when vibration is enabled and a sign change was latched. The
        // latch is cleared either way.
        if (balances != null && balances.isVibrate() && zeroCross) {

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(Vibration.vibrationPattern, -1);
        }
        zeroCross = false;
    }

    private static class TicksHandler extends Handler {

        private MainActivityWear main;

        private long lastConnected;

        private TicksHandler(final MainActivityWear main) {
            this.main = main;
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_UPDATE_TIME runs tick, which schedules the next one itself.
            if (main != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        main.tick();
                        break;
                    case MSG_RECONNECT:
                        // Reconnects when actions are pending or more than 20 minutes (1,200,000
                        // ms) have passed. lastConnected starts at 0, so the first check on a real
                        // clock reconnects. The message re-arms itself every minute either way.
                        if (main.actionLog.hasQueuedActions() || main.now() - lastConnected > 20 * 60 * 1000L) {
                            main.mGoogleApiClient.reconnect();
                            lastConnected = main.now();
                        }
                        sendEmptyMessageDelayed(MSG_RECONNECT,UPDATE_INTERVAL);
                        break;
                }
            }
        }
    };

    private void startSettingsActivity() {
        storeState();
        Intent activityIntent = new Intent(this, WearSettingActivity.class);

        // Passes the current vibrate flag so the settings screen starts from it.
        activityIntent.putExtra(VIBRATE,balances.isVibrate());

        startActivityForResult(activityIntent, WEAR_SETTINGS_ACTIVITY_REQUEST);
        Log.i(TAG, WearSettingActivity.class.getSimpleName() + " activity started");

    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal means the X speed dominates, for example -1200 vs 300 is horizontal.
            boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);

            Log.d(TAG, "onFling: " + velocityX + ' '  + velocityY + ' ' + horizontal);
            boolean result = false;
            // In ALONE builds a vertical fling opens the oops screen when upward (negative
            // velocity) and settings when downward. Otherwise a leftward X velocity opens the
            // selector. Returning true only when something starts lets other gestures reach the
            // views.
            if (ALONE && !horizontal) {
                if (velocityY < 0) {
                    startOopsActivity();
                } else {
                    startSettingsActivity();
                }
                result = true;
            } else {
                if (velocityX < 0) {
                    startTopicSelectorActivity();
                    result = true;
                }
            }
            return result;
        }
    }
}
