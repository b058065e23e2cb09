package com.jalnevex.flashoncall.receivers;

import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.jalnevex.flashoncall.Utils;
import com.jalnevex.flashoncall.flashers.NotificationFlasher;

/**
 * Flashes on an SMS when the SMS switch is on, and on a notification of an app that is checked on
 * the apps screen when the notification switch is on.
 */
public class NotificationListener extends NotificationListenerService {
    private Utils u;

    @Override
    public void onCreate() {
        super.onCreate();
        u = Utils.getInstance(this);
        // isEnabled needs the app list.
        u.startAppsLoadThread();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        boolean flash;
        if (packageName.equals(u.getSmsAppPackage())) {
            flash = u.getBoolean(Utils.SMS, false);
        } else {
            // The apps screen stores apps by label.
            PackageManager pm = u.getPackageManager();
            try {
                String appName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
                flash = u.getBoolean(Utils.NOTIFICATIONS, false) && u.isEnabled(appName);
            } catch (PackageManager.NameNotFoundException e) {
                flash = false;
            }
        }
        if (flash) new NotificationFlasher(this).start();
    }
}
