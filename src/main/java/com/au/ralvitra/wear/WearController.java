package com.au.ralvitra.wear;

import android.os.Bundle;

import com.au.ralvitra.Progress;

import java.util.Set;

/**
 * Device-agnostic way how the host app interacts with the controller.
 * Primary purpose - convenience of use in releases without watch support.
 *
 */

public interface WearController {
    /**
     * WatchConnector reports CONNECTED only on data receipt, and IRRELEVANT both without an
     * adapter and with a connected node.
     */
    enum WatchStatus {
        BLUETOOTH_OFF, WATCH_OFF, IRRELEVANT, CONNECTED;
    }

    public void saveState(Bundle outState);
    public void attach(Progress p);
    public void loadConfirmations(Set<String> preferences);
    public void restoreState(Bundle savedInstanceState);
    public void reconnect();
    public void onPause();
    public void refreshWakeLock();
    public void onDestroy();
    /**
     * Entries are "uuid:millis" strings that loadConfirmations accepts back.
     */
    public Set<String> getConfirmations();
    public void discoverNodes();
}
