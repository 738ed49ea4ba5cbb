/*
 * Abstract application base that exposes a process-wide instance, hands out the manager singletons
 * and follows activity lifecycles. The constructor stores the instance, and onCreate registers the
 * object as its own lifecycle listener. That listener updates two static counters, created minus
 * destroyed and started minus stopped. The network-state receiver is registered on the first
 * activity creation when the flavor enables it, and removed, with analytics events flushed, once
 * an activity is destroyed while none is started. Subclasses supply version data, the analytics
 * client, the flavor delegate and activity classes, and may override the locale, receiver
 * registration and template hooks.
 */
package com.quaravex.nitro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.gson.JsonObject;
import com.quaravex.nitro.analytics.AnalyticsClient;
import com.quaravex.nitro.analytics.AnalyticsManager;
import com.quaravex.nitro.interfaces.FlavorDelegation;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.pushnotification.PushNotificationManager;
import com.quaravex.nitro.receivers.NetworkStateBroadcastReceiver;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.SharedPreferencesHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class NitroApplication extends Application implements Application.ActivityLifecycleCallbacks {

    static {
        // The static block runs once when the class loads, before any instance exists, and enables
        // vector drawables loaded from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String CONNECTIVITY_CHANGE_ENABLED = "connectivityChangeEnabled";

    protected Locale mLocale;

    /**
     * Assigned in the constructor, which runs before attachBaseContext and onCreate, so
     * getInstance is non-null in both.
     */
    private static NitroApplication sInstance;
    /**
     * A weak reference, so get may return null once the activity has been collected.
     */
    private static WeakReference<AppCompatActivity> sCurrentActivity;
    /**
     * Incremented on start and decremented on stop; above zero means at least one activity is
     * started.
     */
    private static int mActiveActivitiesCount = 0;
    /**
     * Incremented on create and decremented on destroy.
     */
    private static int mCreatedActivitiesCount = 0;

    private NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver;

    public NitroApplication() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        // Night mode is forced off before super.onCreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public static RenderableActivity getCurrentActivity() {
        // The cast throws ClassCastException when the current activity is not a
        // RenderableActivity.
        return (RenderableActivity) getCurrentAppcompatActivity();
    }

    public static AppCompatActivity getCurrentAppcompatActivity() {
        if (sCurrentActivity == null) return null;
        return sCurrentActivity.get();
    }

    public static void setCurrentActivity(AppCompatActivity currentActivity) {
        // The lifecycle callbacks here never update this value; it holds whatever activity was
        // last passed in.
        sCurrentActivity = new WeakReference<>(currentActivity);
    }

    public abstract String getVersionName();

    public abstract String getVersionCode();

    public abstract AnalyticsClient getAnalyticsClient();

    public abstract String getLocalizationProjectKey();

    public abstract String getApplicationId();

    public abstract Class getMainActivityClass();

    public abstract Class<? extends Activity> getHomeActivityClass();

    public void registerBroadcastReceivers(Context context){
    }

    public abstract FlavorDelegation getFlavorDelegate();

    public abstract String getFlavorEnvironment();

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with resources for getLocale's locale before MultiDex is
        // installed. An override of getLocale therefore runs before onCreate and cannot rely on
        // state set there.
        super.attachBaseContext(ApplicationManager.updateResources(base, getLocale(base)));
        MultiDex.install(this);
    }

    public Locale getLocale(Context base) {
        return Locale.getDefault();
    }

    public static boolean isActivityInForeground() {
        return mActiveActivitiesCount > 0;
    }

    public static int getActiveActivitiesCount() {
        return mActiveActivitiesCount;
    }

    public static int getCreatedActivitiesCount() {
        return mCreatedActivitiesCount;
    }

    public static NitroApplication getInstance() {
        return sInstance;
    }

    public ApplicationManager getApplicationManager() {
        return ApplicationManager.getInstance();
    }

    public SettingsManager getSettingsManager() {
        return SettingsManager.getInstance();
    }

    public SharedPreferencesHelper getSharedPreferencesHelper() {
        return SharedPreferencesHelper.getInstance();
    }

    public UserManager getUserManager() {
        return UserManager.getInstance();
    }

    public LocalizationManager getLocalizationManager() {
        return LocalizationManager.getInstance();
    }

    public AnalyticsManager getAnalyticsManager() {
        return AnalyticsManager.getInstance();
    }

    public PushNotificationManager getPushNotificationManager() {
        return PushNotificationManager.getInstance();
    }

    public void restartApp() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (i != null) {
            // The receiver is dropped before the relaunch, and if no launch intent exists nothing
            // happens.
            unregisterNetworkStateBroadcast();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The flags start the launcher activity in a new task and clear the existing one, and
            // the current activity is then finished.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            if (getCurrentActivity() != null) {
                getCurrentActivity().finish();
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mCreatedActivitiesCount++;

        // The null check keeps the receiver from being registered twice; until one exists, the
        // flavor flag is consulted on every activity creation.
        if (mNetworkStateBroadcastReceiver == null && getFlavorDelegate().getNetworkStateBroadcastEnabled()) {
            registerNetworkStateBroadcast();
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        mActiveActivitiesCount++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        mActiveActivitiesCount--;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mCreatedActivitiesCount--;

        // Stop precedes destroy, so when the last started activity is destroyed the count is 0 and
        // the receiver is removed and analytics flushed.
        if (!isActivityInForeground()) {
            unregisterNetworkStateBroadcast();
            if (getAnalyticsManager() != null && getAnalyticsManager().getAnalyticsClient() != null){
                getAnalyticsManager().getAnalyticsClient().flushEvents();
            }
        }
    }

    private void registerNetworkStateBroadcast() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
        registerReceiver(mNetworkStateBroadcastReceiver, intentFilter);
    }

    private void unregisterNetworkStateBroadcast() {
        // The null check makes repeated calls harmless, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (mNetworkStateBroadcastReceiver != null) {
            unregisterReceiver(mNetworkStateBroadcastReceiver);
            mNetworkStateBroadcastReceiver = null;
        }
    }

    public String getDefaultActivity() {
        // Returns the class name as a string, not a Class.
        return RenderableActivity.class.getCanonicalName();
    }

    /**
     * Hook that returns the map unchanged by default; subclasses can add their own template
     * definitions.
     */
    public JsonObject addCustomTemplatesDefinition(JsonObject map){return map;}
}
