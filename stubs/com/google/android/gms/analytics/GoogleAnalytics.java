package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics service, which no registry serves: hands out trackers that
 * record their hits in memory and log them.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource only names the tracker here: its settings are not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker("tracker 0x" + Integer.toHexString(configResId));
    }
}
