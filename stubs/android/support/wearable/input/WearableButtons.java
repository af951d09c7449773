/*
 * Stand-in for the Wear support library's WearableButtons: how many hardware buttons the watch has.
 * No watch hardware is here, so the count is a setting: the Java system property "wear.buttons",
 * else 1 (a watch with a single stem button).
 */
package android.support.wearable.input;

import android.content.Context;

public final class WearableButtons {
    private WearableButtons() {
    }

    public static int getButtonCount(Context context) {
        return Integer.getInteger("wear.buttons", 1);
    }
}
