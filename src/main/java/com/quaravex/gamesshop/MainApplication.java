/*
 * Boots the games shop on top of the shared NitroApplication base and supplies the parts the base
 * asks for. These are the Games manager singletons, the home and main activity classes, the
 * analytics client, locale, templates, broadcast receivers and build values. onCreate sets up
 * optional custom fonts and initializes the library. It then registers the game state manager and
 * refreshes stored article states. Most overrides just hand back a singleton or a BuildConfig
 * constant.
 */
package com.quaravex.gamesshop;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;
import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.managers.FlavorDelegate;
import com.quaravex.gamesshop.managers.GamePushNotificationManager;
import com.quaravex.gamesshop.managers.GameStateManager;
import com.quaravex.gamesshop.managers.GamesAnalyticsManager;
import com.quaravex.gamesshop.managers.GamesApplicationManager;
import com.quaravex.gamesshop.managers.GamesSettingsManager;
import com.quaravex.gamesshop.managers.GamesUserManager;
import com.quaravex.gamesshop.receivers.PackageBroadcastReceiver;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.analytics.AnalyticsClient;
import com.quaravex.nitro.analytics.AnalyticsManager;
import com.quaravex.nitro.analytics.GtmAnalyticsClient;
import com.quaravex.nitro.analytics.MixpanelAnalyticsClient;
import com.quaravex.nitro.analytics.MultipleAnalyticsClient;
import com.quaravex.nitro.interfaces.FlavorDelegation;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.pushnotification.PushNotificationManager;
import com.quaravex.nitro.tools.Utils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Locale;

public class MainApplication extends NitroApplication {

    /**
     * One delegate is created per application and returned by getFlavorDelegate, so locale and
     * structure choices all go through the same instance.
     */
    private final FlavorDelegation mFlavorDelegate = new FlavorDelegate();

    @Override
    public void onCreate() {
        super.onCreate();

        // Custom fonts are installed only when the enableCustomFont resource flag is set;
        // otherwise ViewPump is never initialized here.
        if (getApplicationContext().getResources().getBoolean(R.bool.enableCustomFont)) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath(getApplicationContext().getString(R.string.CUSTOM_FONT))
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }

        // The library is initialized first; the game state manager is registered after it, and
        // article states are refreshed only then, so the refresh goes through the state manager
        // that was just registered.
        Library.initWithApplication(this);
        GamesApplicationManager.registerStateManager(GameStateManager.getInstance());
        Library.getStateManager().actualizeArticleState(this);
    }

    @Override
    public Locale getLocale(Context context) {
        // Hands the current mLocale and the default_locale resource to the flavor delegate, which
        // picks the locale.
        return getFlavorDelegate().getLocale(mLocale, context.getString(R.string.default_locale));
    }

    @Override
    public Class<? extends Activity> getHomeActivityClass() {
        return MainActivity.class;
    }

    @Override
    public AnalyticsClient getAnalyticsClient() {

        // The settings value picks the client by name. "GTM" and any value not listed here both
        // give a GtmAnalyticsClient.
        switch (getSettingsManager().getAnalyticsClient()) {
            case "MultipleAnalyticsClient":
                return new MultipleAnalyticsClient();
            case "mixpanel":
                return new MixpanelAnalyticsClient();
            case "GTM":
            default:
                return new GtmAnalyticsClient();
        }
    }

    @Override
    public String getVersionCode() {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    @Override
    public String getLocalizationProjectKey() {
        return getApplicationContext().getString(R.string.localization_project_key);
    }

    @Override
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public ApplicationManager getApplicationManager() {
        return GamesApplicationManager.getInstance();
    }

    @Override
    public SettingsManager getSettingsManager() {
        return GamesSettingsManager.getInstance();
    }

    @Override
    public UserManager getUserManager() {
        return GamesUserManager.getInstance();
    }

    @Override
    public AnalyticsManager getAnalyticsManager() {
        return GamesAnalyticsManager.getInstance();
    }

    @Override
    public PushNotificationManager getPushNotificationManager() {
        return GamePushNotificationManager.getInstance();
    }

    @Override
    public FlavorDelegation getFlavorDelegate() {
        return mFlavorDelegate;
    }

    @Override
    public void registerBroadcastReceivers(Context context) {
        // The package receiver is registered in code only on Android 8.0 (API 26) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new PackageBroadcastReceiver().register(context);
        }
    }

    @Override
    public JsonObject addCustomTemplatesDefinition(JsonObject templates) {
        // Reads AppTemplateDefinitions.json from assets and merges it into the template
        // definitions passed in.
        JsonObject gamesTemplates = (JsonObject) Utils.readAssetFile("AppTemplateDefinitions.json", true);
        return Utils.mergeJsonObjects(templates, gamesTemplates);
    }

    @Override
    public String getApplicationId() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getFlavorEnvironment() {
        return BuildConfig.FLAVOR_environment;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
