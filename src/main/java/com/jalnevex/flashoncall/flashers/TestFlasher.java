/*
 * Runs number flash cycles, 3 by default, using durations passed in directly rather than read from
 * preferences, so unsaved settings can be previewed.
 */
package com.jalnevex.flashoncall.flashers;

import android.content.Context;

public class TestFlasher extends Flasher{
    private int number=3;
    public TestFlasher(int onDuration, int offDuration, Context context) {
        super(onDuration, offDuration, context);
    }

    public TestFlasher(int onDuration, int offDuration, int number, Context context) {
        super(onDuration, offDuration, context);
        this.number = number;
    }

    @Override
    void flashes() {
        for (int i=0;i<number;i++)
            flash();
    }
}
