/*
 * Reads a ready-built Notification and its id from the broadcast intent's extras and posts it
 * through the system NotificationManager; the two constants are the extra keys the sender must
 * use.
 */
package com.quaravex.nitro.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the notification that NotificationUtils.scheduleNotification put in the alarm's intent.
 */
public class NotificationReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null && notificationManager != null) {
            // With no id extra the id is 0, so such notifications replace one another.
            notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
        }
    }
}
