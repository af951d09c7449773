/*
 * Stand-in for the Play services client API's PendingResult. The stand-in services answer at once
 * (all their work is in this process), so the result is known when the PendingResult is made;
 * setResultCallback still hands it over later, on the main looper, as a callback of the real one
 * arrives.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
