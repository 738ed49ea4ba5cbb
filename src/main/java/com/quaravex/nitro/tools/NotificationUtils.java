package com.quaravex.nitro.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.DownloadForegroundService;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.receivers.NotificationReceiver;
import com.quaravex.nitro.rendering.DynamicRenderer;

/**
 * Contains helper methods for creating and modifying notifications
 */
public class NotificationUtils {

    /**
     * Only ARTICLE_DOWNLOAD gets action buttons and a content intent in getProgressNotification.
     * Every other value gets just the title, text and progress bar.
     */
    public enum NOTIFICATION_ID {
        NORMAL_DOWNLOAD,
        ARTICLE_DOWNLOAD
    }

    public static int NOTIFICATION_ID_DOWNLOAD = 101;
    public static int NOTIFICATION_ID_PUSH = 102;
    public static final int REQUEST_CODE = 1;

    private static NotificationManager mManager;

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Creates a notification channel for apps with {@link Build.VERSION#SDK_INT} 26 or higher
     */
    public static void createChannel() {
        // Channels exist only from API 26. On older versions the channel id passed to the builder
        // is ignored.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(
                    getApplicationContext().getString(R.string.notification_channel),
                    getApplicationContext().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // This runs on every getNotificationBuilder call. Re-creating an existing channel does
            // not change its importance, so editing IMPORTANCE_MIN here has no effect where the
            // channel already exists.
            getManager().createNotificationChannel(mChannel);
        }
    }

    /**
     * The manager is created once and then cached. It comes from the application context, so it
     * does not hold any activity.
     */
    public static NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Creates a {@link androidx.core.app.NotificationCompat.Builder} for generating notifications
     *
     * @return {@link androidx.core.app.NotificationCompat.Builder} reference
     */
    public static NotificationCompat.Builder getNotificationBuilder() {
        // The channel must exist before anything is posted to it. The id passed here must stay
        // equal to the one used in createChannel.
        createChannel();
        return new NotificationCompat.Builder(getApplicationContext(),
                getApplicationContext().getString(R.string.notification_channel));
    }

