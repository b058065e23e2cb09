package com.jalnevex.flashoncall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.jalnevex.flashoncall.receivers.CallReceiver;
import com.jalnevex.flashoncall.receivers.MyJobService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shared set-up for the tests: a fresh Utils, cameras, installed apps and torch changes. */
public final class TestApp {
    /** Utils, the call state and the registrations live for the whole process, and each test has a new app. */
    public static void reset() throws Exception {
        clear(Utils.class, "instance");
        clear(CallReceiver.class, "phoneStateListener");
        clear(MyJobService.class, "callReceiver");
        Utils.allAppsInfo = null;
        Utils.allAppsNames = null;
        CallReceiver.callState = "IDLE";
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static CameraManager cameraManager() {
        return (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
    }

    public static void addCamera(String id) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager()).addCamera(id, characteristics);
    }

    /** Every torch change from now on, as "ID on" or "ID off". */
    public static List<String> recordTorch() {
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        cameraManager().registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                changes.add(cameraId + (enabled ? " on" : " off"));
            }
        }, null);
        return changes;
    }

    /** Waits up to 3 s for n changes from the flasher threads, then a little for any more. */
    public static List<String> awaitTorch(List<String> changes, int n) throws InterruptedException {
        for (int i = 0; i < 60 && changes.size() < n; i++) Thread.sleep(50);
        Thread.sleep(400);
        return new ArrayList<>(changes);
    }

    /** Installs an app with a launcher activity that also answers the given filters. */
    public static void installApp(String packageName, String label, IntentFilter... filters)
            throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(activity, launcher);
        for (IntentFilter filter : filters) packageManager.addIntentFilterForActivity(activity, filter);
    }

    /** A filter for the app that opens "sms:" links, or for the dialer with no scheme. */
    public static IntentFilter defaultFilter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        return filter;
    }
}
