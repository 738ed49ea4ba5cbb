package com.quaravex.nitro.tools.customTabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.services.KeepAliveService;
import com.quaravex.nitro.tools.LoggerManager;

import java.util.List;

/**
 * Helper class for Custom Tabs.
 */
public class CustomTabsHelper implements ChromeCustomTabsServiceConnection.Callback {

    public interface CustomTabsFallback {

        /**
         * @param context which the Custom Tab was to be opened.
         * @param uri     the Uri to be opened.
         */
        boolean openUri(Context context, Uri uri);
    }

    public interface CustomTabsResultCallback {

        void onUrlOpenedInBrowser(Object cookie);

        void onUrlOpenedInCustomTab(Object cookie);

        void onUrlCantBeOpened(Object cookie);
    }

    public static class CustomTabsCookie {
        String mUrl;

        public CustomTabsCookie(String url) {
            mUrl = url;
        }
    }

    public interface ConnectionCallback {

        /**
         * Called when the service is connected.
         */
        void onCustomTabsConnected();

        /**
         * Called when the service is disconnected.
         */
        void onCustomTabsDisconnected();
    }

    private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE =
            "android.support.customtabs.extra.KEEP_ALIVE";

    /**
     * The one shared instance, since the constructor is private. Every caller of getInstance
     * shares the client, session and connection fields below.
     */
    private static CustomTabsHelper mCustomTabsHelperInstance = null;

    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private ConnectionCallback mConnectionCallback;
    private CustomTabsSession mSession;

    private CustomTabsHelper() {
    }

    public static CustomTabsHelper getInstance() {
        if (mCustomTabsHelperInstance == null) {
            mCustomTabsHelperInstance = new CustomTabsHelper();
        }
        return mCustomTabsHelperInstance;
    }

    public static void openCustomTab(Context context,
                                     String uri,
                                     boolean isKeepScreenOnNeeded,
                                     CustomTabsResultCallback callback,
                                     final int colorId,
                                     Bitmap icon) {
        // Uses DefaultFallback, which hands the Uri to any activity that handles ACTION_VIEW.
        openCustomTab(context, uri, isKeepScreenOnNeeded, new CustomTabsHelper.DefaultFallback(), callback, colorId, icon);
    }

    public static void openCustomTab(Context context,
                                     String uri,
                                     boolean isKeepScreenOnNeeded,
                                     CustomTabsFallback fallback,
                                     CustomTabsResultCallback callback,
                                     final int colorId,
                                     Bitmap icon) {
        // A null package name means no installed browser supports Custom Tabs.
        String packageName = CustomTabsPackageHelper.getPackageNameToUse(context);
        Uri parsedUrl = Uri.parse(uri);
        // This cookie carries the raw url string and is passed to whichever result callback fires.
        CustomTabsCookie com = new CustomTabsCookie(uri);

        //If we cant find a package name, it means there's no browser that supports
        //Chrome Custom Tabs installed. So, we use the given fallback
        if (packageName == null) {
            if (fallback != null && fallback.openUri(context, parsedUrl)) {
                if (callback != null)
                    callback.onUrlOpenedInBrowser(com);
            } else {
                if (callback != null)
                    callback.onUrlCantBeOpened(com);
            }
            return;
        }

        // getSession returns null while the service is not connected. The tab still opens, just
        // without a session from this helper.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getInstance().getSession())
                .setToolbarColor(ContextCompat.getColor(context, colorId))
                .enableUrlBarHiding()
                .setShowTitle(true);

        if (icon != null)
            builder.setCloseButtonIcon(icon);

        CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package targets the chosen browser. If it cannot take the intent, launchUrl
        // throws ActivityNotFoundException, which is caught below.
        customTabsIntent.intent.setPackage(packageName);

        if (isKeepScreenOnNeeded)
            addKeepAliveExtra(context, customTabsIntent.intent);

        try {
            customTabsIntent.launchUrl(context, parsedUrl);
            if (callback != null)
                callback.onUrlOpenedInCustomTab(com);
        } catch (ActivityNotFoundException e) {
            // If the fallback is null or returns false, onUrlCantBeOpened is sent.
            LoggerManager.error("CustomTabsHelper No Custom Tabs activity found to open URL: " + uri);
            if (fallback != null && fallback.openUri(context, parsedUrl)) {
                if (callback != null)
                    callback.onUrlOpenedInBrowser(com);
            } else {
                if (callback != null)
                    callback.onUrlCantBeOpened(com);
            }
        }
    }

