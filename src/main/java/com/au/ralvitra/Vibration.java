/*
 * Builds a vibration timing array from a melody of long and short pulses.
 */
package com.au.ralvitra;

public class Vibration  {
	static final int longPulse = 150;
	static final int shortPulse = 75;
	public static final long [] melody = {
		longPulse, shortPulse, shortPulse, 
		longPulse, shortPulse, shortPulse, 
		longPulse, longPulse, 
		longPulse, shortPulse, shortPulse,
	};
	public static final long [] vibrationPattern = new long[melody.length*2 + 1];  
	static {
		// Element 0 stays 0, and each pulse is followed by a gap half its length. For example, 150
		// becomes 150, 75, and the eleven pulses fill 23 slots.
		int pos = 1;
		for (int i=0; i<melody.length; i++) {
			vibrationPattern[pos++] = melody[i];
			vibrationPattern[pos++] = melody[i]/2;
		};
	}
	
}
