/*
 * Stand-in for the Fabric SDK that starts crash-reporting kits, which no registry here serves.
 * Starting a kit does nothing. Only the members the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
