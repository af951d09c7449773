package com.au.ralvitra;

public class VibrationPattern {

    public static final long[] pattern = {150,75,75, 150, 75, 75, 150, 150, 150, 75, 75};

    public static final long[] expandedPattern;
    static {
        // zero initial delay, then each pulse followed by a pause of half its length
        expandedPattern = new long[pattern.length*2 + 1];
        // Index 0 stays 0 as the start delay. Each entry then becomes on/off, for example 150
        // gives 150 on and 75 off. 11 entries make 23 values.
        int i = 1;
        for (int ii=0; ii<pattern.length; ii++)  {
            expandedPattern[i++] = pattern[ii];
            expandedPattern[i++] = pattern[ii] / 2;
        }
    }


}
