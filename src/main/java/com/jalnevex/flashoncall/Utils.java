/*
 * Keeps one shared instance that wraps the package manager, the default shared preferences and the
 * camera manager. It offers helpers for preferences, permission checks, flash detection and a
 * per-app allow-list keyed by app label. startAppsLoadThread runs getAllApps on a background
 * thread. That thread fills the static allAppsInfo and allAppsNames with launchable apps sorted by
 * label, leaving out the resolved SMS and dial apps, then loads the saved enabled list, which
 * defaults to every loaded name. Callers must join that thread before reading the static lists.
 * Each change to the allow-list writes back both the label set and a count, which is -1 when the
 * count equals the size of the full list.
 */
package com.jalnevex.flashoncall;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final int DEFAULT_DELAY_VALUE = 250;
    public static final int DEFAULT_FLASH_NUMBER_VALUE = 5;

    public static final int ADDITIONAL_NUMBER_VALUE = 1;
    public static final int ADDITIONAL_DELAY_VALUE = 50;

    public static final String FLASH_NUMBER = "number of flashes";
    public static final String ON_TIME = "on time";
    public static final String OFF_TIME = "off time";

    public static final String CALLS = "calls";
    public static final String SMS = "sms";

    public static final String RINGING = "RINGING";
    public static final String NOTIFICATIONS = "notifications";

    public static final String NORMAL_MODE = "normal mode";
    public static final String SILENT_MODE = "silent mode";
    public static final String VIBRATE_MODE = "vibrate mode";

    public static final String BATTERY_LEVEL = "battery";

    public static final String IS_FIRST_LAUNCH = "first launch";

    public static final String FRONT_FLASH_ACTIVE = "is front flash active";
    public static final String MAIN_FLASH_ACTIVE = "is main flash active";
    public static final String IS_FRONT_FLASH_EXIST = "front flash availability";

    /**
     * Filled by getAllApps and null until it finishes; both lists are built in the same loop, so
     * index i of allAppsInfo is the app labelled allAppsNames.get(i).
     */
    public static List<ApplicationInfo> allAppsInfo;
    public static List<String> allAppsNames;
    
    /**
     * Preference key for the saved set of enabled labels; NOTIFICATIONS_APPS_NUMBER below holds
     * its size, or -1.
     */
    private static final String ENABLED_APPS = "enable apps";
    // number of enabled apps, or -1 if all apps are enabled
    public static final String NOTIFICATIONS_APPS_NUMBER = "number of apps with notifications enabled";

    private PackageManager packageManager;
    private SharedPreferences preferences;
    private CameraManager cameraManager;
    
    /**
     * Labels, not package names, of enabled apps; stays null until getAllApps, isEnabled or enable
     * creates it.
     */
    private List<String> enabledApps;

    /**
     * Created lazily by getInstance; later calls ignore their context argument.
     */
    private static Utils instance = null;
    /**
     * Null until startAppsLoadThread runs; callers join it to wait for the app lists.
     */
    private Thread loadAppsThread;


    private Utils(Context context) {
        // Analytics and crash reporting start the first time any caller obtains the singleton.
        FirebaseAnalytics.getInstance(context);
        Fabric.with(context, new Crashlytics());

        packageManager = context.getPackageManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
    

    public static Utils getInstance(@NonNull Context context) {
        if (instance == null)
            instance = new Utils(context);
        return instance;
    }


    private void saveEnabledChanges() {
        // A size-only comparison: with 40 apps loaded, 40 enabled stores -1 and 39 stores 39. Both
        // lists must already be loaded.
        putInt(NOTIFICATIONS_APPS_NUMBER,
                enabledApps.size() == allAppsNames.size() ?
                        -1 :
                        enabledApps.size());
        putStringSet(ENABLED_APPS, enabledApps);
    }

    public void enable(String appName) {
        if (enabledApps == null) enabledApps = new ArrayList<>();
        // Duplicates return early without touching preferences, so the stored count matches the
        // distinct labels.
        if (enabledApps.contains(appName)) return;
        enabledApps.add(appName);
        saveEnabledChanges();
    }

    public void disable(String appName) {
        if (enabledApps != null) enabledApps.remove(appName);
        // Preferences are rewritten even when the name was not in the list.
        saveEnabledChanges();
    }

    /** add all apps in enabled list */
    public void enableAll() {
        // A copy, so later enable or disable calls never change allAppsNames.
        enabledApps = new ArrayList<>(allAppsNames);
        saveEnabledChanges();
    }

    /** remove all apps from enabled list */
    public void disableAll() {
        enabledApps = new ArrayList<>();
        saveEnabledChanges();
    }

    public int getEnabledNumber() {
        // Counts the in-memory list only and gives 0 before anything is loaded.
        return (enabledApps == null) ? 0 : enabledApps.size();
    }

    public boolean isEnabled(String appName) {
        // With neither list loaded there is nothing to look up, so every app reads as disabled.
        if (allAppsNames == null && enabledApps == null)
            return false;

        if (enabledApps == null)
            enabledApps = new ArrayList<>(getStringSet(ENABLED_APPS, allAppsNames));
        return enabledApps.contains(appName);
    }



    /**
     * Runs on the loading thread. It filters the installed apps, sorts them by label and publishes
     * the results to the static lists and to enabledApps.
     */
    private void getAllApps() {
        Log.i(TAG, "getAllApps: started");

        List<ApplicationInfo> appsInfo =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // drop apps that have no launch intent
        for (int i = 0; i < appsInfo.size(); i++) {
            Intent startingIntent =
                    packageManager.getLaunchIntentForPackage(appsInfo.get(i).packageName);

            if (startingIntent == null) {
                // Stepping i back makes the element that shifted into slot i get checked rather
                // than skipped.
                appsInfo.remove(i);
                i--;
            }
        }

        // excludes sms app
        ApplicationInfo smsAppInfo = null;
        // excludes phone app
        ApplicationInfo phoneAppInfo = null;
        // Both lookups share one try block, so if the SMS package cannot be found the dial app is
        // not looked up and stays in the list.
        try {
            String smsAppPackage = getSmsAppPackage();
            if (smsAppPackage != null)
                smsAppInfo = packageManager.getApplicationInfo(
                                smsAppPackage,
                                PackageManager.GET_META_DATA);

            Intent phoneAppIntent = new Intent(Intent.ACTION_DIAL);
            ComponentName phoneAppComponent = phoneAppIntent.resolveActivity(packageManager);
            if (phoneAppComponent != null)
                phoneAppInfo = packageManager.getApplicationInfo(
                                phoneAppComponent.getPackageName(),
                                PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // The loop breaks after the first match, since a package name appears once among installed
        // apps.
        for (int i = 0; smsAppInfo != null && i < appsInfo.size(); i++)
            if (appsInfo.get(i).packageName.equals(smsAppInfo.packageName)) {
                appsInfo.remove(i);
                break;
            }
        for (int i = 0; phoneAppInfo != null && i < appsInfo.size(); i++)
            if (appsInfo.get(i).packageName.equals(phoneAppInfo.packageName)) {
                appsInfo.remove(i);
                break;
            }

        // TreeMap will also sort the apps
        TreeMap<String, ApplicationInfo> apps = new TreeMap<>();
        for (ApplicationInfo appInfo : appsInfo) {
            // Apps with equal labels share a map key, so only the last one put survives; two apps
            // both labelled Mail give one row.
            apps.put(appInfo.loadLabel(packageManager).toString(), appInfo);
        }

        List<String> appNames = new ArrayList<>();
        List<ApplicationInfo> appsInfoList = new ArrayList<>();
        for (Map.Entry<String, ApplicationInfo> entry : apps.entrySet()) {
            appNames.add(entry.getKey());
            appsInfoList.add(entry.getValue());
        }

        Log.i(TAG, "getAllApps: apps loaded");
        // Assigned only once fully built; a reader that joins this thread sees both lists
        // complete.
        allAppsInfo = appsInfoList;
        allAppsNames = appNames;
        // The saved set, or every loaded name when nothing has been saved yet.
        enabledApps = new ArrayList<>(getStringSet(ENABLED_APPS, allAppsNames));
    }

    public void startAppsLoadThread() {
        // Only the first call starts a thread; later calls do nothing, even after it has finished.
        if (loadAppsThread != null) return;
        loadAppsThread = new Thread(this::getAllApps);
        loadAppsThread.start();
    }

    public Thread getLoadAppsThread() {
        return loadAppsThread;
    }

    /** Package of the app that opens "sms:" links, or null. */
    public String getSmsAppPackage() {
        ComponentName smsAppComponent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("sms: 1")).resolveActivity(packageManager);
        return smsAppComponent == null ? null : smsAppComponent.getPackageName();
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }


    /**
     * Sends msg to Crashlytics as a non-fatal exception carrying that message and also logs it at
     * info level under tag.
     */
    public void logToFabric(String msg, String tag) {
        Crashlytics.logException(new Exception(msg));
        Log.i(tag, msg);
    }

    public void logToFabric(String msg) {
        logToFabric(msg, TAG);
    }

    // ================= shared preferences =================
    public void putInt(String key, int value) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(@NonNull String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(@NonNull String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    private void putStringSet(@NonNull String key, Collection<String> strings) {
        // Copied into a HashSet because putStringSet takes a Set, so order and duplicates are not
        // kept.
        preferences.edit().putStringSet(key, new HashSet<>(strings)).apply();
    }
    
    /* default value - all element from stringSet */
    private Set<String> getStringSet(@NonNull String key, Collection<String> defStringSet) {
        // The default is built on every call, so defStringSet must be non-null. Both callers copy
        // the result into a new list instead of changing the returned set.
        return preferences.getStringSet(key, new HashSet<>(defStringSet));
    }
    // ========================================================


    // check functions
    public boolean isCallsDenied(Context context) {
        // True when READ_PHONE_STATE is not granted to this app.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_DENIED;
    }

    public boolean isSmsPermitted(Context context) {
        // SMS permission uses the same notification-listener check.
        return isNotificationsPermitted(context);
    }

    public boolean isNotificationsPermitted(Context context) {
        // A secure setting listing the enabled notification-listener components; a null value
        // yields false.
        String notificationListeners =
                Settings.Secure.getString(context.getContentResolver(),
                        "enabled_notification_listeners");
        return notificationListeners != null && notificationListeners.contains(context.getPackageName());
    }


    /**
     * Probes the flash on the first two cameras. It saves the result for the second camera under
     * IS_FRONT_FLASH_EXIST and returns the result for the first; any failure leaves the affected
     * flag false.
     */
    @SuppressWarnings("deprecation")
    public boolean isFlashOk() {
        // available or not
        boolean main = false;
        boolean front = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Open throws while another app holds a camera, and gives null on a device with no
            // back camera: then the flashes not yet found count as missing.
            try {
                int numCameras = Camera.getNumberOfCameras();

                // main camera params
                Camera camera = Camera.open();
                Camera.Parameters params =  camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                // A camera counts as having a flash only if FLASH_MODE_ON is among its supported
                // modes; a null mode list counts as none.
                main = (flashModes != null) && (flashModes.contains(Camera.Parameters.FLASH_MODE_ON));
                // The first camera is released before the second one is opened.
                camera.release();

                // front camera params
                Camera frontCamera = null;
                // On a device with one camera, front stays false.
                if (numCameras > 1) {
                    frontCamera = Camera.open(1);
                }
                List<String> flashModesFront =
                        (frontCamera == null) ? null : frontCamera.getParameters().getSupportedFlashModes();
                front = flashModesFront != null && flashModesFront.contains(Camera.Parameters.FLASH_MODE_ON);
                if (frontCamera != null) frontCamera.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            // on android ver >= 23
            try {
                String[] cameraIDs = cameraManager.getCameraIdList();

                if (cameraIDs.length > 0) {
                    // FLASH_INFO_AVAILABLE is unboxed into a boolean, so a null value throws the
                    // NullPointerException caught below, and both flags not yet set stay false.
                    main = cameraManager.getCameraCharacteristics(cameraIDs[0]).
                                get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }

                // Index 1 of the id list is taken as the front camera; the order of the list comes
                // from the camera service.
                if (cameraIDs.length > 1) {
                    front = cameraManager.getCameraCharacteristics(cameraIDs[1]).
                            get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Saved even when detection threw, so a failed probe records false.
        putBoolean(IS_FRONT_FLASH_EXIST, front);

        return main;
    }
}
