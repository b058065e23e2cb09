/*
 * After initializing Utils, registers one CallReceiver for phone-state broadcasts on the
 * application context, but only on Android M and later and only the first time it runs in the
 * process. The job finishes at once.
 */
package com.jalnevex.flashoncall.receivers;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalnevex.flashoncall.Utils;

public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";
    /** Registered once per process, on the application context, so it outlives this service. */
    private static CallReceiver callReceiver;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob: job is started");
//            initialize services
        Utils.getInstance(MyJobService.this);

        // The null check on the static field stops later runs in the same process from registering
        // a second receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && callReceiver == null) {
            callReceiver = new CallReceiver();
            getApplicationContext().registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        Log.i(TAG, "onStartJob: load finished");

        // Returning false tells the scheduler that no work is still running, so the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to reschedule this job when it is stopped.
        return false;
    }
}
