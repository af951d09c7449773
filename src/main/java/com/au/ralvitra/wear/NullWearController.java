package com.au.ralvitra.wear;

import android.os.Bundle;

import com.au.ralvitra.Progress;

import java.util.Set;

/**
 * Class which does nothing but implements the {@link WearController} interface. Which allows
 * to disable all kind of wearable support easily.
 *
 */

public class NullWearController implements WearController {
    @Override
    public void saveState(Bundle outState) {
        // nothing
    }

    @Override
    public void attach(Progress p) {
        // nothing
    }

    @Override
    public void loadConfirmations(Set<String> preferences) {
        // nothing
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // nothing
    }

    @Override
    public void reconnect() {
        // nothing
    }

    @Override
    public void onPause() {
        // nothing
    }

    @Override
    public void refreshWakeLock() {
        // nothing
    }

    @Override
    public void onDestroy() {
        // nothing
    }

    @Override
    public Set<String> getConfirmations() {
        // Returns null rather than an empty set, so callers must check for null before iterating.
        // WatchConnector.loadConfirmations accepts null and does nothing with it.
        return null;
    }

    @Override
    public void discoverNodes() {
        // nothing
    }
}
