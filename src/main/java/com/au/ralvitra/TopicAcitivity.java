/*
 * Shows the topics passed in the intent as serialized bytes, with a "Clockout" entry at the top,
 * and returns the tapped choice to the caller through setResult and finish. The current topic is
 * drawn in the undertime colour. A mostly horizontal fling with negative velocityX opens
 * HoursInputActivity instead, and any hours value it returns is passed back with result code 779.
 * The "ts" preferences share the scroll position between runs: onPause writes it, onCreate may
 * overwrite the index with the current topic, and onResume applies it. Every touch goes through
 * the GestureDetector before the normal view dispatch.
 */
package com.au.ralvitra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.au.ralvitra.Topics.Topic;

import java.io.IOException;
import java.util.ArrayList;

public class TopicAcitivity extends Activity {
	/**
	 * Passes the caller's ms_todo through to the hours selector, or 144000000 ms (40 hours) when
	 * none was given. It returns true so that onFling reports the gesture as consumed.
	 */
	protected boolean startHourSelectorActivity() {
    	Intent intent = new Intent(this, HoursInputActivity.class);
    	intent.putExtra("ms_todo", 
    					getIntent().getLongExtra(
								"ms_todo",
								144000000L));
    	intent.putExtra("header", R.string.set_hours_per_week);
    	startActivityForResult(intent, MainActivityWear.MS_PER_DAY_SET_REQUEST);
    	return true;
    }
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"MS set " + requestCode + " rs " + resultCode);
		// A null result means the selector closed without a value, so this list stays open.
		if (data == null) return;
		long val = data.getLongExtra("ms_todo", -1);
		// The -1 default marks a missing extra. Only values of zero or more are forwarded, and
		// they close this activity too.
		if (val >= 0) {
			Intent result = new Intent();
			result.putExtra("ms_todo", val);
			setResult(779, result);
			finish();
		}
	}
	
	private static final String TAG = "overtime.wear.topic";
	public static final String SELECTED = "selected";
	public static final int TOPIC_SAME = 1001;
	public static final int TOPIC_CHANGE = 1000;
	private ListView topics;
	private TopicAdapter adapter;
	/**
	 * Index 0 is always the clockout entry, and topics follow in load order. On round screens a
	 * trailing null may be added as a padding row.
	 */
	private ArrayList<TopicEntry> topicList = new ArrayList<TopicEntry>();
	private boolean round;
	/**
	 * Only used as a loop temporary in onCreate.
	 */
	private boolean selected;
	private GestureDetector detector;
	private FlingListener fling;
	/**
	 * Indexed by Topic.getColor(), so topic colours must lie in 0..7.
	 */
	private int[] backgrounds;
	private int undertime;
	private int normal;
	
	/**
	 * The view id holds the list position, set in getView. SELECTED is added only for a topic that
	 * is not clockout and not current. TOPIC_SAME is returned only when clockout is tapped while
	 * already clocked out, so tapping clockout while on the clock, or tapping the current topic,
	 * gives TOPIC_CHANGE with no extra. An id outside the list also gives TOPIC_SAME.
	 */
	private boolean topicClicked(View v) {
		Log.i(TAG,"Long click at "+v.getId());
		Intent selection = new Intent();
		
		int pos = v.getId();
		
		if (pos >=0 && pos<topicList.size()) {
			TopicEntry entry = topicList.get(pos);
			if (entry.topic != clockout && !entry.current) {
				String topic = entry.topic.getName();
				Log.i(TAG,"Topic "+topic);
				selection.putExtra(SELECTED, topic);
			}
			if (entry.topic == clockout && entry.current) {
				setResult(TOPIC_SAME, selection);
			} else {
				setResult(TOPIC_CHANGE, selection);
			}
		} else {
			Log.i(TAG,"Wrong position "+pos);
			setResult(TOPIC_SAME);
		}
		finish();
		return true;
	}

	/**
	 * Compared by reference in topicClicked, so only this instance counts as the clockout row.
	 */
	Topic clockout;
	@Override
	protected void onPause() {
		// Saves the first visible position and its top's pixel offset inside the padding, so
		// setSelectionFromTop can restore the exact scroll. An empty list saves offset 0.
		View v = topics.getChildAt(0);
		int idx = topics.getFirstVisiblePosition();
        int top = (v == null) ? 0 : (v.getTop() - topics.getPaddingTop());
        SharedPreferences sp = getSharedPreferences("ts", MODE_PRIVATE);
        sp.edit().putInt("top", top).putInt("idx", idx).apply();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		positionSelectorOnStart();
	}

	private void positionSelectorOnStart() {
		SharedPreferences sp = getSharedPreferences("ts", MODE_PRIVATE);
		// Lists of two entries or fewer fit without scrolling, so no position is restored.
		if (topicList.size() > 2)
			topics.setSelectionFromTop(sp.getInt("idx", 0), sp.getInt("top", 0));
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "On create");
		
		// Also sets round, which the padding decision below relies on.
		int layout = configureShape();
		
		fling = new FlingListener();
		detector = new GestureDetector(this, fling);
		
		backgrounds = new int[]{R.drawable.activity_button_0,
				  R.drawable.activity_button_1,
				  R.drawable.activity_button_2,
				  R.drawable.activity_button_3,
				  R.drawable.activity_button_4,
				  R.drawable.activity_button_5,
				  R.drawable.activity_button_6,
				  R.drawable.activity_button_7 };

		undertime = getResources().getColor(R.color.undertime);
		normal = getResources().getColor(R.color.white);
		
		Intent intent = getIntent();
		String current = intent.getStringExtra("current");
		byte [] topicBytes = intent.getByteArrayExtra("topics");
		Topics ts = new Topics();
		try {
			ts.load(topicBytes);
		} catch (IOException e) {
			Log.e(TAG, "Failed to load the topic list", e);
		}
		clockout = new Topic("Clockout", 0);
		// Clockout is marked current when the caller sent no current topic.
		TopicEntry teClockout = new TopicEntry(clockout, current == null);
		topicList.add(teClockout);
		TopicEntry te;
		int sel = -1;
		ArrayList<Topic> tl = ts.getTopicList();
		for (int i=0; i<tl.size(); i++) {
			Topic t = tl.get(i);
			selected = t.getName().equals(current);
			te = new TopicEntry(t, selected);
			// The index is taken before add, so it counts the clockout row: the first loaded topic
			// gets index 1.
			if (selected) sel = topicList.size();
			topicList.add(te);
		}
		
		// On round screens an invisible trailing item lets the last topic scroll into view
		if (round && topicList.size() > 2) {
			topicList.add(null);
		} else if (round) {
			// A round screen with at most clockout plus one topic uses the layout for two items
			// and gets no padding row.
			layout = R.layout.round_topic_activity_2_its;
		}

		setContentView(layout);
		topics = (ListView) findViewById(R.id.topics);
		// Storing the current topic's index makes the onResume that follows scroll to it, while
		// keeping the last saved pixel offset.
		if (sel >= 0) {
			SharedPreferences sp = getSharedPreferences("ts", MODE_PRIVATE);
			sp.edit().putInt("idx", sel).apply();
		}
		adapter = new TopicAdapter(this);
		if (topics == null ) 
			Log.e(TAG, "Topics list not found");
		topics.setAdapter(adapter);
	}
	
    private int configureShape() {
    	int layout = 0;
		Configuration conf = getResources().getConfiguration();
		round = conf.isScreenRound();
		
		if (round) {
			Log.i(TAG,"Round");
			layout = R.layout.round_topic_activity;
		} else {
			Log.i(TAG, "Rect");
			layout = R.layout.rect_topic_activity;
		}
		return layout;		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.d(TAG,"Touch event " + event);
		// A fling that starts the hour selector is consumed here and never reaches the list.
		boolean result = detector.onTouchEvent(event);
		if (!result) result = super.dispatchTouchEvent(event);
		return result;
	}
	
	protected class TopicEntry {
		final Topic topic;
		final boolean current;
		final String header;
		final String details;
		/**
		 * Splits the trimmed name at the first space: "Project Alpha beta" gives header "Project"
		 * and details "Alpha beta". A name with no space keeps details empty.
		 */
		public TopicEntry(Topic topic, boolean current) {
			this.topic = topic;
			this.current = current;
			String full = topic.getName().trim();
			int p = full.indexOf(' ');
			if (p > 0) {
				header = full.substring(0, p);
				details = full.substring(p+1);
			} else {
				header = full;
				details = "";
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat") 
	protected class TopicAdapter extends ArrayAdapter<TopicEntry> implements
			ListAdapter {
		LayoutInflater inflater;
		public TopicAdapter(Context context) {
			super(context, R.layout.topic_item, topicList);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are positions, which stay stable because topicList is not changed after
			// onCreate.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TopicEntry e = getItem(position);
			
			LinearLayout rv = null;
			if (convertView == null) {
				rv = (LinearLayout) inflater.inflate(R.layout.topic_item, parent, false);
			} else {
				rv = (LinearLayout) convertView;
			}

			final TextView header = (TextView) rv.findViewById(R.id.header);
			final TextView details = (TextView) rv.findViewById(R.id.details);
			
			// The padding row keeps dummy text, one header line and two detail lines, so that
			// while invisible it takes up the height of a real row. Its listener is cleared
			// because recycled views may carry one.
			if (e == null) {
				header.setText("A");
				details.setText("a\na");
				rv.setVisibility(View.INVISIBLE);
				rv.setOnClickListener(null);
			} else {
				rv.setVisibility(View.VISIBLE);
				rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						topicClicked(v);
					}
				});
				// topicClicked reads this id back as the position.
				rv.setId(position);
				header.setText(e.header);
				details.setText(e.details);
				if (e.current) {
					header.setTextColor(undertime);
					details.setTextColor(undertime);
					header.setBackground(getResources().getDrawable(R.drawable.on_clock));
				} else {
					header.setTextColor(normal);
					details.setTextColor(normal);
					// The current entry's on_clock background replaces the topic's colour
					// background.
					header.setBackground(getResources().getDrawable(backgrounds[e.topic.getColor()]));
				}
			}
			return rv;
		}
	}
	
	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(TAG, "onFling: " + velocityX + " "+velocityY);
			boolean rv = false;
			// Disabled in the "embedded" flavour. Only right-to-left flings that are more
			// horizontal than vertical count.
			if (!"embedded".equals(BuildConfig.FLAVOR) 
				&& velocityX < 0 
				&& Math.abs(velocityX)>Math.abs(velocityY)) {
				rv = startHourSelectorActivity();
			}
			return rv;
		}
	}
}
