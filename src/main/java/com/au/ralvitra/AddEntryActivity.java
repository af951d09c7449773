/*
 * Lets the user add a time entry for a topic, either one span on a single date (start time, end
 * time and an editable duration) or a range of whole days, each filled with the daily target.
 * onCreate reads the weekly hours and morning time from the "settings" preferences, fills the
 * topic spinner from the static ActivityButton registry, and links the views so that changing a
 * time refreshes the duration and editing the duration refreshes the end time. The multipleDays
 * flag, set from the checkbox, decides both which views are shown and how the Add handler reads
 * and stores the timestamps. Add writes through Timeline.addTime and finishes with result 4000;
 * Cancel finishes with RESULT_CANCELED.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.au.ralvitra.db.Timeline;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class AddEntryActivity extends Activity
{
    /**
     * Defaults to 8:00 and is replaced in onCreate from the "morning_time" preference; atMorning
     * uses it for the Morning and Full day buttons and for every multi-day entry.
     */
    private int morningHour = 8, morningMinute = 0;
    private EditText durationField;
    private boolean multipleDays;
    private CheckBox multipleDaysBox;
    
    private View addDayButton, addHalfButton;
    private TextView startTimeView, endTimeView;
    private TextView startDateView, endDateView;
    private Button morningButton;
    private String unlistedTopic;
    private String vacationTopic;
    private DateTimePicker timeHelper;
    protected Timeline entryStore;
    
    // Just simple helper to create a calendar representing the given day at the
    // morning hour:minute
    private Calendar atMorning(long millis) {
        // Keeps the local date of millis, replaces hour and minute and zeroes the seconds;
        // milliseconds are not cleared, so 14:37:12.345 becomes 08:00:00.345 on the same day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, morningHour);
        c.set(Calendar.MINUTE, morningMinute);
        c.set(Calendar.SECOND, 0);
        return c;
    }
    
    private void applyMorningStart() {
        // Only the start and end time views change; the start date stays, and the duration field
        // is then recomputed from the new times.
        long addTime = timeHelper.parseDateTime(startDateView, startTimeView);
        Calendar morning = atMorning(addTime);
        Log.i("overtime.AddAct", "Morning calendar " + morning.getTime());
        
        startTimeView.setText(timeHelper.timeFormat.format(morning.getTime()));
        
        // The end is morning plus the daily target, so with a daily target of 8 hours and morning
        // 8:00 the end shows 16:00.
        Date end = new Date(morning.getTimeInMillis() + entryStore.getDailyTarget());
        endTimeView.setText(timeHelper.timeFormat.format(end));
        updateDurationField();
    }
    
    private void updateEndTime() {
        // End shown is the parsed start plus whatever duration the digits in the field parse to,
        // so editing the duration moves the end time, never the start.
        long addTime = timeHelper.parseDateTime(startDateView, startTimeView);
        String timeString = DigitTimeKeyListener.readDigits(durationField);
        long duration = Timeline.parseTime(timeString, false);
        timeHelper.showTime(endTimeView, addTime + duration);
    }
    
    private long defaultStartTime() {
        // A missing "from" extra gives -1, so both an absent and a non-positive value fall back to
        // the default below.
        long startTime = getIntent().getLongExtra("from", -1);
        if (startTime <= 0) {
            // Default adds will start from the last stored time where possible.
            long lastTime = entryStore.getLastAction();

            long now = System.currentTimeMillis();
            startTime = now;
            // A last action of 0 is taken as no stored action, leaving the start at now.
            if (lastTime != 0) {

                // Only used if it is before 18:00 and less than 30 days ago
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTimeInMillis(lastTime);                
                // 2.592e9 ms is 30 days; a last action 3 days ago at 17:30 is reused, while one at
                // 18:05 or 31 days ago leaves the start at now.
                if (startTimeCal.get(Calendar.HOUR_OF_DAY) < 18 && now - lastTime < 2.592e9)
                    startTime = lastTime;
            }
        }
        return startTime;
    }
    
    /**
     * Multi-day mode shows only the two dates; single-day mode shows the start date and both
     * times, with the end date INVISIBLE so it still takes up its space.
     */
    private void updateLayoutForMode() {
        TextView timeLabel = (TextView)findViewById(R.id.duration_label);

        if (multipleDays) {
            startTimeView.setVisibility(View.GONE);
            endTimeView.setVisibility(View.GONE);
            startDateView.setVisibility(View.VISIBLE);
            endDateView.setVisibility(View.VISIBLE);

            durationField.setVisibility(View.GONE);
            timeLabel.setVisibility(View.GONE);

            addDayButton.setVisibility(View.GONE);
            addHalfButton.setVisibility(View.GONE);
        } else {
            startTimeView.setVisibility(View.VISIBLE);
            endTimeView.setVisibility(View.VISIBLE);
            startDateView.setVisibility(View.VISIBLE);
            endDateView.setVisibility(View.INVISIBLE);

            addDayButton.setVisibility(View.VISIBLE);
            addHalfButton.setVisibility(View.VISIBLE);
            durationField.setVisibility(View.VISIBLE);
            timeLabel.setVisibility(View.VISIBLE);

            // The duration is only derived from times in single-day mode, so it is refreshed when
            // switching back.
            updateDurationField();
        }
    }
    
    private void updateDurationField() {
        if (!multipleDays) {
            // The end time is read against the start date, so an end before the start, such as
            // 22:00 to 01:00, gives a negative span and clears the field instead of wrapping to
            // the next day.
            long startStamp = timeHelper.parseDateTime(startDateView, startTimeView);
            long durationTime = timeHelper.parseDateTime(startDateView, endTimeView) - startStamp;
            if (durationTime >= 0)
                durationField.setText(Timeline.formatTime(durationTime));
            else
                durationField.setText("");
        }
    }

    /**
     * Takes every non-special button in the registry whose getText is non-null, so hidden or blank
     * buttons are left out and duplicate topics stay; the vacation topic is put first and the
     * unlisted entry last, after sorting.
     */
    protected ArrayList<String> buildTopicList() {
        ArrayList<String> allTopics = new ArrayList<String>();
        for (ActivityButton button : ActivityButton.buttons.values()) {
            if (!button.isSpecialButton()) {
                String current = button.getText();
                if (current != null)
                    allTopics.add(current);
            }
        }
        
        Collections.sort(allTopics);
        allTopics.add(0, vacationTopic);
        allTopics.add(unlistedTopic);
        return allTopics;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_entry);
        
        // The unlisted entry string is compared against the selection in the Add handler to decide
        // whether to prompt for a name.
        unlistedTopic = getString(R.string._unlisted_entry_);
        vacationTopic = getString(R.string.vacation);

        // Target hours from the settings
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        entryStore = new Timeline(this);
        // The default is 42 hours in milliseconds; it has to be set before any getDailyTarget call
        // made by the buttons below.
        long tgt = sp.getLong("set_hours", 60 * 60 * 1000 * 42L);
        entryStore.setHoursPerWeek(tgt);    
        
        String morningTimeStr = sp.getString("morning_time", "8:00");
        // A value without a colon or with non-numeric parts throws, and the handler then writes
        // 8:00 back to the preferences so the next launch parses cleanly.
        try {
            String[] morningTime = morningTimeStr.split(":");
            morningHour = Integer.parseInt(morningTime[0]);
            morningMinute = Integer.parseInt(morningTime[1]);
        } catch (Exception e) {
            Log.e("overtime.AddAct", "Cannot parse the morning time [" + morningTimeStr + "]", e);
            sp.edit().putString("morning_time", "8:00").apply();

            // Some defaults
            morningHour = 8;
            morningMinute = 0;
            morningTimeStr = "8:00";
        }        
        
        // Allows us to keep track of date and time independently and reusably
        timeHelper = new DateTimePicker(this);        
        multipleDaysBox = (CheckBox)findViewById(R.id.multipleDays);

        startTimeView = (TextView) findViewById(R.id.addEntryStartTime);
        endTimeView = (TextView) findViewById(R.id.addEntryEndTime);
        startDateView = (TextView) findViewById(R.id.addEntryStartDate);
        endDateView = (TextView) findViewById(R.id.addEntryEndDate);

        // The end defaults to the "to" extra or, if absent, one hour after the chosen start.
        long startTime = defaultStartTime();        
        long endTime = getIntent().getLongExtra("to", startTime + 60 * 60 * 1000);
        timeHelper.createTimePicker(startTimeView, startTime);       
        timeHelper.createTimePicker(endTimeView, endTime);
        
        timeHelper.createDatePicker(startDateView, startTime);
        timeHelper.createDatePicker(endDateView, endTime);

        // Find out the elements in all of the buttons
        final Spinner topicSelector = (Spinner)findViewById(R.id.topic_selector);
        // The topic list is built once here, so buttons changed later are not reflected while this
        // screen is open.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.topic_sel_spinner, buildTopicList()); 
        topicSelector.setAdapter(spinnerArrayAdapter); 
        
        durationField = (EditText) findViewById(R.id.duration_time);
        DigitTimeKeyListener.applyTo(durationField);
        
        multipleDaysBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the checkbox itself, which holds the same value as isChecked.
                multipleDays = multipleDaysBox.isChecked();
                updateLayoutForMode();
            }
        });
        
        findViewById(R.id.addEntryCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });
        
        findViewById(R.id.addEntryAdd).setOnClickListener(new View.OnClickListener() {

            // Writes the entry and finishes; returning early on a detected overlap leaves the
            // screen open with nothing written.
            private void addEntry(String topic, long startTimestamp, long endTimestamp) {
                if (multipleDays) {
                    long dailyTarget = entryStore.getDailyTarget();

                    // Detect if there are already entries in between these two dates.
                    // Not a guarantee that this is free of duplicates but it's indicative of it
                    Calendar c = atMorning(endTimestamp);
                    c.add(Calendar.SECOND, 55);
                    long endStamp = c.getTimeInMillis();
                    int endDay = c.get(Calendar.DAY_OF_YEAR);

                    c = atMorning(startTimestamp);
                    if (endDay != c.get(Calendar.DAY_OF_YEAR)) {
                        // Checks totals from the first morning up to the last day's morning plus
                        // one daily target, the span the loop would fill; any positive total stops
                        // the whole add.
                        long dayTotals = entryStore.getTotalBetween(c.getTimeInMillis(), endStamp
                                + dailyTarget);
                        if (dayTotals > 0) {
                            Log.i("overtime.AddAct", "There are already entries in this range");
                            Toast.makeText(AddEntryActivity.this, R.string.date_range_entries,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Loop through each day and add the entries, skipping weekends. Each step
                        // goes to the next day's morning, so a daylight saving change keeps the time.
                        for (long dayStart = c.getTimeInMillis(); dayStart < endStamp; dayStart = atMorning(dayStart + DateUtils.DAY_IN_MILLIS).getTimeInMillis()) {
                            c.setTimeInMillis(dayStart);
                            if (entryStore.isWeekend(c))
                                continue;
                            entryStore.addTime(topic, dayStart, dailyTarget);
                        }
                    }
                    else {
                        // We are entering, say, vacation for the same day
                        entryStore.addTime(topic, c.getTimeInMillis(),
                                dailyTarget);
                    }
                }
                else {
                    // Single day: add the topic for the chosen period
                    long duration = endTimestamp - startTimestamp;
                    entryStore.addTime(topic, startTimestamp, duration);
                    Log.i("overtime.AddAct", "Topic added");
                }
                
                // 4000 is the result code returned for a successful add, with an empty intent.
                setResult(4000, new Intent());
                finish();
            }
            
            /*
             * Insert the new entry, asking for a topic name when the unlisted entry is selected
             */
            @Override
            public void onClick(View v)
            {
                // In single-day mode the end time is parsed onto the start's date; in multi-day
                // mode the end date view is used and its time is later replaced by atMorning.
                long startTimestamp = timeHelper.parseDateTime(startDateView, startTimeView);
                long endTimestamp = multipleDays ? timeHelper.parseDateTime(endDateView, endTimeView)
                        : timeHelper.parseTimeInto(endTimeView, startTimestamp);

                // Equal timestamps pass, so a zero-length single-day entry can be added.
                if (startTimestamp > endTimestamp) {
                    Toast.makeText(AddEntryActivity.this, R.string.negative_times, Toast.LENGTH_LONG).show();
                    return;
                }

                String topic = topicSelector.getSelectedItem().toString();
                if (unlistedTopic.equals(topic)) {
                    // Copied into finals so the dialog callback can capture them; the add then
                    // runs only when the user confirms.
                    final long finalStartTimestamp = startTimestamp;
                    final long finalEndTimestamp = endTimestamp;

                    AlertDialog.Builder alert = new AlertDialog.Builder(AddEntryActivity.this);
                    alert.setTitle(R.string.enter_topic_name);
                    final EditText input = new EditText(AddEntryActivity.this);
                    alert.setView(input);
                    alert.setPositiveButton(R.string.add_entry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString();
                            // An empty name closes the dialog without adding and leaves the screen
                            // open; any non-empty text, even only spaces, is accepted.
                            if (value.length() > 0) {
                                addEntry(value, finalStartTimestamp, finalEndTimestamp);
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int whichButton) {
                            di.cancel();
                        }
                    });
                    alert.show();
                    
                } else addEntry(topic, startTimestamp, endTimestamp); 
            }
        });

        // Quick add of a full day.
        addDayButton = findViewById(R.id.addDay);
        addDayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // applyMorningStart overwrites the duration field from the new times, and
                // updateEndTime then sets the end from start plus that duration, giving morning to
                // morning plus the daily target.
                durationField.setText(Timeline.formatTime(entryStore.getDailyTarget()));
                applyMorningStart();
                updateEndTime();
            }
        });

        // Quick add of half a day.
        addHalfButton = findViewById(R.id.addHalf);
        addHalfButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keeps the current start; with an 8 hour target, a 13:00 start gives a 4:00
                // duration and a 17:00 end.
                durationField.setText(Timeline.formatTime(entryStore.getDailyTarget() / 2));
                updateEndTime();
            }
        });

        // Sets the start time to the configured morning time
        morningButton = (Button) findViewById(R.id.morning);
        morningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyMorningStart();
            }
        });
        // Shows the morning time string as read, or 8:00 if it failed to parse.
        morningButton.setText(morningTimeStr);

        // Has to run after durationField and both quick-add buttons are assigned, since it changes
        // their visibility.
        updateLayoutForMode();

        durationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                updateEndTime();
                return false; // Action allowed to continue normally, 
                // whatever that is.
            }
        });
        
        // Any date or time picker change recomputes the duration; in multi-day mode
        // updateDurationField does nothing.
        timeHelper.setChangeListener(new Runnable() {
            @Override
            public void run() {
                updateDurationField();
            } 
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_entry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings)
            return true;
        
        return super.onOptionsItemSelected(item);
    }
}
