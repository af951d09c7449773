/*
 * Edits the topic name of one button and hands it back to the caller. The text field starts with
 * the topic extra or, when that is missing, with the last saved topic prefix. On confirm the input
 * is forced into a prefix-dash form, the prefix is saved for next time, and the result carries
 * topic, buttonId and a cascade flag from the rename-older checkbox. Cancel and move return only
 * the buttonId, under RESULT_CANCELED and code 2002.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class EditButtonActivity extends Activity {

	protected EditText topicInput;
	protected CheckBox renameOlderBox;

    /**
     * Returns the text up to and including the first dash, so abc-def gives abc-; with no dash, or
     * with a dash at index 0, the whole topic is returned unchanged.
     */
    private String getTopicPrefix(String topic) {
        int dashIndex = topic.indexOf('-');
        if (dashIndex > 0) {
            topic = topic.substring(0, dashIndex + 1);
        }
        return topic;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_button_activity);

        renameOlderBox = (CheckBox)findViewById(R.id.rename_older);
        renameOlderBox.setChecked(false);

		topicInput = (EditText) findViewById(R.id.taskName);
		topicInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		String topic = getIntent().getStringExtra("topic");
        // settings must be assigned here, before the fallback read below and before the add button
        // uses it to save the prefix.
        settings = getSharedPreferences("settings", MODE_PRIVATE);

		if ((topic == null) || (topic.length() == 0)) {
			topic = settings.getString("topic", getString(R.string.default_topic_prefix));
		}
		topicInput.setText(topic);
		// Puts the cursor after the prefilled text so typing appends to it.
		topicInput.setSelection(topicInput.getText().length());

		String timeWorkedOnTag = getIntent().getStringExtra("timeOnTag");
		if (timeWorkedOnTag != null) {
			((TextView)findViewById(R.id.timeOnTag)).setText(String.format(getString(R.string.time_worked), timeWorkedOnTag));
		}

		findViewById(R.id.add_entry_clear_remove).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				topicInput.setText("");
                renameOlderBox.setChecked(false);
            }
		});

		findViewById(R.id.add_entry_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("buttonId", getIntent().getIntExtra("buttonId", -1)); 

				setResult(RESULT_CANCELED, resultIntent);
				finish();
			}
		});
        
        findViewById(R.id.add_entry).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String topic = topicInput.getText().toString().trim();

				// If dash char not found, add 'n-'
				// if there's a space within the first 7 chars, the part before it becomes the prefix before the hyphen

                if (topic.indexOf('-') < 0) {
                    int rs;
                    if (((rs = topic.indexOf(' ')) < 7) && rs < topic.length() - 1 && rs > 0) { // space at index 1..6 and not the last char: replace it with the hyphen
                        topic = topic.substring(0, rs) + "-" + topic.substring(rs + 1).trim();
                    } else if (!topic.isEmpty()) {
                        topic = "n-" + topic;
                    }
                }
				Intent resultIntent = new Intent();
				resultIntent.putExtra("topic", topic); 
				resultIntent.putExtra("buttonId", getIntent().getIntExtra("buttonId", -1));
                // cascade is only true when the box is ticked and the topic is non-empty, since an
                // empty topic gives an empty prefix.
                resultIntent.putExtra("cascade", renameOlderBox.isChecked() && getTopicPrefix(topic).length() > 0);
                if (topic.length() > 0) {
                    settings.edit().putString("topic", getTopicPrefix(topic)).apply();
                }
                Log.i("overtime.EditButton", "Returning " + topic);

				EditButtonActivity.this.setResult(2001, resultIntent);
                finish();
			}// onClick add
		});
		findViewById(R.id.move).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("buttonId", getIntent().getIntExtra("buttonId", -1));

				EditButtonActivity.this.setResult(2002, resultIntent);
				finish();
			}// onClick move
		});
	}

    SharedPreferences settings;

}
