/*
 * A watch screen with hour and minute pickers, working in one of two modes chosen by the MODE
 * extra. In TIME_TODO mode it shows the daily target from MS_TODO as weekly hours over five work
 * days. It returns the chosen weekly value divided back into milliseconds per day, with result
 * code 779. In TIME mode it picks a clock time today between the MIN extra and now, and returns it
 * under CHANGED_TIME with code 780. An out-of-range pick snaps the pickers back and keeps the
 * screen open. The OK button changes background when the pickers rest on a range edge.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.Calendar;

public class HoursInputActivity extends Activity {
    public static final int TIME_TODO = 0;
    public static final String MS_TODO = "ms_todo";
    public static final String MODE = "mode";
    public static final String CHANGED_TIME = "ch_time";
    public static final int TIME = 1;
    public static final String MIN = "min";
    public static final String HEADER = "header";
    private static final String TAG = "overtime.wear.hours";
    private static final long WORK_DAYS_PER_WEEK = 5;
    private NumberPicker hrs, min;
    private Button button;
    /**
     * The values -1 and 61 lie outside 0..59, so in TIME_TODO mode no minute ever matches them in
     * setColor. TIME mode overwrites them with real bounds.
     */
    int maxMin = 61, minMin = -1;
    int maxHrs = 25, minHrs = -1;
    Drawable defaultColor;
    long minimum;
    int mode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureShape();
        Intent intent = getIntent();


        hrs = (NumberPicker) findViewById(R.id.sethours);
        min = (NumberPicker) findViewById(R.id.setmins);
        hrs.setMinValue(0);
        int vHrs, vMins;
        mode = intent.getIntExtra(MODE, TIME_TODO);
        if (mode==TIME_TODO) {

            hrs.setMaxValue(120);
            // Example: MS_TODO of 28,800,000 (8 h a day) times 5 is 144,000,000 ms, which is 2,400
            // minutes, shown as 40 h 00 min.
            long inMins = intent.getLongExtra(MS_TODO, 0)*WORK_DAYS_PER_WEEK /*days*/ / 60000;
            vHrs = (int) (inMins / 60);
            vMins = (int) (inMins % 60);
            minutesFree();
        }else {
            Calendar c = Calendar.getInstance();
            vHrs = c.get(Calendar.HOUR_OF_DAY);
            vMins = c.get(Calendar.MINUTE);
            // Without a MIN extra the lower bound is the current instant, so the hour range
            // shrinks to the present hour.
            minimum=intent.getLongExtra(MIN, c.getTimeInMillis());

            c.setTimeInMillis(minimum);
            maxHrs=vHrs;
            maxMin=vMins;
            minHrs = c.get(Calendar.HOUR_OF_DAY);
            hrs.setMaxValue(maxHrs);
            hrs.setMinValue(minHrs);
            minMin = c.get(Calendar.MINUTE);
            // When the start and end share an hour, the minutes are limited to the span between
            // them. Otherwise the minutes stay free until the hour listener narrows them.
            if (hrs.getMinValue() == hrs.getMaxValue()) {
                min.setMinValue(minMin);
                min.setMaxValue(maxMin);
            } else {
                minutesFree();
            }
        }
        hrs.setValue(vHrs);
        min.setValue(vMins);


        hrs.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Minutes narrow at a boundary hour: they stop at maxMin on the top hour and start
                // at minMin on the bottom hour.
                // In TIME_TODO mode the sentinels -1 and 61 fall back to 0 and 59.
                if (newVal == hrs.getMaxValue()) {
                    min.setMinValue(0);
                    min.setMaxValue(Math.min(maxMin, 59));
                } else if (newVal == hrs.getMinValue()) {
                    min.setMinValue(Math.max(minMin, 0));
                    min.setMaxValue(59);
                } else {
                    minutesFree();
                }
                setColor();
            }
        });
        min.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                setColor();

            }
        });
        button = (Button) findViewById(R.id.ok);
        defaultColor = button.getBackground();

        button.setOnClickListener(new View.OnClickListener()

                                  {
                                      @Override
                                      public void onClick(View v) {
                                          Intent intent = new Intent();
                                          if (mode==TIME_TODO) {
                                              intent.putExtra(MS_TODO, getSelectedValueMs());
                                              setResult(779, intent);
                                          } else {
                                              // getAsTime uses today's date with the picked hour
                                              // and minute, but keeps the current seconds and
                                              // milliseconds.
                                              long t = getAsTime();
                                              // A time later than now resets the pickers to the
                                              // upper bound without finishing.
                                              if (t>System.currentTimeMillis()) {
                                                  hrs.setValue(maxHrs);
                                                  min.setValue(maxMin);
                                                  return;
                                              }
                                              // The minimum's own minute counts as in range,
                                              // whatever the current seconds.
                                              if (t < minimum - minimum % 60000) {
                                                  hrs.setValue(minHrs);
                                                  min.setValue(minMin);
                                                  return;
                                              }
                                              // Example: a minimum of 10:15:40 and a pick of 10:15
                                              // at current seconds 12 gives 10:15:12. That passes
                                              // the 10:15:00 floor and is then raised to 10:15:40
                                              // here, so the result never precedes the minimum.
                                              intent.putExtra(CHANGED_TIME, Math.max(t, minimum));
                                              setResult(780, intent);
                                          }
                                          Log.d(TAG, "Finishing with new result");
                                          finish();
                                      }
                                  }

        );
        // A positive HEADER extra is used as a string resource id for the button label.
        int header = getIntent().getIntExtra(HEADER, 0);
        if (header > 0) {
            button.setText(header);
        }


    }

    /**
     * Highlights the button when the pickers sit exactly on the upper or the lower bound.
     */
    private void setColor() {
        int h = hrs.getValue();
        int m = min.getValue();
        Drawable color;
        if (h == hrs.getMaxValue() && m == maxMin
                || h == hrs.getMinValue() && m == minMin)
            color = getResources().getDrawable(R.drawable.activity_button_3);
        else
            color = defaultColor;
        button.setBackground(color);
    }

    private void minutesFree() {
        min.setMinValue(0);
        min.setMaxValue(59);
    }

    protected long getAsTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, min.getValue());
        c.set(Calendar.HOUR_OF_DAY, hrs.getValue());
        return c.getTimeInMillis();
    }

    protected long getSelectedValueMs() {

        // Example: 40 h 00 min is 144,000,000 ms divided by 5, giving 28,800,000 ms per day, which
        // reverses the conversion in onCreate.
        long msPerDay = (min.getValue() * 60000L + hrs.getValue() * 3600000L) / WORK_DAYS_PER_WEEK;
        return msPerDay;
    }

    /**
     * Runs before the pickers are looked up, since findViewById needs the content view to be set.
     */
    private void configureShape() {
        Configuration conf = getResources().getConfiguration();
        //Determine whether the screen is round and inflate the layout based on it
        if (conf.isScreenRound()) {
            Log.i(TAG, "Round");
            setContentView(R.layout.round_activity_hours_input);
        } else {
            Log.i(TAG, "Rect");
            setContentView(R.layout.rect_activity_hours_input);
        }
    }
}
