/*
 * Launches MainActivity in Robolectric and checks its switches, dialogs and summaries against the
 * values stored in Utils, with and without a camera flash, the phone state permission and
 * notification listener access. launch runs setup and then idles the main looper so that posted
 * work, such as a dialog, has happened before any check. dialog, press and clickText act on the
 * latest AlertDialog or on a view found by its text, and idle again after each click. Each test
 * first calls TestApp.reset, so the Utils instance and its cached app lists do not carry over from
 * an earlier test.
 */
package com.jalnevex.flashoncall.main_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnevex.flashoncall.R;
import com.jalnevex.flashoncall.TestApp;
import com.jalnevex.flashoncall.Utils;
import com.jalnevex.flashoncall.receivers.MyJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Utils u;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        u = Utils.getInstance(TestApp.app());
    }

    private ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the most recently shown dialog even after it is dismissed, so these
        // helpers always act on whichever dialog opened last.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void clickText(MainActivity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        // Views are found by their displayed text and the first match is clicked, so the wanted
        // view must come first among views with that text.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startSchedulesTheJobOnceAndShowsTheSettings() {
        // A camera with a flash and the granted READ_PHONE_STATE permission leave no reason for an
        // alert, so the launch is expected to open no dialog and to show calls on and SMS and
        // notifications off.
        TestApp.addCamera("0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = launch().get();

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 1111 is the job id the activity is expected to schedule for MyJobService.
        JobInfo job = scheduler.getPendingJob(1111);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertTrue(activity.callSwitch.isChecked());
        assertFalse(activity.smsSwitch.isChecked());
        assertFalse(activity.notificationSwitch.isChecked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The summary lists the allowed ringer modes followed by the battery threshold, here the
        // defaults: normal mode, vibrate mode and 25%.
        assertEquals("normal mode, vibrate mode, 25%", text(activity, R.id.working_modes_info));
        assertEquals("All apps enabled", text(activity, R.id.apps_list_info));
        assertEquals("1.2", text(activity, R.id.version));

        // Only the first launch schedules it.
        scheduler.cancelAll();
        // Because cancelAll runs first, any pending job at this point would have come from the
        // second launch, so null shows that launch skipped scheduling.
        launch();
        assertNull(scheduler.getPendingJob(1111));
    }

    @Test
    public void withoutFlashEverySwitchGoesOffAndTheAlertShows() {
        // With no camera added, SMS is stored as on beforehand to show that the activity clears
        // the stored values as well as the switches, and shows the no_flash text in its alert.
        u.putBoolean(Utils.SMS, true);
        MainActivity activity = launch().get();

        assertFalse(activity.callSwitch.isChecked() || activity.smsSwitch.isChecked()
                || activity.notificationSwitch.isChecked());
        assertFalse(u.getBoolean(Utils.CALLS, true) || u.getBoolean(Utils.SMS, true));
        assertTrue(dialog().isShowing());
        assertEquals(activity.getString(R.string.no_flash),
                ((TextView) shadowOf(dialog()).getView()).getText().toString());
    }

    @Test
    public void callSwitchAsksForThePhoneStatePermission() {
        TestApp.addCamera("0");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // Restored on without the permission: the dialog shows, and Cancel turns the switch off.
        assertEquals(activity.getString(R.string.call_permission_explanation),
                shadowOf(dialog()).getMessage().toString());
        // The negative button is the Cancel that the comment above describes.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.callSwitch.isChecked());
        assertFalse(u.getBoolean(Utils.CALLS, true));

        // Give asks for it; coming back with it still denied turns the switch off.
        activity.callSwitch.setChecked(true);
        // getLastRequestedPermission shows that the positive button asked for READ_PHONE_STATE and
        // for nothing else.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        controller.pause().resume();
        assertFalse(activity.callSwitch.isChecked());
        assertFalse(u.getBoolean(Utils.CALLS, true));
    }

    @Test
    public void smsAndNotificationSwitchesNeedNotificationAccess() {
        TestApp.addCamera("0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        activity.smsSwitch.setChecked(true);
        assertEquals(activity.getString(R.string.notifications_access_permission_explanation),
                shadowOf(dialog()).getMessage().toString());
        // The positive button opens the system notification listener settings screen instead of a
        // runtime permission prompt, since this access is granted there.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Coming back without access turns it off.
        controller.pause().stop().restart().resume();
        assertFalse(activity.smsSwitch.isChecked());
        assertFalse(u.getBoolean(Utils.SMS, true));

        activity.smsSwitch.setChecked(true);
        activity.notificationSwitch.setChecked(true);
        // press acts only on the latest dialog, yet both switches and both stored values are
        // expected off after that single Cancel.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.smsSwitch.isChecked() || activity.notificationSwitch.isChecked());
        assertFalse(u.getBoolean(Utils.SMS, true) || u.getBoolean(Utils.NOTIFICATIONS, true));

        // With access the switches stay on and no dialog opens.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.jalnevex.flashoncall/com.jalnevex.flashoncall.receivers.NotificationListener");
        // The latest dialog is kept so the final assert can show that no new one opened; the
        // secure setting lists each enabled listener by package and class name.
        AlertDialog last = dialog();
        activity.notificationSwitch.setChecked(true);
        controller.pause().stop().restart().resume();
        assertTrue(activity.notificationSwitch.isChecked());
        assertTrue(u.getBoolean(Utils.NOTIFICATIONS, false));
        assertEquals(last, dialog());
    }

    @Test
    public void workingModesSaveStoresThemAndUpdatesTheSummary() {
        TestApp.addCamera("0");
        MainActivity activity = launch().get();
        ((View) activity.findViewById(R.id.working_modes_info).getParent()).performClick();
        idle();

        ((SeekBar) dialog().findViewById(R.id.battery_level_seekBar)).setProgress(40);
        // Moving the seekbar updates the percentage text at once, before anything is saved.
        assertEquals("40%", ((TextView) dialog().findViewById(R.id.battery_level_indicator_text)).getText().toString());
        ((CheckBox) dialog().findViewById(R.id.normal_mode_checkbox)).setChecked(false);
        ((CheckBox) dialog().findViewById(R.id.silent_mode_checkbox)).setChecked(true);
        // The summary afterwards lists the modes still allowed, vibrate and silent, followed by
        // the new 40%.
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(40, u.getInt(Utils.BATTERY_LEVEL, 25));
        assertFalse(u.getBoolean(Utils.NORMAL_MODE, true));
        assertTrue(u.getBoolean(Utils.SILENT_MODE, false));
        assertEquals("vibrate mode, silent mode, 40%", text(activity, R.id.working_modes_info));
    }

    @Test
    public void flashSettingsTestFlashesUnsavedValuesAndSaveStoresThem() throws Exception {
        TestApp.addCamera("0");
        MainActivity activity = launch().get();
        clickText(activity, R.string.flash_settings);

        // With only camera 0, the front flash row is hidden; the defaults show 250 ms on time and
        // 5 flashes.
        assertEquals(View.GONE, dialog().findViewById(R.id.front_flash_layout).getVisibility());
        assertEquals("250 ms", ((TextView) dialog().findViewById(R.id.on_duration_indicator_text)).getText().toString());
        assertEquals("5 times", ((TextView) dialog().findViewById(R.id.flash_number_indicator_text)).getText().toString());
        ((SeekBar) dialog().findViewById(R.id.on_duration_seekBar)).setProgress(0);
        ((SeekBar) dialog().findViewById(R.id.off_duration_seekBar)).setProgress(10);
        ((SeekBar) dialog().findViewById(R.id.flash_number_seekBar)).setProgress(1);

        // Seekbar positions are not stored values: on position 0 is saved as 50 ms, off position
        // 10 as 60 ms and flash position 1 as 2 flashes, as the checks after saving show.
        List<String> torch = TestApp.recordTorch();
        // The neutral button flashes with the unsaved dialog values and keeps the dialog open;
        // ON_TIME still holds its default 250 afterwards, so nothing is stored.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(dialog().isShowing());
        // Two flashes give four torch changes; awaitTorch waits because the flashing runs on
        // another thread.
        assertEquals(Arrays.asList("0 on", "0 off", "0 on", "0 off"), TestApp.awaitTorch(torch, 4));
        assertEquals(250, u.getInt(Utils.ON_TIME, 250));

        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(50, u.getInt(Utils.ON_TIME, 250));
        assertEquals(60, u.getInt(Utils.OFF_TIME, 250));
        assertEquals(2, u.getInt(Utils.FLASH_NUMBER, 5));
        assertTrue(u.getBoolean(Utils.MAIN_FLASH_ACTIVE, false));
    }

    @Test
    public void missedSettingsOpensAndCloses() {
        TestApp.addCamera("0");
        MainActivity activity = launch().get();
        // This test only checks that the missed-call settings open from their text and that OK
        // closes them; no stored value is checked.
        clickText(activity, R.string.missed);
        assertTrue(dialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
    }
}
