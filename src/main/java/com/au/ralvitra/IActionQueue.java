/*
 * A callback for recording a clock-on or clock-off for a topic at a given time.
 */
package com.au.ralvitra;

public interface IActionQueue {
    void queueAction(String what, long time, boolean clockOn);
}
