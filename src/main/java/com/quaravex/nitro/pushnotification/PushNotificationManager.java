/*
 * Shows push messages as system notifications and decides what screen a tap opens. After
 * initWithApplication stores the application, builds the deep-link table and reads the user's push
 * setting, onMessageReceived turns a string map into a notification. It takes its tap intent from
 * getResultIntent, which maps the content type to a structure URL plus parameters and asks
 * DynamicRenderer for an intent. With an image URL the picture is fetched through Fresco and shown
 * in a big-picture notification. The notification falls back to big-text style without an image
 * URL or when the fetch fails.
 */
package com.quaravex.nitro.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.NotificationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * One shared instance holds the application, the deep-link table and the enabled flag that every
 * message handler reads.
 */
public class PushNotificationManager {

// --------------------------------------------------------------------------------------------
// Static variables
// --------------------------------------------------------------------------------------------

    public static String ATTRIBUTE_NOTIFICATION_TITLE = "Title";
    public static String ATTRIBUTE_NOTIFICATION_TEXT = "notificationText";
    public static String ATTRIBUTE_CONTENT_TYPE = "contentType";
    public static String ATTRIBUTE_CONTENT = "content";
    public static String ATTRIBUTE_IMAGE_URL = "imgUrl";
    public static String ATTRIBUTE_CAMPAIGN_ID = "campaignId";
    public static String ATTRIBUTE_COLOR = "color";
    public static String ATTRIBUTE_UTM_SOURCE = "utm_source";
    public static String ATTRIBUTE_UTM_CAMPAIGN = "utm_campaign";

    public static String DEEP_LINK_EXP = "^(.*?(\\b%s\\b).*?)$";
    private static String DEEP_LINK_REGULAR_EXP = "^(.*?(\\b%s\\b).*?)$";

    protected static String STRUCTURE_REF_EXP = "structureref://%s";

// --------------------------------------------------------------------------------------------
// Member variables
// --------------------------------------------------------------------------------------------

    protected NitroApplication mApplication;
    /**
     * Keys are full-match regexes built from deep-link prefixes; values are the structure URLs to
     * open for them.
     */
    protected HashMap<String, String> mDeepLinkMap;
    /**
     * Stays false until initWithApplication or setPushEnabled sets it, so messages arriving
     * earlier are dropped.
     */
    private boolean mIsPushEnabled;

// --------------------------------------------------------------------------------------------
// Getters and setters
// --------------------------------------------------------------------------------------------

    public NitroApplication getApplication() {
        return mApplication;
    }



// --------------------------------------------------------------------------------------------
// Private variables
// --------------------------------------------------------------------------------------------

    private static PushNotificationManager sInstance;

    public enum PushNotificationContentType {

        OTHER,
        GENRE,
        CATEGORY,
        POPUP,
        URL;

        /**
         * Matching ignores case, so "Genre" and "GENRE" both give GENRE; null, empty and
         * unrecognised strings all give OTHER, so this never returns null.
         */
        static PushNotificationContentType valueOfIfKnown(String contentType) {

            if (TextUtils.isEmpty(contentType)) {
                return OTHER;
            }

            for (PushNotificationContentType x : PushNotificationContentType.values()) {
                if (x.name().toLowerCase().equals(contentType.toLowerCase())) {
                    return x;
                }
            }
            return OTHER;
        }

    }

// --------------------------------------------------------------------------------------------
// Initialisations
// --------------------------------------------------------------------------------------------

    public static synchronized PushNotificationManager getInstance() {
        // Creation happens under the class lock, so concurrent first calls share one instance, but
        // the instance still needs initWithApplication before use.
        if (sInstance == null) {
            sInstance = new PushNotificationManager();
        }

        return sInstance;
    }

    /**
     * Protected so a subclass can be created and override getScreenURL for content types handled
     * outside this class.
     */
    protected PushNotificationManager() {

    }

    /**
     * Initialises the deep links map with tokens to screen links mappings.
     */
    protected void initDeepLinkMap() {
        // The table is built once; later calls keep the existing map even if resources have
        // changed.
        if (mDeepLinkMap == null) {
            mDeepLinkMap = new HashMap<>();
            // Relies on mApplication, so initWithApplication must set it before calling here.
            Context applicationContext = mApplication.getApplicationContext();

            mDeepLinkMap.put(
                    String.format(DEEP_LINK_EXP, applicationContext.getResources().getString(R.string.deepLink_prefix_highlights)),
                    String.format(STRUCTURE_REF_EXP, applicationContext.getString(R.string.structure_home_id)));

            mDeepLinkMap.put(
                    String.format(DEEP_LINK_EXP, applicationContext.getResources().getString(R.string.deepLink_prefix_category)),
                    String.format(STRUCTURE_REF_EXP, applicationContext.getString(R.string.structure_category_details_id)));

            mDeepLinkMap.put(
                    String.format(DEEP_LINK_EXP, applicationContext.getResources().getString(R.string.deepLink_prefix_subscriptions)),
                    String.format(STRUCTURE_REF_EXP, applicationContext.getString(R.string.structure_my_subscriptions_id)));
        }
    }

// --------------------------------------------------------------------------------------------
// Public methods
// --------------------------------------------------------------------------------------------

