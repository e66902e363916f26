/*
 * The app's debug log: every message goes to the Android log under one tag.
 */
package com.symbol.nlt.reader.util;

public class Log {
    private static final String TAG = "Reader";

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }
}
