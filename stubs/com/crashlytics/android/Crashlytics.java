/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves. It reports
 * nothing: messages and exceptions go to logcat only. Only the members the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
