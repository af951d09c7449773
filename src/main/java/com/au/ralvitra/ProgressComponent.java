/*
 * A compound view that inflates progress_entry and shows a caption, a total and a colored balance.
 * The caption is a string resource named by the custom "legend" attribute. setTimeLine has to be
 * called before setTotal or updateBalance, because both format through the stored Timeline.
 * updateBalance remembers the previous balance so it can report when the balance goes from
 * negative to positive.
 */
package com.au.ralvitra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.ralvitra.db.Timeline;

public class ProgressComponent extends LinearLayout {
	final TextView totalView;
	final TextView balanceView;
	private long lastBalance;
	private boolean crossedOver;
	private Timeline timeLine;
	private String packageName;
	final int overtimeColor;
	final int undertimeColor;

	public ProgressComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			layoutInflater.inflate(R.layout.progress_entry, this);
		}
		packageName = context.getPackageName();
		// packageName must be set before this call, because setLegend uses it to look up the
		// resource.
		setLegend(attrs.getAttributeValue("http://app.custom", "legend"));
		overtimeColor = context.getResources().getColor(R.color.overtime);
		undertimeColor = context.getResources().getColor(R.color.undertime);
		totalView = (TextView) findViewById(R.id.total);
		balanceView = (TextView) findViewById(R.id.balance);
	}

	/**
	 * Balances above -999 get the overtime color: -500 does, -1000 gets the undertime color.
	 * Returns true only when the previous value was below zero and this one is above it; for
	 * example, -5 followed by 10. lastBalance starts at 0, so the first call always returns false.
	 */
	public boolean updateBalance(long balance) {
		if (balance > -999) {
			balanceView.setTextColor(overtimeColor);
		} else {
			balanceView.setTextColor(undertimeColor);			
		}
		balanceView.setText(timeLine.formatCompact(balance));
		crossedOver = balance > 0 && lastBalance < 0;
		lastBalance = balance;
		return crossedOver;
	}

	/**
	 * Looks up the text as a string resource in the app's own package; in the layout editor the
	 * caption is left as inflated.
	 */
	public void setLegend(String extra) {
		int labelId;
		String caption;
		if (!isInEditMode()) {
			labelId = getResources().getIdentifier(extra, "string",
					packageName);
			if (!isInEditMode()) {
				caption = getResources().getString(labelId);
			} else {
				caption = extra;
			}
		
			TextView text = (TextView) findViewById(R.id.label);
			text.setText(caption);
		}
	}

	public void setTimeLine(Timeline tl) {
		timeLine = tl;
	}

	public void setTotal(long duration) {
		totalView.setText(timeLine.formatWithDays(duration));
	}

}
