/*
 * Computes the number of calendar days, and the weekday at each end, between the later of the last
 * action and the last update and a given now. invoke stores the results in fields and returns
 * this. One static Calendar is shared by all instances.
 */
package com.au.ralvitra;

import java.util.Calendar;

class LastUpdateInfo {
    protected long now;
    private MainActivityWear mainActivityWear;
    protected long days;
    protected int wdWas;
    protected int wdNow;
    private static final Calendar calendar = Calendar.getInstance();

    public LastUpdateInfo(MainActivityWear mainActivityWear) {
        this.mainActivityWear = mainActivityWear;
    }

    LastUpdateInfo invoke(long now, long lastUpdated, Balances balances) {
        long time = Math.max(balances.getLastAction(), lastUpdated);

        this.now = now;

        calendar.setTimeInMillis(time);
        int dayWas = calendar.get(Calendar.DAY_OF_YEAR);
        int yearWas = calendar.get(Calendar.YEAR);
        wdWas = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.setTimeInMillis(now);
        int dayNow = calendar.get(Calendar.DAY_OF_YEAR);
        wdNow = calendar.get(Calendar.DAY_OF_WEEK);
        // Each year passed since then adds its length, so 31 December to 1 January gives 1.
        while (calendar.get(Calendar.YEAR) > yearWas) {
            calendar.add(Calendar.YEAR, -1);
            dayNow += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        // Example: last activity on day 360 of a 365-day year and now on day 3 of the next year
        // gives 3 + 365 - 360 = 8.
        days = dayNow - dayWas;
        return this;
    }


    public void notifyBalancesChanged() {
        mainActivityWear.setUpdatedNow();
    }
}
