/*
 * Shows a vibrate checkbox, set from the "vibrate" extra (false when absent). The OK button
 * returns its state with result code 781 and closes. The layout is picked by screen shape before
 * setContentView.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

public class WearSettingActivity extends Activity {
	private static final String TAG = "wear.settings";
	private boolean round;
	private CheckBox cbVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout = configureShape();
		
		setContentView(layout);
		
		// Must follow setContentView, since the checkbox lives in the chosen layout.
		cbVibrate = (CheckBox) findViewById(R.id.vibrate);

		Intent intent = getIntent();
		boolean vibrate = intent.getBooleanExtra("vibrate", false);
		
		cbVibrate.setChecked(vibrate);
		
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("vibrate", cbVibrate.isChecked());
				setResult(781, result);
				finish();
			}
		});

	}
	
    /**
     * Also sets the round field as a side effect.
     */
    private int configureShape() {
    	int layout = 0;
		Configuration conf = getResources().getConfiguration();
		round = conf.isScreenRound();
		
		if (round) {
			Log.i(TAG,"Round");
			layout = R.layout.round_activity_wear_setting;
		} else {
			Log.i(TAG, "Rect");
			layout = R.layout.rect_activity_wear_setting;
		}
		return layout;		
	}

}
