/*
 * Stand-in for the Play services client API's Result: the outcome of a call, carrying a Status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
