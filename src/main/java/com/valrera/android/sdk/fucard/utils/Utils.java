/*
 * Guards against double taps with one click time shared across the whole process.
 */
package com.valrera.android.sdk.fucard.utils;

import android.os.SystemClock;

public class Utils {

    private static final long FAST_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True for a click that comes less than half a second after the last one taken.
     */
    public static boolean isFastClick() {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        // Only accepted clicks move the mark. For example, a click accepted at 1000 ms makes one
        // at 1300 refused and one at 1600 accepted.
        lastClickTime = now;
        return false;
    }
}
