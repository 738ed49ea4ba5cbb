/*
 * Builds analytics events for game articles, covering purchases, install, update, play and
 * uninstall clicks, package broadcast outcomes and delivery URL results, and hands them to the
 * inherited trackPageEvent or trackEvent. Each tracker creates a parameter Bundle with a category
 * and title, then usually adds the article's id, title and licensor through setArticleDetailInfo.
 * The sendEvent override adds four settings-derived values before delegating to the base class.
 * One lazily created instance is shared through getInstance, and its constructor may initialise
 * the Facebook SDK.
 */
package com.quaravex.gamesshop.managers;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.GameType;
import com.quaravex.gamesshop.R;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.analytics.AnalyticsManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GamesAnalyticsManager extends AnalyticsManager {

    /**
     * Lazily created shared instance, assigned only inside the synchronized getInstance.
     */
    private static GamesAnalyticsManager sInstance;


    /**
     * Synchronized so that concurrent first calls create a single instance; every later call
     * returns that same object.
     */
    public static synchronized GamesAnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new GamesAnalyticsManager();

        }

        return sInstance;
    }

    /**
     * The Facebook SDK is initialised only if the setting is enabled when the singleton is built;
     * enabling the setting later does not trigger initialisation from here.
     */
    protected GamesAnalyticsManager() {
        if (NitroApplication.getInstance().getSettingsManager().isFacebookAnalyticsEnabled()) {
            NitroApplication.getInstance().getFlavorDelegate().initFacebookSdk();
        }
    }

    /**
     * Any exception, such as a non-numeric amount or an unparsable article id, is caught and
     * logged, so the event is then dropped rather than sent partially.
     */
    public void trackGamePurchaseSuccess(@NonNull HashMap<String, Object> article, @NonNull HashMap<String, Object> purchaseInfo) {

        try {
            Bundle params = createPageParamBundle("Purchase",
                    sContext.getString(R.string.tracking_purchase_article_success));
            setArticleDetailInfo(params, article);
            String amount = Utils.getValueByKey(purchaseInfo, "amount");
            // An empty amount is tracked as 0; "4.99" becomes 4.99, while "abc" throws
            // NumberFormatException and falls into the catch below.
            params.putDouble("Purchase Amount", TextUtils.isEmpty(amount) ? 0 : Double.valueOf(amount));
            // The flag is added only while Facebook analytics is enabled at tracking time,
            // independent of whether the SDK was initialised in the constructor.
            if (NitroApplication.getInstance().getSettingsManager().isFacebookAnalyticsEnabled()) {
                params.putBoolean("sendFacebookEvent", true);
            }
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (game purchase success) failed for game %s", article.get("id"));
        }
    }

    /**
     * The error text is substituted into the localized failure title, so the title varies with
     * each error message.
     */
    public void trackGamePurchaseFailure(@NonNull HashMap<String, Object> article, @NonNull String error) {
        try {
            Bundle params = createPageParamBundle("Purchase",
                    sContext.getString(R.string.tracking_purchase_article_failed, error));
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (game purchase failed) failed for game %s", article.get("id"));
        }
    }

    public void trackGamePurchaseCancelled(@NonNull HashMap<String, Object> article) {
        try {
            Bundle params = createPageParamBundle("Purchase", "Click Purchase Cancel");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (game purchase cancelled) failed for game %s", article.get("id"));
        }
    }

    /**
     * Unlike the purchase trackers, the teaser popup methods have no try/catch, so any exception
     * from building or sending the event reaches the caller.
     */
    public void trackSubscriptionTeaserPopupSubscribeClicked(@NonNull String subscriptionLabel) {
        Bundle params = createPageParamBundle("Event Popup", "Teaser Popup Dialog Clicked Yes");
        params.putString("Subscription Id", subscriptionLabel);
        trackPageEvent(params);
    }

    public void trackSubscriptionTeaserPopupCancelled(@NonNull String subscriptionLabel) {
        Bundle params = createPageParamBundle("Event Popup", "Teaser Popup Dialog Clicked No");
        params.putString("Subscription Id", subscriptionLabel);
        trackPageEvent(params);
    }

    /**
     * States are tested in a fixed order, INSTALLING, then UPDATABLE, then PLAYABLE, and only the
     * first matching branch tracks. Playable online games are skipped here;
     * trackClickPlayOnlineGame records them with a caller-supplied screen name.
     */
    @Override
    public void trackStartArticleState(@NonNull HashMap<String, Object> article, int articleState) {
        if (ArticleState.checkCurrentState(articleState, GameArticleState.INSTALLING)) {
            getInstance().trackClickInstallGame(article);
        } else if (ArticleState.checkCurrentState(articleState, GameArticleState.UPDATABLE)) {
            getInstance().trackClickUpdateGame(article);
        } else if (ArticleState.checkCurrentState(articleState, GameArticleState.PLAYABLE) && !GameType.isOnline(article)) {
            getInstance().trackClickPlayGame(article);
        }
    }

    @Override
    public void trackDeliveryUrlSucceeded(@NonNull HashMap<String, Object> article) {
        // The title can be null for article types other than the three game types, and it is
        // passed on unchanged in that case.
        trackDeliveryDownloadRequest(article, getDeliveryUrlSucceededTitle(article));
    }

    /**
     * Maps the game type to a delivery success title; any other type yields null.
     */
    private String getDeliveryUrlSucceededTitle(@NonNull HashMap<String, Object> article) {
        String title;
        switch (GameType.ofArticle(article)) {
            case ONLINE_GAME:
                title = "Delivery HTML5 URL Article Returned";
                break;
            case CLOUD_GAME:
                title = "Delivery Cloud Game URL Article Returned";
                break;
            case GAME:
                title = "Article Delivery URL Returned";
                break;
            default:
                title = null;
                break;
        }

        return title;
    }

    /**
     * Gives each of the three game types its own category and leaves every other type to the base
     * class mapping.
     */
    @Override
    protected String getDeliveryPageCategory(@NonNull HashMap<String, Object> article) {
        switch(GameType.ofArticle(article)) {
            case ONLINE_GAME:
                return "Event HTML5 Game";
            case CLOUD_GAME:
                return "Event Cloud Game";
            case GAME:
                return "Event Mobile Game";
            default:
                return super.getDeliveryPageCategory(article);
        }
    }

    /**
     * Sent with trackEvent rather than trackPageEvent, unlike the neighbouring click trackers.
     */
    public void trackOnlineGameDeliveryUrlCantBeOpened(@NonNull HashMap<String, Object> article) {

        try {
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_stream_article),
                    sContext.getString(R.string.tracking_device_is_not_able_to_open_the_article));
            setArticleDetailInfo(params, article);
            trackEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (OnlineGameDeliveryUrlCantBeOpened) failed for game %s", article.get("id"));
        }
    }

    /**
     * The screen name becomes the event title, so the caller decides how the play click is
     * labelled.
     */
    public void trackClickPlayOnlineGame(@NonNull HashMap<String, Object> article, @NonNull String screenName) {

        try {
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_stream_article),
                    screenName);
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (ClickPlayOnlineGame) failed for game %s", article.get("id"));
        }
    }


    public void trackClickPlayGame(@NonNull HashMap<String, Object> article) {

        try {
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_downloaded_article),
                    "Click Play Mobile Game");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (ClickPlayGame) failed for game %s", article.get("id"));
        }
    }


    /**
     * Returns early when there is no "id" key. Without this check, setArticleDetailInfo would
     * parse the string "null" and throw, and this method has no catch.
     */
    public void trackGameDetails(@NonNull HashMap<String, Object> article, String screenName) {

        if (!article.containsKey("id")) {
            return;
        }

        Bundle params = createPageParamBundle("Article Detail", screenName);
        setArticleDetailInfo(params, article);
        trackPageEvent(params);
    }


    public void trackSubmitRatingGame(@NonNull HashMap<String, Object> article) {

        try {
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_article),
                    "Click Submit Rating");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubmitRatingGame) failed for game %s", article.get("id"));
        }
    }


    /**
     * The business model is resolved in this order: the article's own
     * purchasingWithBussinessModel, then the first entry of validLicenses, then the first entry of
     * aggregatedLicenseInfo. If neither list has entries, nothing is tracked. Failed casts are
     * caught and logged.
     */
    public void trackClickInstallGame(@NonNull HashMap<String, Object> article) {

        try {
            String businessModel = (String) article.get("purchasingWithBussinessModel");

            if (TextUtils.isEmpty(businessModel)) {
                ArrayList<Map<String, Object>> licenses = (ArrayList<Map<String, Object>>)
                        Utils.getObjectForKeyPath(article, "validLicenses");

                // aggregatedLicenseInfo is consulted only when validLicenses is absent or empty.
                if (licenses == null || licenses.isEmpty()) {
                    licenses = (ArrayList<Map<String, Object>>)
                            Utils.getObjectForKeyPath(article, "aggregatedLicenseInfo");
                }

                if (licenses == null || licenses.isEmpty()) {
                    return;
                }

                // Only the first license decides the model, even when several are present.
                Map<String, Object> license = licenses.get(0);
                businessModel = Utils.getValueByKey(license, "businessModel");
            }

            if (!TextUtils.isEmpty(businessModel)) {
                String pageTitle = null;

                // "DOWNLOAD_TO_OWN_VF" yields "Click Install PPD DOWNLOAD_TO_OWN_VF", and
                // "SUBSCRIPTION_CONTINGENT" yields "Click Install Contingent" without the suffix.
                // Any unlisted model leaves pageTitle null, so no event is sent.
                switch (businessModel) {
                    case "SUBSCRIPTION_CONTINGENT":
                        pageTitle = "Click Install Contingent";
                        break;
                    case "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD":
                        pageTitle = String.format("Click Install AYCE %s", businessModel);
                        break;
                    case "INAPP_PURCHASE":
                    case "DOWNLOAD_TO_OWN_FREE":
                    case "DOWNLOAD_TO_OWN_FREEMIUM":
                        pageTitle = String.format("Click Install Free %s", businessModel);
                        break;
                    case "DOWNLOAD_TO_OWN":
                    case "DOWNLOAD_TO_OWN_VF":
                        pageTitle = String.format("Click Install PPD %s", businessModel);
                        break;
                }

                if (pageTitle != null) {
                    Bundle params = createPageParamBundle("Event Mobile Game", pageTitle);
                    setArticleDetailInfo(params, article);
                    trackPageEvent(params);
                }
            }
        } catch (Exception e) {
            LoggerManager.error(e, "track (ClickInstallGame) failed for game %s", article.get("id"));
        }
    }

    @Override
    public void trackAndroidInstallerCallback(@NonNull HashMap<String, Object> article, @NonNull String pageTitleFormat) {
        // The format must take exactly the article id; for example, "Installed %s" with id 42
        // gives "Installed 42". No article detail fields are added to this event.
        Bundle params = createPageParamBundle("Event Mobile Game", String.format(pageTitleFormat, article.get("id")));
        trackPageEvent(params);
    }

    public void trackCustomInstallerCallback(@NonNull HashMap<String, Object> article, @NonNull String pageTitleFormat, String installerName) {
        // The installer name fills the first placeholder and the article id fills the second, so
        // the format's placeholder order must match.
        Bundle params = createPageParamBundle("Event Mobile Game", String.format(pageTitleFormat, installerName, article.get("id")));
        trackPageEvent(params);
    }

    public void trackClickUpdateGame(@NonNull HashMap<String, Object> article) {

        try {
            // Shares the downloaded-article category with the play, uninstall and parse-failure
            // trackers; only the title tells them apart.
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_downloaded_article),
                    "Click Update");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (ClickUpdateGame) failed for game %s", article.get("id"));
        }
    }


    public void trackClickUninstallGame(@NonNull HashMap<String, Object> article) {

        try {
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_downloaded_article),
                    "Click Uninstall Mobile Game");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (ClickUninstallGame) failed for game %s", article.get("id"));
        }
    }

    public void trackInstallPackageParseFailed(@NonNull HashMap<String, Object> article) {

        try {
            // Records the package parse failure as a page event under the downloaded-article
            // category, with the article's details attached.
            Bundle params = createPageParamBundle(sContext.getString(R.string.tracking_page_category_event_downloaded_article),
                    "Install Failed | Parse Package");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (InstallPackageParseFailed) failed for game %s", article.get("id"));
        }
    }

    /**
     * The package broadcast trackers build their parameters with createEventParams and send them
     * with trackEvent. They have no try/catch, so an article with a missing or non-numeric id
     * throws to the caller.
     */
    public void trackInstallOnPackageAddedBroadcastForAlreadyInstalled(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App",
                "Install Package Added Broadcast For Already Installed");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }

    public void trackInstallOnPackageAddedBroadcastForNotYetInstalled(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App",
                "Install Package Added Broadcast For Not Yet Installed");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }

    /**
     * Records that the broadcast was received but the installed flag could not be written to the
     * database.
     */
    public void trackInstallOnPackageAddedBroadcastSetToInstalledFailed(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App",
                "Install Package Added Broadcast Failed To Set As Installed In Database");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }

    public void trackInstallOnPackageAddedBroadcastSucceeded(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App", "Install Package Added Broadcast Succeeded");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }


    /**
     * Uninstall broadcast outcomes mirror the install ones: not installed, installed, failed
     * database update and success.
     */
    public void trackUninstallOnPackageRemovedBroadcastForNotInstalled(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App",
                "Uninstall Package Removed Broadcast For Not Installed");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }

    public void trackUninstallOnPackageRemovedBroadcastForInstalled(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App",
                "Uninstall Package Removed Broadcast For Installed");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }

    /**
     * Records that the removal broadcast arrived but the uninstalled flag could not be written to
     * the database.
     */
    public void trackUninstallOnPackageRemovedBroadcastSetToRemovedFailed(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App",
                "Uninstall Package Removed Broadcast Failed To Set As Uninstalled In Database");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }


    public void trackUninstallOnPackageRemovedBroadcastSucceeded(@NonNull HashMap<String, Object> article) {

        Bundle params = createEventParams("Event App", "Uninstall Package Removed Broadcast Succeeded");
        setArticleDetailInfo(params, article);
        trackEvent(params);
    }

    /**
     * The id goes through String.valueOf and then Long.parseLong, so an Integer 42 or the string
     * "42" both become 42L. A missing id becomes "null" and throws NumberFormatException. A
     * missing title or licensorName is stored as the text "null".
     */
    @Override
    public void setArticleDetailInfo(@NonNull Bundle bundle, @NonNull HashMap<String, Object> article) {
        bundle.putLong("Article Id", Long.parseLong(String.valueOf(article.get("id"))));
        bundle.putString("Article Name", String.valueOf(article.get("title")));
        bundle.putString("Licensor", String.valueOf(article.get("licensorName")));
    }

    /**
     * Each event reaching sendEvent gets the affiliate, partner, content category and service
     * category values from SettingsManager, overwriting any same-named keys. The values are cast
     * to String, so a stored non-String value throws ClassCastException before the base class
     * sends anything.
     */
    @Override
    protected void sendEvent(@NonNull String eventCategory, @NonNull Bundle params) {

        SettingsManager settingsManager = SettingsManager.getInstance();
        params.putString("Affiliate Id", (String)settingsManager.getAnalyticsValue("Affiliate Id"));
        params.putString("Partner", (String)settingsManager.getAnalyticsValue("Partner"));
        params.putString("Content Category", (String)settingsManager.getAnalyticsValue("Content Category"));
        params.putString("Service Category", (String)settingsManager.getAnalyticsValue("Service Category"));

        // Delegates only after the settings values have been added, so the base class always sees
        // the enriched bundle.
        super.sendEvent(eventCategory, params);
    }
}
