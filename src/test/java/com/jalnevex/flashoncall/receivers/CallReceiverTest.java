/*
 * Checks how the app reacts to phone state on the call side: boot schedules MyJobService, the job
 * registers a single receiver for PHONE_STATE, and CallReceiver installs a telephony listener only
 * when calls are on, the battery is high enough and the ringer mode is allowed. Flashing is
 * observed through TestApp's torch record while the shadow TelephonyManager moves the call state
 * between ringing and idle, and CallReceiver.callState shows whether the listener heard the
 * change.
 */
package com.jalnevex.flashoncall.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalnevex.flashoncall.TestApp;
import com.jalnevex.flashoncall.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private static final Intent PHONE_STATE = new Intent("android.intent.action.PHONE_STATE");
    private Context app;
    private Utils u;
    private TelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = TestApp.app();
        u = Utils.getInstance(app);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A 50% battery and the normal ringer mode pass the battery and ringer checks by default;
        // the last test changes them one at a time.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesTheJob() throws Exception {
        // Android starts the receiver that the manifest declares for the broadcast.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The receiver class comes from the first manifest match for the boot broadcast and is
        // built by reflection, so the test follows the manifest entry; the job is then expected to
        // have a 1000 ms deadline.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor()
                .newInstance()).onReceive(app, boot);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1111);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals(1000, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void ringingFlashesUntilTheCallEnds() throws Exception {
        TestApp.addCamera("0");
        u.putInt(Utils.ON_TIME, 50);
        u.putInt(Utils.OFF_TIME, 50);
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // The job is called directly with null parameters, and the second call is what checks that
        // a repeated run registers no second receiver.
        job.onStartJob(null);
        job.onStartJob(null);
        // One receiver however often the job runs.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(PHONE_STATE).size());

        // The broadcast reaches the registered receiver, which installs the phone state listener;
        // the torch record starts afterwards so it counts only flashes caused by ringing.
        app.sendBroadcast(PHONE_STATE);
        idle();
        List<String> torch = TestApp.recordTorch();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        idle();
        assertEquals("RINGING", CallReceiver.callState);
        // Six changes are three flashes of 50 ms on and 50 ms off, which shows the flashing goes
        // on while the state stays RINGING.
        int flashes = TestApp.awaitTorch(torch, 6).size();
        assertTrue(flashes >= 6);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle();
        // Once the state is idle the last change must be "0 off", and a second wait returning the
        // same list shows that no flash starts after the call ends.
        List<String> afterIdle = TestApp.awaitTorch(torch, 0);
        assertEquals("0 off", afterIdle.get(afterIdle.size() - 1));
        assertEquals(afterIdle, TestApp.awaitTorch(torch, 0));
    }

    @Test
    public void callsOffLowBatteryOrAnOffRingerModeListenToNothing() {
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        u.putBoolean(Utils.CALLS, false);
        new CallReceiver().onReceive(app, PHONE_STATE);
        assertNull(shadowOf(telephony).getListener());

        u.putBoolean(Utils.CALLS, true);
        // 24% is below the 25% threshold; at 25% the battery check passes, so in the next step
        // only the silent ringer blocks the listener.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 24);
        new CallReceiver().onReceive(app, PHONE_STATE);
        assertNull(shadowOf(telephony).getListener());

        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 25);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        new CallReceiver().onReceive(app, PHONE_STATE);
        assertNull(shadowOf(telephony).getListener());

        // Allowing silent mode makes all three checks pass, so a listener is installed.
        u.putBoolean(Utils.SILENT_MODE, true);
        new CallReceiver().onReceive(app, PHONE_STATE);
        PhoneStateListener listener = shadowOf(telephony).getListener();
        assertNotNull(listener);

        // Later broadcasts keep that one listener until a check fails, and then none is left.
        new CallReceiver().onReceive(app, PHONE_STATE);
        assertSame(listener, shadowOf(telephony).getListener());
        u.putBoolean(Utils.CALLS, false);
        // With calls turned off, this broadcast removes the listener, so the ringing state set
        // next never reaches callState, which stays IDLE.
        new CallReceiver().onReceive(app, PHONE_STATE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        idle();
        assertEquals("IDLE", CallReceiver.callState);
    }
}