    /**
     * Creates a {@link Notification} reference to notify users that their content is currently downloading
     * and being installed
     *
     * @param builder          {@link androidx.core.app.NotificationCompat.Builder}
     * @param notification_ID  {@link NOTIFICATION_ID}
     * @param notificationText {@link String}
     * @param contentType      {@link DownloadRequest.ContentType}
     * @return Notification
     */
    public static Notification getProgressNotification(NotificationCompat.Builder builder,
                                                       NOTIFICATION_ID notification_ID,
                                                       String notificationText,
                                                       DownloadRequest.ContentType contentType) {
        //Based on the notification ID type we configure the notification
        switch (notification_ID) {
            //In case it is an article download notification, we have to configure the pause and cancel button
            // and point the content intent to the my wallet structure
            case ARTICLE_DOWNLOAD:
                // For VIDEO this empty intent remains the content intent.
                Intent contentIntent = new Intent(); //destination
                //Check if we should configure the intent
                if (!DownloadRequest.ContentType.VIDEO.equals(contentType)) {
                    contentIntent = DynamicRenderer.getIntentToRenderURL(getApplicationContext(),
                            String.format("structureref://%s",
                                    getApplicationContext().getString(R.string.structure_my_wallet_id)),
                            null);
                    if (contentIntent != null)
                        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //no other activity created from the same notification
                    else
                        contentIntent = new Intent(); //no renderer intent, keep an empty destination
                }
                //Here we create the actual content intent, or the entry point to the app
                PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //Pause and cancel should have different service action
                PendingIntent pausePendingAction, cancelPendingAction;
                // From API 26 a service started from the background must be started as a
                // foreground service, which getForegroundService does.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Pause and cancel share request code 0, so they stay separate PendingIntents
                    // only while their intents differ. FLAG_UPDATE_CURRENT replaces the extras of
                    // an existing match.
                    pausePendingAction = PendingIntent.getForegroundService(getApplicationContext(), 0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getApplicationContext(), -1, 0L, DownloadForegroundService.PAUSE_SERVICE_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    cancelPendingAction = PendingIntent.getForegroundService(getApplicationContext(), 0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getApplicationContext(), -1, 0L, DownloadForegroundService.CANCEL_SERVICE_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pausePendingAction = PendingIntent.getService(getApplicationContext(), 0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getApplicationContext(), -1, 0L, DownloadForegroundService.PAUSE_SERVICE_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    cancelPendingAction = PendingIntent.getService(getApplicationContext(), 0,
                            DownloadForegroundService.getDownloadServiceIntent(
                                    getApplicationContext(), -1, 0L, DownloadForegroundService.CANCEL_SERVICE_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Video downloads get only the cancel button.
                if (contentType != DownloadRequest.ContentType.VIDEO)
                    //If content type is video we don't configure the pause button
                    builder.addAction(0, LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_pause), pausePendingAction);

                // addAction appends to the builder's action list. Reusing a builder would repeat
                // the buttons, so pass a fresh one on each call.
                builder.addAction(0, LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_cancel), cancelPendingAction);
                setupTheProgressNotificationBuilder(builder, notificationText, contentType);
                builder.setContentIntent(intent);
                break;
            default:
                setupTheProgressNotificationBuilder(builder, notificationText, contentType);
        }
        return builder.build();
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar. Video uses the install-and-download text
     * and everything else uses the install text.
     */
    private static void setupTheProgressNotificationBuilder(NotificationCompat.Builder builder,
                                                            String notificationText,
                                                            DownloadRequest.ContentType contentType) {
        String progressMessage;
        if (contentType == DownloadRequest.ContentType.VIDEO)
            progressMessage = LocalizationManager.getInstance()
                    .getTranslatedStringById(R.string.downloadService_notification_install_download_inProgress);
        else
            progressMessage = LocalizationManager.getInstance()
                    .getTranslatedStringById(R.string.downloadService_notification_install_inProgress);
        //Final configuration on progress notification builder
        builder
                .setSmallIcon(R.drawable.ic_notification_small)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color))
                .setContentTitle(notificationText)
                .setContentText(progressMessage)
                .setProgress(0, 0, true);
    }

    /**
     * Schedules a notification to show after the given delay
     *
     * @param notification a notification data to be shown
     * @param time         the delay, converted to the alarm time by {@link Utils#getTime(long)}
     */
    public static void scheduleNotification(Notification notification, long time) {

        // The fixed id 1 means each scheduled notification replaces the previous one when shown.
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        // A fixed request code combined with FLAG_CANCEL_CURRENT allows only one pending schedule.
        // A new call cancels the earlier alarm's intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        // If AlarmManager is available, set an inexact alarm
        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19, set() may deliver
            // later than requested.
            alarmManager.set(AlarmManager.RTC_WAKEUP, Utils.getTime(time), pendingIntent);
        }
    }

    /**
     * Cancels scheduled notification if any
     * Note that the {@link #REQUEST_CODE} must be provided to ensure it's the same alarm and can be canceled.
     */
    public static void stopScheduledService() {
        //Get intent of the receiver.
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
        // Get pending intent for the alarm. Need to have the same request code as in #scheduleNotification method
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                REQUEST_CODE, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        //Cancel scheduled pending intent if it's previously been scheduled
        if (pendingIntent != null) {
            // The lookup above finds the scheduled alarm even without the extras, because
            // PendingIntent matching ignores extras. FLAG_NO_CREATE gave null when nothing was
            // scheduled.
            AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Creates a {@link Notification} of title and message provided
     *
     * @param title   {@link Spanned}
     * @param message {@link Spanned}
     * @return {@link Notification}
     */
    public static Notification getNotification(Spanned title, Spanned message) {
        Intent launchIntent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // This reuses REQUEST_CODE without clashing with the alarm broadcast, because activity and
        // broadcast PendingIntents are kept apart. FLAG_CANCEL_CURRENT invalidates the intent from
        // any earlier call.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = getNotificationBuilder(title, message, contentIntent);
        return builder.build();
    }

    /**
     * Creates a {@link androidx.core.app.NotificationCompat.Builder} for generating notifications
     *
     * @param title          {@link Spanned}
     * @param message        {@link Spanned}
     * @param contentIntent  {@link PendingIntent}
     * @return {@link androidx.core.app.NotificationCompat.Builder} reference
     */
    public static NotificationCompat.Builder getNotificationBuilder(Spanned title, Spanned message, PendingIntent contentIntent) {
        // The notification is removed when tapped. It uses a different accent colour from the
        // progress notification.
        return getNotificationBuilder()
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_message_color))
                .setAutoCancel(true);
    }

}