    /**
     * The extra holds an intent naming KeepAliveService inside this app. The browser can bind to
     * it while the tab is shown.
     */
    private static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(
                context.getPackageName(), KeepAliveService.class.getCanonicalName());
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
    }

    /**
     * Binds the Activity to the Custom Tabs Service
     *
     * @param activity the activity to connect to the service
     */
    public void bindCustomTabsService(Activity activity) {
        // mConnection is set as soon as a bind starts. So a call made while an earlier bind
        // is still pending is skipped here.
        if (mConnection != null)
            return;

        String packageName = CustomTabsPackageHelper.getPackageNameToUse(activity);
        if (packageName == null)
            return;
        // The connection holds this helper weakly. Because the helper is always the static
        // singleton, the reference stays reachable.
        mConnection = new ChromeCustomTabsServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
    }

    /**
     * Unbinds the Activity from the Custom Tabs Service
     *
     * @param activity the activity that is connected to the service
     */
    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null)
            return;
        // Android requires unbinding on the same context that was used to bind. Passing a
        // different activity makes unbindService throw IllegalArgumentException.
        activity.unbindService(mConnection);
        // All state is cleared so getSession returns null and a later bind starts fresh.
        mClient = null;
        mSession = null;
        mConnection = null;
    }

    /**
     * @see ChromeCustomTabsServiceConnection.Callback#onServiceConnected(CustomTabsClient)
     */
    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        // Called on every connect, so each reconnection warms the browser up again.
        mClient.warmup(0L);
        if (mConnectionCallback != null)
            mConnectionCallback.onCustomTabsConnected();
    }

    /**
     * @see ChromeCustomTabsServiceConnection.Callback#onServiceDisconnected()
     */
    @Override
    public void onServiceDisconnected() {
        // The session belongs to the lost client and is dropped with it.
        mClient = null;
        mSession = null;
        if (mConnectionCallback != null)
            mConnectionCallback.onCustomTabsDisconnected();
    }

    /**
     * Register a Callback to be called when connected or disconnected from the Custom Tabs Service
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * May prepare the Browser process and the target page to speed up the opening of a page later.
     *
     * @param url      Most likely URL to be opened next.
     * @param extras   extras passed on to the session.
     * @param otherLikelyBundles other likely URLs passed on to the session.
     * @return {@code true} if call succeeded, {@code false} otherwise.
     */
    public boolean mayLaunchUrl(Uri url, Bundle extras,
                                List<Bundle> otherLikelyBundles) {
        if (mClient == null)
            return false;

        CustomTabsSession session = getSession();
        if (session == null)
            return false;

        return session.mayLaunchUrl(url, extras, otherLikelyBundles);
    }

    /**
     * Creates or retrieves an existing CustomTabsSession
     */
    public CustomTabsSession getSession() {
        // The session is tied to the client, so it is cleared whenever there is no client.
        // newSession can return null; the next call then tries again.
        if (mClient == null) {
            mSession = null;
        } else if (mSession == null) {
            mSession = mClient.newSession(null);
        }
        return mSession;
    }

    static class DefaultFallback implements CustomTabsFallback {
        @Override
        public boolean openUri(Context context, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Checking resolveActivity first avoids ActivityNotFoundException. Returning false
            // lets the caller report that nothing opened.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }

            return false;
        }
    }
}
