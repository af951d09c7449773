/*
 * Edits one time entry: its start and end times and its topic. Start and end come from the from
 * and to extras, with the end pulled back into the start's day. The spinner lists the sorted texts
 * of the non-special buttons followed by the unlisted label. Confirming returns code 3001 with
 * topic, buttonId and parsed times, and choosing the unlisted label first asks for a typed name.
 * Delete returns 3002 with buttonId, and cancel returns RESULT_CANCELED.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class EditEntryActivity extends Activity {

    protected final TaskDatabase helper = new TaskDatabase(this);
    private TextView startTimeView;
    private TextView endTimeView;

    /**
     * Compares only the day-of-month fields. When they differ, the end becomes 23:59:59 on the
     * start's day, keeping the start's milliseconds, so a 22:00 start with a 01:30 next-day end
     * ends at 23:59:59 on the same day.
     */
    private long clampEndToSameDay(long fromTime, long toTime) {// if it's not the same day, make it end the same day
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(toTime);
        final int dayEnd = day.get(Calendar.DAY_OF_MONTH); // make it end the same day it starts
        day.setTimeInMillis(fromTime);
        if (dayEnd != day.get(Calendar.DAY_OF_MONTH)) {
            day.set(Calendar.SECOND, 59); day.set(Calendar.MINUTE, 59); day.set(Calendar.HOUR_OF_DAY, 23);
            toTime = day.getTimeInMillis();
        }
        return toTime;
    }

    /**
     * The unlisted label is appended after sorting so it always stays the last option; buttons
     * without text are skipped.
     */
    protected ArrayList<String> getTopicOptions() {
        ArrayList<String> sel = new ArrayList<String>();
        for (ActivityButton b:ActivityButton.buttons.values()) {
            if (!b.isSpecialButton()) {
                String text = b.getText();
                if (text != null) {
                    sel.add(text);
                }
            }
        }
        Collections.sort(sel);

        sel.add(unlistedLabel);

        return sel;
    }

    private String unlistedLabel;
    private DateTimePicker timeHelper;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_entry_activity);
    	unlistedLabel = getString(R.string.unlisted_entry);

        timeHelper = new DateTimePicker(this);

        final Intent intent = getIntent();
        String oldTopic = intent.getStringExtra("topic");
        startTimeView = (TextView)findViewById(R.id.addEntryStartTime);
        endTimeView = (TextView)findViewById(R.id.addEntryEndTime);
        // Missing extras default to the current time, so both pickers then start at now.
        final long from = intent.getLongExtra("from", System.currentTimeMillis());
        final long to = clampEndToSameDay(from, intent.getLongExtra("to", System.currentTimeMillis()));

        timeHelper.createTimePicker(startTimeView, from);
        timeHelper.createTimePicker(endTimeView, to);

        final Spinner topicSelector = (Spinner)findViewById(R.id.topic_selector);
        final ArrayList<String> topics = getTopicOptions();
        // An old topic that is not among the options is appended after the unlisted label so
        // setSelection below can find it.
        if (!topics.contains(oldTopic))
            topics.add(oldTopic);
		topicSelector.setAdapter(new ArrayAdapter<String>(this, R.layout.topic_sel_spinner, topics));
        topicSelector.setSelection(topics.indexOf(oldTopic));

		findViewById(R.id.add_entry_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				EditEntryActivity.this.setResult(RESULT_CANCELED, resultIntent);
				finish();
			}
		});

		findViewById(R.id.rename_entry).setOnClickListener(new View.OnClickListener() {
			// Builds the 3001 result and closes the activity; the times are read from the pickers
			// at this moment, so edits made to them are included.
			private void returnTopic(final String rename, long from, long to){
				Intent resultIntent = new Intent();
				resultIntent.putExtra("topic", rename);
				resultIntent.putExtra("buttonId", intent.getIntExtra("buttonId", -1));
				resultIntent.putExtra("from", timeHelper.parseTimeInto(startTimeView, from));
				resultIntent.putExtra("to", timeHelper.parseTimeInto(endTimeView, from));

				Log.i("overtime.EditButton", "Returning " + rename);
				EditEntryActivity.this.setResult(3001, resultIntent);
				finish();
			}
			@Override
			public void onClick(View v) {
				// The spinner position indexes the same topics list given to the adapter, so it
				// maps straight back to the topic text.
				String rename = topics.get(topicSelector.getSelectedItemPosition());
				if (unlistedLabel.equals(rename)) {
					// ask the user
					AlertDialog.Builder builder = new AlertDialog.Builder(EditEntryActivity.this);
					builder.setTitle(R.string.enter_topic_name);

					final EditText text = new EditText(EditEntryActivity.this);
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					builder.setView(text);
					builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty name does nothing beyond closing the dialog, which leaves
							// the activity open with no result set.
							String rename = text.getText().toString();
							if (rename.length() > 0)
								returnTopic(rename, from, to);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
				} else returnTopic(rename, from, to);
			}// onClick rename
		});
		findViewById(R.id.delete_entry).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("buttonId", intent.getIntExtra("buttonId", -1));

				EditEntryActivity.this.setResult(3002, resultIntent);
				finish();
			}// onClick delete
		});
	}



}
