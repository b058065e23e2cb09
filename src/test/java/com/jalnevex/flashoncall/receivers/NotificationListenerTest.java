/*
 * Robolectric tests that post a status bar notification to the notification listener and compare
 * the torch events it records against the expected flash sequence. The setup registers camera "0",
 * installs one ordinary app and one that handles the "sms" scheme, sets the timing and count
 * settings, and then builds the service.
 */
package com.jalnevex.flashoncall.receivers;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.jalnevex.flashoncall.TestApp;
import com.jalnevex.flashoncall.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private Utils u;
    private NotificationListener listener;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.addCamera("0");
        TestApp.installApp("com.chat", "Chat");
        // The VIEW filter on the "sms" scheme is what makes this app count as an SMS app in the
        // last test.
        TestApp.installApp("com.sms", "Messages", TestApp.defaultFilter(Intent.ACTION_VIEW, "sms"));
        u = Utils.getInstance(TestApp.app());
        u.putInt(Utils.ON_TIME, 50);
        u.putInt(Utils.OFF_TIME, 50);
        u.putInt(Utils.FLASH_NUMBER, 2);
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        // Waits for the app-loading thread to finish before any test posts a notification.
        u.getLoadAppsThread().join();
    }

    private List<String> post(String packageName) throws InterruptedException {
        List<String> torch = TestApp.recordTorch();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                0, 0, new Notification(), Process.myUserHandle(), null, 0));
        // Torch events recorded during the post are awaited, up to four of them.
        return TestApp.awaitTorch(torch, 4);
    }

    @Test
    public void aCheckedAppsNotificationFlashesTheSetNumberOfTimes() throws Exception {
        u.putBoolean(Utils.NOTIFICATIONS, true);
        // FLASH_NUMBER 2 gives two on/off pairs on camera "0", which is four entries.
        assertEquals(Arrays.asList("0 on", "0 off", "0 on", "0 off"), post("com.chat"));
    }

    @Test
    public void anUncheckedAppOrTheSwitchOffDoesNotFlash() throws Exception {
        assertEquals(Collections.emptyList(), post("com.chat"));
        u.putBoolean(Utils.NOTIFICATIONS, true);
        // The app is disabled by its label "Chat", not by its package name.
        u.disable("Chat");
        assertEquals(Collections.emptyList(), post("com.chat"));
    }

    @Test
    public void anSmsFlashesOnlyWithTheSmsSwitchOn() throws Exception {
        u.putBoolean(Utils.NOTIFICATIONS, true);
        assertEquals(Collections.emptyList(), post("com.sms"));
        u.putBoolean(Utils.SMS, true);
        assertEquals(Arrays.asList("0 on", "0 off", "0 on", "0 off"), post("com.sms"));
    }
}
