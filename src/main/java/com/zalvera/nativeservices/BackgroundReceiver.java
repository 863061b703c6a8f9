/*
 * Posts a notification carried by a broadcast, or calls restoreNotificationData after the device
 * boots. For notify actions it unpacks the parcelled Notification and shows it only while
 * ActivityLifecycleListener reports the app inactive. It then clears the saved data for that id.
 * Bare NotificationManager calls refer to this package's own class.
 */
package com.zalvera.nativeservices;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvera.nativeservices.internal.ActivityLifecycleListener;

public class BackgroundReceiver extends BroadcastReceiver {
    private static final String TAG = BackgroundReceiver.class.getSimpleName();

    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String ACTION_NOTIFY = "com.zalvera.nativeservices.NOTIFY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        // The action must be the constant plus a dot and a suffix, so
        // "com.zalvera.nativeservices.NOTIFY.7" matches but the bare constant does not.
        if (intent.getAction().startsWith(ACTION_NOTIFY + ".")) {
            // The system service is fully qualified here because the simple name
            // NotificationManager resolves to this package's class.
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;
            if (!intent.hasExtra(NOTIFICATION)) {
                Log.e(TAG, "Notify intent with empty notification data");
                return;
            }
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            if (notification == null) {
                Log.e(TAG, "Notify intent with wrong notification data");
                return;
            }
            // While the app is active, nothing is shown and the saved data for this id is kept.
            if (ActivityLifecycleListener.isApplicationActive()) {
                return;
            }
            // Without an id extra, the current time truncated to int becomes the id.
            int notificationID = intent.getIntExtra(NOTIFICATION_ID, (int) System.currentTimeMillis());
            NotificationManager.notify(context, notificationID, notification);
            NotificationManager.removeNotificationData(context, notificationID);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationManager.restoreNotificationData(context);
        }
    }
}
