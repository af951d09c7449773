/*
 * Plays VibrationPattern.expandedPattern once on the device vibrator; the -1 index means no
 * repeat.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class Vibrations {

    public static void vibrate(Activity context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationPattern.expandedPattern, -1);
    }
}
