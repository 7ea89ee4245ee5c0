/*
 * Stand-in for the com.apkfuns LogUtils logging library, which no registry serves. Messages are
 * handed on to android.util.Log under one tag.
 */
package com.apkfuns.logutils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }
}
