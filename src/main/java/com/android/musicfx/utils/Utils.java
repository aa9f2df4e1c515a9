package com.android.musicfx.utils;

import android.os.SystemClock;

public class Utils {

    private static long sLastClickTime = Long.MIN_VALUE;

    // True when called again less than intervalMs after the last call.
    public static boolean isFastClick(int intervalMs) {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now < sLastClickTime + intervalMs;
        sLastClickTime = now;
        return fast;
    }
}
