/*
 * Main settings screen: it binds the call, SMS and notification switches to preference keys held
 * through the Utils singleton and opens the dialogs for flash timing, working modes and missed
 * events. A switch turned on without its permission opens an explanation dialog; cancelling that
 * dialog turns the switch back off, and its listener then stores false. After the user returns
 * from the system permission or notification-listener screens, onResume and onRestart recheck the
 * permissions and turn off any switch still lacking one. On the first launch it also schedules
 * MyJobService once through JobScheduler.
 */
package com.jalnevex.flashoncall.main_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jalnevex.flashoncall.R;
import com.jalnevex.flashoncall.Utils;
import com.jalnevex.flashoncall.apps_choosing_activity.AppsChoosingActivity;
import com.jalnevex.flashoncall.flashers.TestFlasher;
import com.jalnevex.flashoncall.receivers.BootReceiver;
import com.jalnevex.flashoncall.receivers.MyJobService;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private Utils u;
    private AlertDialog callPermissionDialog;
    private AlertDialog notificationPermissionDialog;
    private boolean isFromCallPermissionDialog = false;
    Switch callSwitch;
    Switch notificationSwitch;
    Switch smsSwitch;
    private TextView appsListInfo;
    private TextView workingModesInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The Utils instance is the shared store for every preference read and written on this
        // screen, and it starts loading the app list for the app-choosing screen.
        u = Utils.getInstance(this);
        u.startAppsLoadThread();
        // While IS_FIRST_LAUNCH is missing or false the job is scheduled, then true is stored, so
        // the job is scheduled only on that launch.
        if(!u.getBoolean(Utils.IS_FIRST_LAUNCH,false)){
            ComponentName componentName = new ComponentName(this, MyJobService.class);
            JobInfo info = new JobInfo.Builder(BootReceiver.ID,componentName).setOverrideDeadline(1000).build();
            JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(info);
            u.putBoolean(Utils.IS_FIRST_LAUNCH,true);
        }

        callSwitch = findViewById(R.id.call);
        callSwitch.setOnCheckedChangeListener((b,t) -> callSwitchTurned(t));
        // The listener is attached before the stored value is applied, so restoring true on a
        // device where calls are denied opens the permission dialog right at startup.
        callSwitch.setChecked(u.getBoolean(Utils.CALLS,true));

        smsSwitch = findViewById(R.id.sms);
        smsSwitch.setOnCheckedChangeListener((b,t)->smsSwitchTurned(t));
        smsSwitch.setChecked(u.getBoolean(Utils.SMS,false));

        notificationSwitch =findViewById(R.id.notification);
        // Here the value is applied before the listener is attached, so restoring it never opens a
        // dialog; it is shown on only when notification access is still granted.
        notificationSwitch.setChecked(u.getBoolean(Utils.NOTIFICATIONS,false)&&u.isNotificationsPermitted(this));
        notificationSwitch.setOnCheckedChangeListener((b,t) -> notificationsSwitchTurned(t));

        // These setChecked calls run with listeners attached, so a switch that changes state also
        // stores false for its key. Cancelling a dialog opened while restoring the call switch
        // triggers its cancel listener, which also unchecks that switch.
        if (!u.isFlashOk()){
            if(callPermissionDialog!=null) callPermissionDialog.cancel();
            if(notificationPermissionDialog!=null) notificationPermissionDialog.cancel();
            callSwitch.setChecked(false);
            smsSwitch.setChecked(false);
            notificationSwitch.setChecked(false);
            showFlashAlert();
        }

        appsListInfo=findViewById(R.id.apps_list_info);
        workingModesInfo = findViewById(R.id.working_modes_info);

        updateWorkingModesInfoText();
        updateAppsNumberText();

        ((TextView)findViewById(R.id.version)).setText("1.2");
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume() {
        updateAppsNumberText();
        // The flag is set only when the user tapped give in the call dialog; afterward, each
        // resume turns the call switch off if READ_PHONE_STATE is still denied.
        if (isFromCallPermissionDialog)
            callSwitch.setChecked(callSwitch.isChecked()&&!u.isCallsDenied(this));
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Restart follows a return from another activity such as the notification-listener
        // settings, so switches whose access was not granted are turned off and their keys set to
        // false.
        notificationSwitch.setChecked(notificationSwitch.isChecked()&&u.isNotificationsPermitted(this));
        smsSwitch.setChecked(smsSwitch.isChecked()&&u.isSmsPermitted(this));
        super.onRestart();
    }

    private void callSwitchTurned(boolean b) {
        if(b&&u.isCallsDenied(this)){
            showCallPermissionDialog();
        }
        // The requested state is stored even while the permission is missing; if the dialog is
        // cancelled, the switch is unchecked and this method runs again with false.
        u.putBoolean(Utils.CALLS,b);
    }
    private void smsSwitchTurned(boolean b){
        if (b) {
            // SMS uses the same notification-access dialog, gated on isSmsPermitted.
            if (!u.isSmsPermitted(this))
                showNotificationsPermissionDialog();
        }
        u.putBoolean(Utils.SMS,b);
    }

    private void notificationsSwitchTurned(boolean b){
        if (b) {
            if (!u.isNotificationsPermitted(this))
                showNotificationsPermissionDialog();
        }
        u.putBoolean(Utils.NOTIFICATIONS,b);
    }

    public void showAppChoosingActivity(View view) {
        startActivity(new Intent(this, AppsChoosingActivity.class));
    }

    @SuppressLint("InflateParams")
    public void workingModeOnClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.working_modes_settings);

        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.working_modes_dialog, null);
        TextView batteryLevelText = dialogView.findViewById(R.id.battery_level_indicator_text);
        SeekBar batteryLevelSeek = dialogView.findViewById(R.id.battery_level_seekBar);
        batteryLevelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label shows the raw progress as a percentage through the percents string.
                batteryLevelText.setText(getString(R.string.percents,i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // The listener is set first, so restoring a level that differs from the layout's initial
        // progress also updates the label.
        batteryLevelSeek.setProgress(u.getInt(Utils.BATTERY_LEVEL,25));

        CheckBox normalModeCheckBox =dialogView.findViewById(R.id.normal_mode_checkbox);
        normalModeCheckBox.setChecked(u.getBoolean(Utils.NORMAL_MODE,true));

        CheckBox vibrateModeCheckBox =dialogView.findViewById(R.id.vibrate_mode_checkbox);
        vibrateModeCheckBox.setChecked(u.getBoolean(Utils.VIBRATE_MODE,true));

        CheckBox silentModeCheckBox =dialogView.findViewById(R.id.silent_mode_checkbox);
        silentModeCheckBox.setChecked(u.getBoolean(Utils.SILENT_MODE,false));

        builder.setView(dialogView);
        // Values are written only on save; cancel discards any slider or checkbox changes, and the
        // summary line is rebuilt from the stored values.
        builder.setPositiveButton(R.string.save, (dialog, id)-> {
            u.putInt(Utils.BATTERY_LEVEL,batteryLevelSeek.getProgress());
            u.putBoolean(Utils.NORMAL_MODE,normalModeCheckBox.isChecked());
            u.putBoolean(Utils.VIBRATE_MODE,vibrateModeCheckBox.isChecked());
            u.putBoolean(Utils.SILENT_MODE,silentModeCheckBox.isChecked());
            updateWorkingModesInfoText();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    @SuppressLint("InflateParams")
    public void flashSettingsOnClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.flash_settings);

        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.flash_settings_dialog, null);

        // The front flash option is hidden unless a front flash was recorded as present.
        if (!u.getBoolean(Utils.IS_FRONT_FLASH_EXIST,false))
            dialogView.findViewById(R.id.front_flash_layout).setVisibility(View.GONE);

        CheckBox mainFlash = dialogView.findViewById(R.id.main_flash_checkbox);
        mainFlash.setChecked(u.getBoolean(Utils.MAIN_FLASH_ACTIVE,true));

        CheckBox frontFlash = dialogView.findViewById(R.id.front_flash_checkbox);
        frontFlash.setChecked(u.getBoolean(Utils.FRONT_FLASH_ACTIVE,false));

        TextView onDurationIndicator =  dialogView.findViewById(R.id.on_duration_indicator_text);
        TextView offDurationIndicator = dialogView.findViewById(R.id.off_duration_indicator_text);
        TextView numberIndicator = dialogView.findViewById(R.id.flash_number_indicator_text);

        SeekBar onDurationSeekBar = dialogView.findViewById(R.id.on_duration_seekBar);
        onDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.i(TAG, "onProgressChanged");
                // Progress is offset by ADDITIONAL_DELAY_VALUE so the bar starts at that minimum;
                // if the offset were 50, progress 150 would show and save 200 ms.
                onDurationIndicator.setText(getString(R.string.ms, Utils.ADDITIONAL_DELAY_VALUE+i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Subtracting the offset maps the stored duration back to bar progress, and setProgress
        // clamps anything outside the bar's range.
        onDurationSeekBar.setProgress(u.getInt(Utils.ON_TIME,Utils.DEFAULT_DELAY_VALUE) - Utils.ADDITIONAL_DELAY_VALUE);

        SeekBar offDurationSeekBar = dialogView.findViewById(R.id.off_duration_seekBar);
        offDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                offDurationIndicator.setText(getString(R.string.ms, i+Utils.ADDITIONAL_DELAY_VALUE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        offDurationSeekBar.setProgress(u.getInt(Utils.OFF_TIME,Utils.DEFAULT_DELAY_VALUE) - Utils.ADDITIONAL_DELAY_VALUE);

        SeekBar number = dialogView.findViewById(R.id.flash_number_seekBar);
        number.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The count shown is progress plus ADDITIONAL_NUMBER_VALUE, and that same sum
                // selects the plural form.
                numberIndicator.setText(getResources().getQuantityString(R.plurals.times,i+Utils.ADDITIONAL_NUMBER_VALUE,i+Utils.ADDITIONAL_NUMBER_VALUE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        number.setProgress(u.getInt(Utils.FLASH_NUMBER,Utils.DEFAULT_FLASH_NUMBER_VALUE)-Utils.ADDITIONAL_NUMBER_VALUE);

        builder.setView(dialogView);

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        // Each stored value adds back the offset that was subtracted when its bar was filled, so
        // saving an unchanged dialog writes the same values.
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            u.putBoolean(Utils.MAIN_FLASH_ACTIVE,mainFlash.isChecked());
            u.putBoolean(Utils.FRONT_FLASH_ACTIVE,frontFlash.isChecked());
            u.putInt(Utils.ON_TIME,onDurationSeekBar.getProgress() + Utils.ADDITIONAL_DELAY_VALUE);
            u.putInt(Utils.OFF_TIME,offDurationSeekBar.getProgress() + Utils.ADDITIONAL_DELAY_VALUE);
            u.putInt(Utils.FLASH_NUMBER,number.getProgress()+Utils.ADDITIONAL_NUMBER_VALUE);
        });
        builder.setNeutralButton(R.string.test,(dialog, which) -> {Log.i(TAG,"flashSettingsOnClick: test");});
        AlertDialog dialog = builder.create();
        dialog.show();
        // Replace the neutral button's listener so the dialog stays open while testing
        Button testButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The test uses the unsaved slider values, and each tap starts its own TestFlasher thread
        // with this activity as the Context.
        testButton.setOnClickListener(view1 -> new TestFlasher(onDurationSeekBar.getProgress()+Utils.ADDITIONAL_DELAY_VALUE,offDurationSeekBar.getProgress()+Utils.ADDITIONAL_DELAY_VALUE,number.getProgress()+Utils.ADDITIONAL_NUMBER_VALUE,this).start());
    }

    @SuppressLint("InflateParams")
    public void missedSettingsOnClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.save, (dialog, id) -> dialog.cancel());
        builder.setTitle(R.string.missed);
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.missed_settings_dialog, null);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    @SuppressLint("InflateParams")
    private void showFlashAlert() {
        // Not cancelable, so the alert can be closed only with OK.
        AlertDialog dialog = new AlertDialog.Builder(this,R.style.Theme_StrobeOnCallTheme_Dialog)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog1, which) -> dialog1.cancel())
                .setView(getLayoutInflater().inflate(R.layout.flash_alert_dialog, null))
                .create();
        dialog.show();
    }

    private void showCallPermissionDialog() {
        // Tapping give dismisses rather than cancels, so the switch stays on until onResume checks
        // the result. Tapping cancel fires the cancel listener below.
        callPermissionDialog = new AlertDialog.Builder(this,R.style.Theme_StrobeOnCallTheme_Dialog)
                .setMessage(R.string.call_permission_explanation)
                .setPositiveButton(R.string.give, (dialog, which) -> {
                    isFromCallPermissionDialog = true;
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},0);})
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
        // Back or cancel unchecks the call switch, and its listener then stores false for CALLS.
        callPermissionDialog.setOnCancelListener(dialog -> callSwitch.setChecked(false));
        callPermissionDialog.show();
    }

    public void showNotificationsPermissionDialog() {
        // Give opens the system notification-listener settings without cancelling, and onRestart
        // later checks whether access was granted.
        notificationPermissionDialog = new AlertDialog.Builder(this,R.style.Theme_StrobeOnCallTheme_Dialog)
                .setMessage(R.string.notifications_access_permission_explanation)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.give, (dialog, which) -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)))
                .create();
        // Both switches are turned off on cancel, whichever switch opened the dialog.
        notificationPermissionDialog.setOnCancelListener(dialog -> {
            notificationSwitch.setChecked(false);
            smsSwitch.setChecked(false);
        });
        notificationPermissionDialog.show();
    }

    void updateAppsNumberText(){
        // A missing key reads as -1, meaning all apps; 0 means none; any other value is a count
        // shown with the apps plural, so 3 gives the plural text for 3.
        int appsNumber = u.getInt(Utils.NOTIFICATIONS_APPS_NUMBER,-1);
        String text;
        switch (appsNumber){
            case -1:
                text = getString(R.string.all_apps_enabled);
                break;
            case 0:
                text = getString(R.string.no_apps_enabled);
                break;
            default:
                text = getString(R.string.enabled_apps,getResources().getQuantityString(R.plurals.apps,appsNumber,appsNumber));
        }
        appsListInfo.setText(text);
    }

    /**
     * Enabled modes are joined with ", " and the battery level is always appended. For example,
     * with normal and silent on and level 25, the text is the normal mode name, the silent mode
     * name, then the percents string for 25, all separated by commas.
     */
    void updateWorkingModesInfoText(){
        StringBuilder builder = new StringBuilder();
        if (u.getBoolean(Utils.NORMAL_MODE,true)) builder.append(getString(R.string.normal_mode).toLowerCase());
        if (u.getBoolean(Utils.VIBRATE_MODE,true)){
            if (builder.length()>0) builder.append (", ");
            builder.append(getString(R.string.vibrate_mode).toLowerCase());
        }
        if (u.getBoolean(Utils.SILENT_MODE,false)){
            if (builder.length()>0) builder.append (", ");
            builder.append(getString(R.string.silent_mode).toLowerCase());
        }
        if(builder.length()>0) builder.append(", ");
        builder.append(getString(R.string.percents,u.getInt(Utils.BATTERY_LEVEL,25)));
        workingModesInfo.setText(builder.toString());
    }
}
