/*
 * Stand-in for the Wear support library's WearableActivity: an Activity that may be put in ambient
 * mode. The watch's system calls onEnterAmbient/onUpdateAmbient/onExitAmbient (there is no such
 * system here; a test calls them); ambient mode is entered only once setAmbientEnabled was called.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;
    private boolean ambient;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = ambientEnabled;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        ambient = false;
    }
}
