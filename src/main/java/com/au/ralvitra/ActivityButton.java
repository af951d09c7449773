package com.au.ralvitra;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;
import com.au.ralvitra.db.Timeline;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * LinearLayout that shows a topic split into an optional project prefix (text before a '-') and
 * one or two label lines. Every instance registers itself by view id in the static buttons map, so
 * one click can uncheck all the others.
 */
public class ActivityButton extends LinearLayout
{
    // Buttons referenced by resource id
    protected static Map<Integer, ActivityButton> buttons = new TreeMap<>();
    
    // Drawables used for the button colours, indexed by colour number
    private static final int[] colorDrawables = new int[] {
            R.drawable.activity_button_0, R.drawable.activity_button_1, R.drawable.activity_button_2,
            R.drawable.activity_button_3, R.drawable.activity_button_4,  R.drawable.activity_button_5,
            R.drawable.activity_button_6, R.drawable.activity_button_7 };

    private TextView majorView;
    private TextView minorView;
    private TextView prefixView;
    Drawable backgroundDrawable;
    
    private String topic;
    private Context context;
    
    // Colour chosen per project and cached; the fallback colours are based on
    // a hash code of the project name.
    // This cache is shared across buttons.
    private static HashMap<String, Integer> colorCache = new HashMap<String, Integer>();
    /**
     * Colour index last applied to this button. It is null until a prefixed topic is set up or
     * getButtonColor() is called.
     */
    private Integer cachedColor = null;
    
