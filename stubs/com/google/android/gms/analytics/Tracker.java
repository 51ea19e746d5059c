package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker, which no registry serves: keeps the last hits sent in a
 * list (tests read them with getSentHits) and logs each one. Every hit carries the screen name set
 * last, under "screenName".
 */
public class Tracker {
    private static final String TAG = "Analytics";
    private static final int KEPT_HITS = 100;

    private final String name;
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        synchronized (params) {
            params.put("screenName", screenName);
        }
        Log.d(TAG, name + ": screen " + screenName);
    }

    /**
     * Reads a value set on this tracker, e.g. "screenName".
     */
    public String get(String key) {
        synchronized (params) {
            return params.get(key);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>();
        synchronized (params) {
            sent.putAll(params);
        }
        sent.putAll(hit);
        synchronized (sentHits) {
            sentHits.add(sent);
            if (sentHits.size() > KEPT_HITS) {
                sentHits.remove(0);
            }
        }
        Log.d(TAG, name + ": hit " + sent);
    }

    /**
     * The last hits sent, oldest first.
     */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
