package com.jalnevex.flashoncall.flashers;

import android.content.Context;

import com.jalnevex.flashoncall.Utils;
import com.jalnevex.flashoncall.receivers.CallReceiver;

/**
 * Flashes with the on and off times from the flash settings for as long as the phone rings.
 */
public class CallFlasher extends Flasher {
    public CallFlasher(Context context) {
        super(Utils.ON_TIME, Utils.OFF_TIME, context);
    }

    @Override
    void flashes() {
        while (Utils.RINGING.equals(CallReceiver.callState))
            flash();
    }
}
