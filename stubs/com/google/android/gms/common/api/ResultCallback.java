/*
 * Stand-in for the Play services client API's ResultCallback: told the Result of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
