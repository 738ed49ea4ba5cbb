/*
 * Turns each incoming Firebase Cloud Messaging message into a flat string map and passes it to the
 * application's push notification manager. onMessageReceived reads title, text and other fields
 * from the data payload, lets a non-empty notification-payload title or body override them, and
 * builds the map with PushNotificationManager.createNotificationData. onNewToken logs the
 * refreshed token and passes it to sendRegistrationToServer.
 */
package com.quaravex.nitro.pushnotification;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.LoggerManager;

import java.util.HashMap;
import java.util.Map;

public class FirebaseNotificationMessageService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseNotificationMessageService";

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        LoggerManager.debug(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Keys absent from the data payload give null here, and createNotificationData later
        // leaves them out of the map.
        Map<String, String> data = remoteMessage.getData();

        String title = data.get(PushNotificationManager.ATTRIBUTE_NOTIFICATION_TITLE);
        String text = data.get(PushNotificationManager.ATTRIBUTE_NOTIFICATION_TEXT);

        // Each notification-payload field wins only when non-empty, so a data title paired with a
        // notification body keeps the data title and takes the notification body.
        if (remoteMessage.getNotification() != null) {
            if (!TextUtils.isEmpty(remoteMessage.getNotification().getBody())) {
                text = remoteMessage.getNotification().getBody();
            }
            if (!TextUtils.isEmpty(remoteMessage.getNotification().getTitle())) {
                title = remoteMessage.getNotification().getTitle();
            }
        }

        final HashMap<String, String> notificationData = PushNotificationManager.createNotificationData(title,
                text,
                data.get(PushNotificationManager.ATTRIBUTE_COLOR),
                data.get(PushNotificationManager.ATTRIBUTE_CONTENT),
                data.get(PushNotificationManager.ATTRIBUTE_CONTENT_TYPE),
                data.get(PushNotificationManager.ATTRIBUTE_IMAGE_URL),
                data.get(PushNotificationManager.ATTRIBUTE_UTM_CAMPAIGN),
                data.get(PushNotificationManager.ATTRIBUTE_UTM_SOURCE));

        // The map holds only the keys whose values were non-empty, so the manager sees absent keys
        // rather than empty strings.
        NitroApplication.getInstance().getPushNotificationManager().onMessageReceived(notificationData);

    }

// --------------------------------------------------------------------------------------------
// Private methods
// --------------------------------------------------------------------------------------------

    private void sendRegistrationToServer(String refreshedToken) {
    }
}
