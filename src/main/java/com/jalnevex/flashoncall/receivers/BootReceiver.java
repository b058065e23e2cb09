/*
 * Schedules MyJobService when the broadcast arrives: Utils is set up first, then a job with ID
 * 1111 goes to JobScheduler, and a scheduling exception is logged to Crashlytics rather than
 * thrown.
 */
package com.jalnevex.flashoncall.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalnevex.flashoncall.Utils;
import com.crashlytics.android.Crashlytics;

public class BootReceiver extends BroadcastReceiver {
    public static final int ID = 1111;
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(final Context context, Intent boot) {
        Log.i(TAG, "onReceive: init started");
//            initialize services
        Utils.getInstance(context);

        ComponentName componentName = new ComponentName(context, MyJobService.class);

        // The 1000 ms override deadline makes the job run within about a second; scheduling again
        // with the same ID replaces a job still pending.
        final JobInfo jobInfo = new JobInfo.Builder(BootReceiver.ID, componentName)
                .setOverrideDeadline(1000)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            jobScheduler.schedule(jobInfo);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
