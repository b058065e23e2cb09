package com.jalnevex.flashoncall.flashers;

import android.content.Context;

import com.jalnevex.flashoncall.Utils;

/**
 * Flashes "number of flashes" times with the on and off times from the flash settings.
 */
public class NotificationFlasher extends Flasher {
    public NotificationFlasher(Context context) {
        super(Utils.ON_TIME, Utils.OFF_TIME, Utils.FLASH_NUMBER, context);
    }

    @Override
    void flashes() {
        for (int i = 0; i < numberOfFlashes; i++)
            flash();
    }
}
