/*
 * Decides, at each phone-state broadcast, whether one call-state listener should stay registered
 * with the TelephonyManager, based on the calls preference, the ringer mode and the battery level.
 * The static fields are shared across broadcasts and with the nested listener, which writes
 * callState and starts a CallFlasher when a call rings. The receiver also resets callState when it
 * removes the listener.
 */
package com.jalnevex.flashoncall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalnevex.flashoncall.Utils;
import com.jalnevex.flashoncall.flashers.CallFlasher;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * After checking all the settings receiver
 * registers listener which will start sub-flasher
 * if an incoming call is arriving
 */
public class CallReceiver extends BroadcastReceiver {
    private static final String TAG = "CallReceiver";
    static boolean isCallsActive;
    static boolean isRingingModeOK;
    public static String callState = "IDLE";
    /** The listener that the broadcasts keep registered, or null. */
    private static PhoneStateListener phoneStateListener;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Fabric.with(context, new Crashlytics());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        isCallsActive = preferences.getBoolean(Utils.CALLS, true);
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        if (bm == null) {
            Crashlytics.log("BatteryManager == null");
            return;
        }

        // The slider is a minimum battery percentage, 25 by default. With slider 25, a capacity of
        // 30 gives isBatteryOK true and 20 gives false, so flashing is then turned off.
        int slider = preferences.getInt(Utils.BATTERY_LEVEL, 25);
        int batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        final boolean isBatteryOK = slider <= batteryLevel;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            Crashlytics.log("AudioManager == null ");
            return;
        }
        // Each ringer mode maps to its own preference: normal and vibrate default to on, silent to
        // off. Since isRingingModeOK is static and set only in these three cases, any other mode
        // keeps the previous broadcast's value.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                isRingingModeOK = preferences.getBoolean(Utils.NORMAL_MODE, true);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                isRingingModeOK = preferences.getBoolean(Utils.SILENT_MODE, false);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isRingingModeOK = preferences.getBoolean(Utils.VIBRATE_MODE, true);
                break;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


        // One listener at most: it is registered only when calls are enabled and both the ringer
        // and battery checks pass, and removed at the first broadcast where they don't.
        if (isCallsActive && isRingingModeOK && isBatteryOK) {
            // Repeated broadcasts while every check passes return here, so a second listener is
            // never added on top of the first.
            if (phoneStateListener != null) return;
            try {
                PhoneStateListener listener = new MyPhoneStateListener(context);
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                // The field is set only after listen succeeds, so a failed registration leaves it
                // null and the next broadcast tries again.
                phoneStateListener = listener;
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else if (phoneStateListener != null) {
            // LISTEN_NONE unregisters the stored listener before the reference is dropped; once
            // the field is null it can no longer be removed.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            // No listener is left to see the call end, so a running CallFlasher stops here.
            callState = MyPhoneStateListener.IDLE;
        }
    }

    /**
     * listens for incoming call.
     * When the call is arriving starts a sub-flasher
     */
    static class MyPhoneStateListener extends PhoneStateListener {
        private static final String IDLE = "IDLE";
        private static final String OFFHOOK = "OFFHOOK";
        private Context context;

        /**
         * Keeps the receiver's context so a CallFlasher can be built from it when a call rings.
         */
        MyPhoneStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callState = IDLE;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = OFFHOOK;
                    break;
                // callState is set to RINGING before the flasher starts. Each ringing event
                // creates and starts a new CallFlasher.
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = Utils.RINGING;
                    CallFlasher callFlasher = new CallFlasher(context);
                    callFlasher.start();
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
