/*
 * Carries day, week and global balances across the days that passed since the last update,
 * charging the daily target for each workday skipped, and then clamps the day and week balances.
 * It also records topic changes from the watch into Balances and an action queue, and adjusts
 * balances when the last action lies ahead of now. Weekdays are compared by their ORD position,
 * Monday 1 to Sunday 7.
 */
package com.au.ralvitra;

import static java.util.Calendar.FRIDAY;
import static java.util.Calendar.MONDAY;
import static java.util.Calendar.SATURDAY;
import static java.util.Calendar.SUNDAY;
import static java.util.Calendar.THURSDAY;
import static java.util.Calendar.TUESDAY;
import static java.util.Calendar.WEDNESDAY;

import android.util.Log;

public class WearLogic {

	 static private String TAG = "overtime.wear.logic";
		
	public void updateBalance(Balances bs, LastUpdateInfo lastUpdateInfo) {
		long days = lastUpdateInfo.days;
		int wdWas = lastUpdateInfo.wdWas;
		int wdNow = lastUpdateInfo.wdNow;
		long weekBalance = bs.getWeekBalance();
		long globalBalance = bs.getGlobalBalance();
		
		// With no daily target, only the day balance is reset on a new day, and the week balance
		// is reset when the ORD order goes backwards. The global balance is untouched.
		if (bs.getMsTodoPerDay() == 0) {
			Log.d(TAG, "Running alone");
			long dayBalance;
			if (days > 0) {
				Log.d(TAG,"Day diff " +days + ", balance reset");
				dayBalance = 0;
			} else {
				dayBalance = bs.getDayBalance();
			}
			Log.d(TAG, "Day balance "+ dayBalance + " week/global no display");
			bs.setDayBalance(dayBalance);
			
			if (ORD[wdWas] > ORD[wdNow]) {
				bs.setWeekBalance(0l);
			}
		} else {

			// With the same day, balances are only clamped.
			if (days > 0) {
				Log.d(TAG, "Multiple days "+days);
				long msTodoPerDay = bs.getMsTodoPerDay();
				long dayBalance;
				// The new day starts owing its full target, or nothing at a weekend.
				if (free(wdNow)) {
					dayBalance = 0;
				} else {
					dayBalance = -msTodoPerDay;
				}
				// Charges the days after wdWas through wdNow. Tuesday to Thursday charges ORD 3 and
				// 4, two workdays.
				if (ORD[wdWas] < ORD[wdNow]) {
					Log.i(TAG, "In a week ");
					for (int i=ORD[wdWas]+1; i<=ORD[wdNow]; i++) {
						if (!freeOrd(i)) {
							globalBalance -= msTodoPerDay;
							weekBalance -= msTodoPerDay;
						}
					}
				} else {
					// Charges the old week's days after wdWas before Saturday, restarts the week, then
					// charges Monday through wdNow inclusive.
					Log.i(TAG, "Over weekend ");
					// Friday to Monday: this loop runs from 6 to below 6 and so charges nothing,
					// the week resets, and Monday alone is charged to both week and global. Equal
					// weekdays also take this branch: Wednesday to Wednesday charges Thursday and
					// Friday globally, then Monday to Wednesday.
					for (int i=ORD[wdWas]+1; i<ORD[SATURDAY]; i++) {
						Log.i(TAG, ""+i+" free " + freeOrd(i));
						if (!freeOrd(i))
							globalBalance -= msTodoPerDay;
					}
					weekBalance = 0;
					for (int i=ORD[MONDAY]; i<=ORD[wdNow]; i++) {
						if (!freeOrd(i)) {
							weekBalance -= msTodoPerDay;
							globalBalance -= msTodoPerDay;
						}
					}
				}
				bs.setDayBalance(dayBalance);
				bs.setWeekBalance(weekBalance);
				bs.setGlobalBalance(globalBalance);
				lastUpdateInfo.notifyBalancesChanged();
			} 
		} 
		normalizeBalances(bs);
	}
	
	protected void normalizeBalances(Balances bs) {
		if (bs.getMsTodoPerDay() > 0) {
			// The day floor is one full day's target, and the week floor is five days. With an 8
			// hour target the week can't go below -40 hours. The global balance has no floor.
			if (bs.getDayBalance()<-bs.getMsTodoPerDay()) {
				bs.setDayBalance(-bs.getMsTodoPerDay());
			}
			if (bs.getWeekBalance()<-5*bs.getMsTodoPerDay()) {
				bs.setWeekBalance(-5*bs.getMsTodoPerDay());
			}
		}
	}
	
	// Maps Calendar weekdays to their position in a week starting on Monday
	static final int [] ORD = new int[10];
	static{ 
		ORD[MONDAY] = 1;
		ORD[TUESDAY] = 2;
		ORD[WEDNESDAY] = 3;
		ORD[THURSDAY] = 4;
		ORD[FRIDAY] = 5;
		ORD[SATURDAY] = 6;
		ORD[SUNDAY] = 7;
	}
	
	/**
	 * Takes a Calendar constant, while freeOrd takes an ORD position.
	 */
	public boolean free(int wdNow) {
		return (wdNow==SATURDAY || wdNow==SUNDAY);
	}

	public boolean freeOrd(int wdNow) {
		return (wdNow==7 || wdNow==6);
	}

	protected void handleOops(IActionQueue queue, Balances bs, long now) {
		// Acts only when the last action is at most 24 hours later than now. The balance moves by
		// diff when on the clock and by -diff otherwise, then the last action is set to now and
		// re-queued.
		long diff = bs.getLastAction() - now;
		if (diff >=0 && diff <= 24*60*60*1000) {
			if (bs.isOnClock()) {
				bs.advanceForce(diff);
			} else {
				bs.advanceForce(-diff);
			}
			bs.setLastAction(now);	
			queue.queueAction(bs.getTopic(), now, bs.isOnClock());
		} else {
			Log.i(TAG,"Diff out of range " + OvertimeFormatter.formatTime(diff));
		}

	}

	public void onTopicChangeFromWatch(IActionQueue queue, Balances bs, String newTopic, boolean clockIn, long now) {
		// Clocking in while already on the clock first queues a clock-out of the old topic at the
		// same moment.
		if (bs.isOnClock() && clockIn) {
			Log.i(TAG,"Cross clockin");
			queue.queueAction(bs.getTopic(), now, false);
		}
		bs.setOnClock(clockIn);
		// The old last action is kept as the previous one before now replaces it.
		bs.setPreLastAction(bs.getLastAction());
		bs.setLastAction(now);
		bs.setTopic(newTopic);
		queue.queueAction(newTopic, now, clockIn);
	}
	
	/**
	 * True only when the earlier displayed text starts with '-' and curBal is zero or more. For
	 * example, "-0:05" followed by 0 gives true.
	 */
	public boolean zeroCross(CharSequence text, long curBal) {
		boolean rv = true;
		if (text == null || text.length() == 0) {
			rv = false;
		} else {
			boolean wasNegative = text.charAt(0) == '-';
			if (!wasNegative || curBal < 0) rv = false;
		}
		return rv;
	}
}