    public void initWithApplication(NitroApplication application) {
        this.mApplication = application;
        // Runs after mApplication is assigned because the table reads string resources through it.
        initDeepLinkMap();
        mIsPushEnabled = NitroApplication.getInstance().getSettingsManager().isPushNotificationEnabled();
    }

    public void setPushEnabled(boolean isEnabled) {
        // Takes effect for the next onMessageReceived call; notifications already shown stay.
        this.mIsPushEnabled = isEnabled;
    }

    public void onMessageReceived(HashMap<String, String> data) {
        // The check comes first, so disabled messages do not update campaign settings either.
        if (!mIsPushEnabled) {
            LoggerManager.info("Received GCM broadcast, but push is disabled by user.");
            return;
        }

        // A missing title or text becomes an empty string before HTML parsing, and tags become
        // styled spans for the notification.
        final Spanned title = HtmlCompat.fromHtml(data.get(ATTRIBUTE_NOTIFICATION_TITLE) != null ? data.get(ATTRIBUTE_NOTIFICATION_TITLE) : "", HtmlCompat.FROM_HTML_MODE_LEGACY);
        final Spanned text = HtmlCompat.fromHtml(data.get(ATTRIBUTE_NOTIFICATION_TEXT) != null ? data.get(ATTRIBUTE_NOTIFICATION_TEXT) : "", HtmlCompat.FROM_HTML_MODE_LEGACY);
        String value = data.get(ATTRIBUTE_CONTENT);
        String contentType = data.get(ATTRIBUTE_CONTENT_TYPE);
        String imgUrl = data.get(ATTRIBUTE_IMAGE_URL);
        String color = data.get(ATTRIBUTE_COLOR);

        // Campaign values are stored for every accepted message, whether or not an intent or image
        // is later resolved.
        NitroApplication.getInstance().getSettingsManager().setCampaignSettingValues(data);

        Intent intent = getResultIntent(contentType, value, title);
        PendingIntent resultPendingIntent = null;
        // When no intent resolves, the builder gets a null pending intent.
        if (intent != null) {

            // Needs a random value for request code to force creation of pending intents!
            resultPendingIntent = PendingIntent.getActivity(mApplication.getApplicationContext(),
                    UUID.randomUUID().hashCode(),
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        final NotificationManager notificationManager = NotificationUtils.getManager();
        final NotificationCompat.Builder notificationBuilder = NotificationUtils.getNotificationBuilder(title, text, resultPendingIntent);

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // -1 is the value of NotificationCompat.DEFAULT_ALL, which turns on default sound,
        // vibration and lights together.
        notificationBuilder.setDefaults(-1);

        int priority = NotificationCompat.PRIORITY_MAX;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            priority = NotificationManager.IMPORTANCE_HIGH;
        }

        notificationBuilder.setPriority(priority);

        //set color
        if (!TextUtils.isEmpty(color)) {
            // Color.parseColor throws on strings it cannot parse, such as a colour without its
            // leading #; such colours are skipped.
            try {
                notificationBuilder.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                LoggerManager.debug("Ignoring unparsable notification color %1$s", color);
            }
        }

        // Only null selects the plain path; maps built by createNotificationData never hold an
        // empty URL, since empty values are dropped there.
        if (imgUrl == null) {
            displayTextNotification(text, notificationManager, notificationBuilder);
            return;
        }

        // The fetch is asynchronous, so onMessageReceived returns before the notification is
        // posted on this path.
        final ImageRequest request = ImageRequest.fromUri(imgUrl);
        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);


        // The UI-thread executor runs the callbacks on the main thread, so the builder is touched
        // there once the image arrives.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                 @Override
                                 protected void onNewResultImpl(Bitmap bitmap) {
                                     displayPictureNotification(text, bitmap, notificationManager, notificationBuilder);
                                 }

                                 @Override
                                 protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                     // A failed image fetch still posts the notification, just as
                                     // text.
                                     displayTextNotification(text, notificationManager, notificationBuilder);
                                 }
                             },
                UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Uses the same NOTIFICATION_ID_PUSH as the text path, so each new push replaces the previous
     * one rather than stacking.
     */
    private void displayPictureNotification(Spanned text, Bitmap bitmap, NotificationManager manager, NotificationCompat.Builder builder) {
        NotificationCompat.BigPictureStyle picureStyle = new NotificationCompat.BigPictureStyle();
        picureStyle.bigPicture(bitmap);
        picureStyle.setSummaryText(text);
        builder.setStyle(picureStyle);
        manager.notify(NotificationUtils.NOTIFICATION_ID_PUSH, builder.build());
    }

    private void displayTextNotification(Spanned text, NotificationManager manager, NotificationCompat.Builder builder) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);

        // Same fixed id as the picture path, so only the latest push is visible.
        manager.notify(NotificationUtils.NOTIFICATION_ID_PUSH, builder.build());
    }

    /**
     * Builds the tap intent from the content type and key; CATEGORY uses navigationTitle as plain
     * text with its HTML styling removed.
     */
    public Intent getResultIntent(String contentTypeString, String contentKey, Spanned navigationTitle) {
        PushNotificationContentType contentType = PushNotificationContentType.valueOfIfKnown(contentTypeString);

        if (contentType == null) {
            LoggerManager.debug("Displaying notification skipped because of unknown teaser content type %1$s, with content %2$s", contentTypeString, contentKey);
            return null;
        }

        String screenURL = null;
        HashMap<String, Object> params = new HashMap<>();

        // Every branch fills screenURL and params, which are then passed together to
        // DynamicRenderer.
        switch (contentType) {
            case GENRE:
                screenURL = String.format(STRUCTURE_REF_EXP, getApplication().getApplicationContext().getString(R.string.structure_genre_id));
                // For a genre the key doubles as both id and displayed title.
                params.put("id", contentKey);
                params.put("title", contentKey);
                break;
            case CATEGORY:
                // CATEGORY content must be a decimal long; otherwise Long.parseLong throws
                // NumberFormatException out of this method.
                params.put("id", Long.parseLong(contentKey));
                params.put("title", navigationTitle.toString());
                screenURL = String.format(STRUCTURE_REF_EXP, getApplication().getApplicationContext().getString(R.string.structure_category_details_id));
                break;
            case URL:
                // URL content goes through the deep-link table, and the raw URL is attached as
                // intent data afterwards.
                screenURL = getDeepLinkIntent(contentKey);
                break;
            case POPUP:
                // Opens the home structure and passes the key on as popupKey.
                params.put("popupKey", contentKey);
                screenURL = String.format(STRUCTURE_REF_EXP, getApplication().getApplicationContext().getString(R.string.structure_home_id));
                break;
            default: // By default try to get the screen URL from the customer implementation
                // OTHER, including unknown or empty types, is left to subclasses; the base
                // implementation gives a null screen URL.
                screenURL = getScreenURL(contentTypeString, contentKey, params);
                break;
        }
        Intent intent = DynamicRenderer.getIntentToRenderURL(mApplication.getApplicationContext(), screenURL, params);

        // When DynamicRenderer gives no intent, it retries with the application's main activity
        // class as the target.
        if (intent == null && mApplication != null) {
            //Try intent by the application's main activity
            intent = DynamicRenderer.getIntentByActivityClass(mApplication.getApplicationContext(), screenURL, params, mApplication.getMainActivityClass());
        }

        if (contentType == PushNotificationContentType.URL && intent != null) {
            intent.setData(Uri.parse(contentKey));
        }

        return intent;
    }

    /**
     * Returns the structure URL for the first table regex that matches the whole deep link, or the
     * home structure when none match or the table is empty.
     */
    private String getDeepLinkIntent(String deepURL) {
        Context context = mApplication.getApplicationContext();

        String screenURL = String.format(STRUCTURE_REF_EXP, context.getString(R.string.structure_home_id));


        // HashMap order is unspecified, so if a URL matches several prefixes the chosen screen is
        // not fixed.
        Iterator<String> it = mDeepLinkMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();

            if (deepURL.matches(key)) {
                screenURL = mDeepLinkMap.get(key);
                break;
            }
        }
        return screenURL;
    }

    /**
     * Builds the map read by onMessageReceived; null or empty arguments are left out, so readers
     * get null for those keys.
     */
    public static HashMap<String, String> createNotificationData(String title, String text, String color, String stringContent, String contentType, String imageUrl, String utmCampaign, String utmSource) {
        HashMap<String, String> data = new HashMap<>();
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_NOTIFICATION_TITLE, title);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_NOTIFICATION_TEXT, text);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_COLOR, color);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_CONTENT, stringContent);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_CONTENT_TYPE, contentType);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_IMAGE_URL, imageUrl);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_UTM_CAMPAIGN, utmCampaign);
        addAttributeToData(data, PushNotificationManager.ATTRIBUTE_UTM_SOURCE, utmSource);

        return data;
    }

    private static void addAttributeToData(HashMap<String, String> data,
                                           String key, String value) {
        // TextUtils.isEmpty treats null and "" alike, so neither is stored.
        if (!TextUtils.isEmpty(value)) {
            data.put(key, value);
        }
    }

    /**
     * Resolves the screen URL for content types not handled here; subclasses may override.
     *
     * @param contentTypeString refers to PushNotificationContentType
     */
    protected String getScreenURL(String contentTypeString, String id, HashMap<String, Object> params) {
        // Null lets DynamicRenderer decide what a missing screen URL yields; subclasses may add
        // entries to params as well.
        return null;
    }
}
