/*
 * Formats millisecond balances as signed hours:minutes, and switches to days plus hours:minutes
 * once a balance passes a full day. A day is the daily target, or 24 hours when the target is
 * between 1 and 999 ms. NO_DISPLAY yields an empty string.
 */
package com.au.ralvitra;

import android.text.format.DateUtils;

public class OvertimeFormatter {
    public static final long NO_DISPLAY = -99;

    public static String formatTime(long time) {
        long s = Math.abs(time) / 1000;
        // Values above -999 print without a minus sign, so anything less than a second below zero
        // reads as 0:00.
        return String.format("%s%d:%02d", (time > -999 ? "" : "-"), s / 3600, (s % 3600) / 60);
    }

    public static String formatOverTime(Balances balances, long time) {
        String s;
        if (time == NO_DISPLAY) {
            s = "";
        } else if (balances.getMsTodoPerDay() == 0) {
            s = formatTime(time);
        } else {

            long msPerDay;
            if (balances.getMsTodoPerDay() <= 999) msPerDay = DateUtils.DAY_IN_MILLIS;
            else msPerDay = balances.getMsTodoPerDay();

            long days = time / msPerDay;
            // Example: a target of 28,800,000 ms and a time of 36,000,000 gives 1 day with
            // 7,200,000 ms left, shown as 1d 2:00. A time of exactly one target prints as 8:00.
            if (Math.abs(time) == msPerDay || days == 0) {
                s = formatTime(time);
            } else {
                long seconds = (Math.abs(time - days * msPerDay) / 1000);
                s = String.format("%dd %d:%02d", days, seconds / 3600, (seconds % 3600)
                        / 60);
            }
        }
        return s;
    }
}
