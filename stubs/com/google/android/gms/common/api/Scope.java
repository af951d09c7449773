/*
 * Stand-in for the Play services client API's Scope: an OAuth scope a client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