    public ActivityButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_button, this);
        
        majorView = (TextView)findViewById(R.id.major);
        minorView = (TextView)findViewById(R.id.minor);
        prefixView = (TextView)findViewById(R.id.minor_pre);
        
        // Use the activity's timeline where possible
        final Progress activity;
        final Timeline timelineRef;
        // Click handling needs a Progress host. Otherwise a separate Timeline is created so topic
        // totals can still be read.
        if (context instanceof Progress) {
            activity = (Progress)context;
            timelineRef = activity.getTimeline();
        } else {
            activity = null;
            timelineRef = new Timeline(context);
        }
            
        // Registered before the label is set, so this button is already in the map when setText
        // runs below.
        buttons.put(getId(), this);
        
        // This is the default drawable for when the button has not picked a topic to represent
        Resources resources = getResources();
        backgroundDrawable = resources.getDrawable(R.drawable.unused_button);
        
        // Get the label for this button, if present
        TextView tv = new TextView(context, attrs);
        // A throwaway TextView built from the same attrs reads the layout's text attribute,
        // without parsing attrs here.
        CharSequence label = tv.getText();
        setText(label);
        
        // clockout gets no click handler here.
        if (activity != null && getId() != R.id.clockout)
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("overtime.activityButton", "Click "+topic);
                    // A true result means the click was taken by a swap with the selected button,
                    // so it must not also clock in.
                    if (!activity.swapWithSelectedButton(ActivityButton.this))
                    {
                        String activeTopic = timelineRef.getActiveTag();
                        // Clicking an empty button, or the button of the already active topic,
                        // does nothing.
                        if (topic != null && !topic.equals(activeTopic)) {
                            // First associate this button with the new topic
                            for (ActivityButton b : buttons.values())
                                b.setButtonChecked(b == ActivityButton.this);
                            
                            // preclockin clocks in with "*" rather than with its own label.
                            if (getId() == R.id.preclockin)
                                activity.clockIn("*");
                            else
                                activity.clockIn(topic);
                        }
                    }
                }
            });
        
        if (activity != null && getId() != R.id.clockout)
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!activity.swapWithSelectedButton(ActivityButton.this))
                        openEditor();
                    // Returning true consumes the long press, so a plain click is not delivered as
                    // well.
                    return true;
                }
                
                private void openEditor() {
                    // Build an intent to open the dialog and then wait for onActivityResult
                    Intent intent = new Intent(activity, EditButtonActivity.class);
                    intent.putExtra("topic", topic);
                    intent.putExtra("buttonId", getId());
                    // The formatted total is only sent when there is a topic to total.
                    if (topic != null)
                        intent.putExtra("timeOnTag", 
                                timelineRef.formatCompact(timelineRef.getTagTotal(topic)));
                    activity.startActivityForResult(intent, 0);                    
                }
            });
    }
    
    private void setupTextComponents(String text) {
        if (text == null || text.trim().isEmpty()) {
            reset();
            return;
        }
        
        int splitPos = text.indexOf('-');
        // A project prefix needs the '-' at index 1 to 9. "ABC-Fix bug" gives project "ABC" and
        // remaining text "Fix bug". A leading '-' or one at index 10 or later keeps the whole
        // text.
        if (splitPos > 0 && splitPos < 10) {
            String project = text.substring(0, splitPos);
            prefixView.setText(project);
            prefixView.setVisibility(VISIBLE);
            
            // Use the color cache, there's only so many
            // different projects
            if (!isSpecialButton())
            {
                int color = assignColor(project);
                Log.i("overtime.activityButton", text + " ["+color);
                
                // The colours come from the activity_button_* drawables
                backgroundDrawable = getResources().getDrawable(colorDrawables[color]);
                // The background is set here, so later uncheck calls restore this project colour.
                setBackground(backgroundDrawable);
                cachedColor = color;
            }
            
            text = text.substring(splitPos + 1);
        } else {
            prefixView.setVisibility(GONE);
            prefixView.setText(null);
        }

        // The special buttons don't use the two line structured text as the text is
        // fixed. For the rest, if we end up with zero words (space separated) after the project
        // split, reset the button back to default
        String[] words = text.split("\\s+", 2);
        // The two-line layout is used for special buttons, or when splitPos*8 + firstWordLength*10
        // < 70. With "ABC-Fix bug" that is 3*8 + 3*10 = 54, so "Fix" goes on the major line and
        // "bug" on the minor line. Without a prefix splitPos is -1, so a first word of at most 7
        // characters fits (-8 + 70 = 62).
        if (words.length == 0) {
            reset();
        } else if (isSpecialButton() || (words.length > 1 && (splitPos*8) + words[0].length()*10 < 70)) {
            // Special case for when the first word is short and spread over more than one line
            majorView.setText(words[0]);
            if (words.length > 1)
                minorView.setText(words[1]);
            majorView.setVisibility(VISIBLE);
            minorView.setVisibility(VISIBLE);
        }
        else {
            // Otherwise all of the remaining text goes on the minor line alone.
            minorView.setText(text);
            majorView.setVisibility(GONE);
            minorView.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Lookup order is the in-memory cache, then the stored database value, then the lowest index
     * no cached project uses, then a hash of the name. In layout preview (edit mode) the database
     * is not touched.
     */
    protected int assignColor(String project) {
        Integer color;
        // Are we already loaded in memory with a cached value?
        color = colorCache.get(project);
        if (color != null) {
            Log.i("overtime.activityButton", project + " color cached");            
            return color;
        }
        
        // Real or pretendo?
        if (this.isInEditMode()) {
            color = Math.abs(project.hashCode()) % colorDrawables.length;
        } else {
            // Other systems will use the database for a value so the data is consistent
            TaskDatabase td = new TaskDatabase(context);
            int rawValue = td.getColor(project);
            // A negative value means no colour is stored yet for this project.
            if (rawValue < 0) {                
                // First time using this project: see if we can find an unused colour
                for (color = 0; color < colorDrawables.length; color++)
                    if (!colorCache.containsValue(color)) {
                        td.setColor(project, color);
                        colorCache.put(project, color);
                        Log.i("overtime.activityButton", project +" color created");                 
                        return color;
                    }
                
                // Create a hash value based on the project name. This persists though
                // because it's consistent. The modulus causes a colour collision
                // sometimes which is a fair compromise
                color = Math.abs(project.hashCode()) % colorDrawables.length;
                td.setColor(project, color);
                colorCache.put(project, color);      
                Log.i("overtime.activityButton", project +" color random created");               
                return color;
            } else {
                // There was a valid value in the database
                // Let us simplify the value to remain within range
                color = rawValue % colorDrawables.length;
                colorCache.put(project, color);
                
                // Write the stored value back
                td.setColor(project, rawValue);
                Log.i("overtime.activityButton", project +" color db");    
                return color;
            }
            
        }
        return color;
    }

    public void setText(CharSequence text) {
        String newTopic = text == null ? null : text.toString();
        
        // The text is only rebuilt when the topic actually changes. Comparing null to null counts
        // as unchanged.
        if (topic == null ? newTopic != null : !topic.equals(newTopic))
        {
            // The topic is assigned before setup because blank text makes reset() set it back to
            // null.
            topic = newTopic;
            setupTextComponents(newTopic);
            refreshEnabled();
        }
    }
    
    public void refreshEnabled() {
        if (topic == null || topic.isEmpty()) {
            majorView.setEnabled(false);
            // Only the stored drawable is replaced. The visible background changes on the next
            // setButtonChecked(false).
            backgroundDrawable = getResources().getDrawable(R.drawable.unused_button);
        } else {
            majorView.setEnabled(true);
        }            
    }
    
    protected void reset() {
        topic = null;
        majorView.setText("+");
        majorView.setVisibility(VISIBLE);
        minorView.setText(null);
        minorView.setVisibility(GONE);
        prefixView.setVisibility(GONE);
        backgroundDrawable = getResources().getDrawable(R.drawable.unused_button);
        setBackground(backgroundDrawable);        
        majorView.setEnabled(false);
    }
    
    public boolean isSpecialButton() {
        int id = getId();
        return id == R.id.clockout || id == R.id.preclockin;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ActivityButton other = (ActivityButton) obj;
        // Buttons with the same id are treated as equal
        if (other.getId() != this.getId()) {
            if (other.topic == null) {
                return topic == null;
            } else {
                return other.topic.equals(topic);
            }
        }
        return true;
    }
    
    public int getButtonColor() {
        // Assigned lazily from the prefix text when setup did not choose a colour.
        if (cachedColor == null)
            cachedColor = assignColor(prefixView.getText().toString());
        return cachedColor;
    }
    
    /*
     * Returns null when the button is hidden or its topic is blank
     */
    public String getText() { 
        // Whitespace-only topics are reported as null, the same as hidden buttons.
        return (getVisibility() != VISIBLE || (topic != null && topic.trim().isEmpty()) ? null : topic);
    }

    @Override
    public int hashCode() {
        return topic == null ? 0 : topic.hashCode();  
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // After the child views restore their own state, the labels are rebuilt from the topic
        // field.
        super.onRestoreInstanceState(state);
        // Rebuild the label views from the stored topic
        setupTextComponents(topic);
    }
    
    public void setButtonChecked(boolean checked) {
        if (checked) {
            // clockout never shows the active drawable. Unchecking restores the colour, or the
            // unused drawable.
            if (getId() != R.id.clockout)
                setBackgroundResource(R.drawable.active_button);
        } else {
            setBackground(backgroundDrawable);
        }
    }
}
