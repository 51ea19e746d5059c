/*
 * Writes info and error messages to the Android log, all under the one tag "Debug".
 */
package ru.fensazo.android.util;

import android.util.Log;

/**
 * App log under one tag.
 */
public class Debug {
    private static final String TAG = "Debug";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
