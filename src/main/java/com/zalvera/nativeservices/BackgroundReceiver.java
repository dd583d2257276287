/*
 * Handles two broadcasts. A notify action carries a Notification parcel; it is posted only while
 * ActivityLifecycleListener reports the app as inactive, and the stored data for that id is then
 * removed. Boot completion asks NotificationManager to restore its stored notification data.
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

    public static final String ACTION_NOTIFY = "com.zalvera.nativeservices.NOTIFY";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        // Matches any action made of the notify prefix, a dot and a suffix, such as ACTION_NOTIFY
        // + ".7". The bare ACTION_NOTIFY without a dot is ignored.
        if (intent.getAction().startsWith(ACTION_NOTIFY + ".")) {
            final android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null)
                return;

            if (!intent.hasExtra(NOTIFICATION)) {
                Log.e(TAG, "Notify intent with empty notification data");
                return;
            }

            Notification notification = intent.getParcelableExtra(NOTIFICATION);

            if (notification == null) {
                Log.e(TAG, "Notify intent with wrong notification data");
                return;
            }

            // While the app is active this returns before posting or removing anything.
            if (ActivityLifecycleListener.isApplicationActive())
                return;

            // Without an id extra, the current time is cast to int, which keeps only its low 32
            // bits and may be negative.
            final int id = intent.getIntExtra(NOTIFICATION_ID, (int) System.currentTimeMillis());
            NotificationManager.notify(context, id, notification);
            NotificationManager.removeNotificationData(context, id);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationManager.restoreNotificationData(context);
        }
    }
}
