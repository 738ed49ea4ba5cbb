/*
 * Runs the game details screen: onCreate binds views and localized labels, then fetchStructure
 * requests the details structure and, on success, merges the first substructure's data into the
 * inherited mData map that every later step reads. From that data it fills the header, ratings,
 * screenshots, description, marketing badges and the optional developer, recommendation and banner
 * sections. Up to three parallel calls (an optional subscription reload, purchase options and the
 * wallet article) write into one shared concurrent map. Two atomic counters hold that map back
 * from the game action view until every started call has finished. Article state events and the
 * uninstall activity result switch the header between two constraint layouts, while rating,
 * sharing and navigation handlers act on mData.
 */
package com.quaravex.gamesshop.activities;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.GameType;
import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesAnalyticsManager;
import com.quaravex.gamesshop.managers.GamesApplicationManager;
import com.quaravex.gamesshop.managers.GamesSettingsManager;
import com.quaravex.gamesshop.managers.GamesUserManager;
import com.quaravex.gamesshop.receivers.ShareChooserBroadcastReceiver;
import com.quaravex.gamesshop.templates.DynamicGamesAction;
import com.quaravex.gamesshop.templates.JsObject;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.DialogWebView;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.ActivityResultEvent;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.interfaces.Observing;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.DynamicButton;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.templates.DynamicRatingBar;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableFrameLayout;
import com.quaravex.nitro.templates.RenderableGamesDetailsLayout;
import com.quaravex.nitro.templates.RenderableLinearLayout;
import com.quaravex.nitro.tools.Currency;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The article shown is held in the inherited mData map, filled from the structure response; most
 * methods read from it and some write derived keys back into it.
 */
public class RenderableGamesDetailsActivity extends RenderableActivity {

    /**
     * Sent as "requestCode" with the uninstall click and matched in onActivityResultEvent to route
     * that result back to this screen.
     */
    private static final int REQUEST_CODE_UNINSTALL_GAME = 2;
    /**
     * Key read from the response's customProperties; its value goes to defaultSubscriptionId,
     * which the subscribe button passes on when activating a subscription.
     */
    private static final String DEFAULT_SUBSCRIPTION_ID = "defaultSubscriptionId";
    /**
     * Localized pattern for the share text; buildShareContent formats it with the game title
     * followed by the game URL.
     */
    private static final String SHARE_KEY = "app.share.message";

    /**
     * These keys are read only from data.customProperties of the structure response; a key that is
     * absent leaves the matching field at its default.
     */
    private static final String SHOW_ADDITIONAL_RATING_VIEW_PARAM = "showAdditionalRatingView";
    private static final String SHOW_UNINSTALL_BUTTON_PARAM = "showUninstallButton";
    private static final String SHOW_SHARE_BUTTON_PARAM = "showShareButton";
    private static final String MORE_BUTTON_NAVIGATION_PARAM = "moreButtonNavigationData";

    /**
     * When present in customProperties this flag is copied into mData, so it travels with mData to
     * the screenshot screen opened by onScreenshotClicked.
     */
    public static final String SHOW_COUNTER_IN_DETAILED_SCREENSHOT_SCREEN = "showCounterInDetailedScreenshotScreen";
    private static final String BANNER_DATA_KEY = "bannerData";

    RenderableGamesDetailsLayout mContentView;
    DynamicTextView mDescription;
    DynamicButton mMoreLessButton;
    RatingBar mUserRatingBar;
    /**
     * Stays null unless customProperties supplies it; the subscribe button sends whatever value it
     * holds at click time.
     */
    private String defaultSubscriptionId;
    RatingBar mArticleRatingBar;
    DynamicTextView mUserRatingStatusText;
    DynamicTextView mRatingLabelText;
    DynamicButton mUserRatingSubmitButton;
    /**
     * Star count currently picked on mUserRatingBar; this is the score sent by
     * submitUserRatingClicked.
     */
    private int mRatingSelection;
    /**
     * Rating known to be stored for the user (initial value or the last one submitted); the submit
     * button is enabled only while the selection differs from it.
     */
    private int mUserRating;
    /**
     * Matched screenshot artwork maps in display order; each screenshot view's tag holds its index
     * in this list, and the whole list is handed to the screenshot screen.
     */
    ArrayList mScreenshots;
    DynamicGamesAction mGameDynamicGamesAction;

    DynamicTextView mRecommendationTittle;
    DynamicButton mRecommendationButton;
    DynamicTextView mMoreByDeveloperTittle;
    DynamicButton mMoreByDeveloperButton;
    ViewGroup mUninstallButtonContainer;
    /**
     * The three flags below default to false until customProperties sets them, so uninstall, share
     * and detailed-rating UI stay off when the keys are missing.
     */
    private boolean showUninstallButton;
    private boolean showShareButton;
    private boolean showAdditionalRatingView;
    DynamicButton mUninstallButton;
    /**
     * Optional value forwarded as "navigation" by the developer and recommendation "more" buttons.
     */
    private String moreButtonNavigationData;
    ConstraintLayout mHeaderSection;
    TextView mFreeInAppPurchaseBadgeLabel;
    TextView mUnlimitedPlayBadgeLabel;

    /**
     * Set to false by the article state handler while a game is installing or uninstalling, which
     * makes unRegisterFromEventBus keep this screen subscribed; onDestroy forces it back to true.
     */
    private boolean mShouldUnregisterFromEventBus = true;
    /**
     * Counts parallel calls issued after the structure loads; compared with mFinishedCallsCounter
     * to decide when the game action view gets its data.
     */
    private AtomicInteger mStartedCallsCounter = new AtomicInteger(0);
    private AtomicInteger mFinishedCallsCounter = new AtomicInteger(0);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Views are looked up only after setContentView, and fetchStructure runs last because its
        // callbacks use the views bound here.
        super.onCreate(savedInstanceState);
        showBackButton();
        NitroApplication.setCurrentActivity(this);
        // Counted on every creation of this screen through the settings manager.
        NitroApplication.getInstance().getSettingsManager().incrementPushOptInCounter();
        setContentView(R.layout.renderable_games_details_layout);
        initDynamicRenderer();

        mContentView = findViewById(R.id.content_view);
        mDescription = findViewById(R.id.description);
        mMoreLessButton = findViewById(R.id.moreLessButton);
        mGameDynamicGamesAction = findViewById(R.id.game_action_view);
        mHeaderSection = findViewById(R.id.header_section);
        mFreeInAppPurchaseBadgeLabel = findViewById(R.id.gameDetails_marketing_badge_freeInAppPurchases_text);
        mFreeInAppPurchaseBadgeLabel.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.marketing_badge_freeInAppPurchases_text));
        mUnlimitedPlayBadgeLabel = findViewById(R.id.gameDetails_marketing_badge_unlimitedPlays_text);
        mUnlimitedPlayBadgeLabel.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.marketing_badge_unlimitedPlays_text));

        mMoreLessButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.showMoreText));
        mRatingLabelText = findViewById(R.id.gameDetails_ratingsLabel);
        mUserRatingBar = findViewById(R.id.userRatingBar);
        mArticleRatingBar = findViewById(R.id.user_rating);
        mUserRatingStatusText = findViewById(R.id.userRatingStatusText);

        mRatingLabelText.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.ratingsLabel));
        // A rating of 0 is raised to 1, so at least one star stays selected, and the selection
        // becomes 1 without touching the submit button. For other values submit is enabled only
        // when the pick differs from the stored rating: with a stored 3, picking 4 enables it and
        // picking 3 again disables it.
        mUserRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (rating == 0.0f) {
                rating = 1;
            } else {
                // mUserRatingSubmitButton is assigned a few lines below; this listener only runs
                // once the user moves the bar, by which point onCreate has bound it.
                mUserRatingSubmitButton.setEnabled(rating != mUserRating);
            }
            mUserRatingBar.setRating(rating);
            mRatingSelection = (int) rating;
        });

        mUserRatingSubmitButton = findViewById(R.id.userRatingSubmitButton);
        mUserRatingSubmitButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.ratingSubmitButtonText));

        mRecommendationTittle = findViewById(R.id.recommendation_title);
        mRecommendationTittle.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.recommendation_title));

        mRecommendationButton = findViewById(R.id.recommendation_button);
        mRecommendationButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.moreText));

        mMoreByDeveloperTittle = findViewById(R.id.moreByDeveloper_title);
        mMoreByDeveloperTittle.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.moreByDeveloper_title));

        mMoreByDeveloperButton = findViewById(R.id.moreByDeveloper_button);
        mMoreByDeveloperButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.moreText));

        // The additional rating title gets its text only when the client config flag is true; a
        // missing flag counts as false.
        if (Utils.getBooleanValue(NitroApplication.getInstance().getSettingsManager().
                        getValueFromClientConfig("showAdditionalGameRating"), false)) {
            DynamicTextView mAdditionalRatingTitle = findViewById(R.id.additional_rating_title);
            mAdditionalRatingTitle.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.gameAverageRating));

        }

        // Loads the game data; the same method is the retry action of the failed view.
        fetchStructure();
    }

    /**
     * Requests the game details structure for mData's "id" and builds the whole screen from the
     * response. It also serves as the retry callback given to the failed view in addFailedView.
     */
    private void fetchStructure() {
        // The stored navigation configuration is handed to onMessageEvent before the request
        // starts.
        onMessageEvent(GamesSettingsManager.getInstance().getGameDetailsNavigationConfiguration());
        showProgressIndicator();
        // String.valueOf turns a missing id into the text "null" rather than failing here.
        HashMap<String, String> customParam = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
            put("id", String.valueOf(mData.get("id")));
        }});

        // Arguments are the game details structure URL, true, and the custom id parameters built
        // above.
        APIManager.getInstance().performCall("structure", "structure", (call, response, body, error, status) -> {
            if (APIManager.ApiManagerCallback.isOK(status)) {
                // Put into mData before setData so the content view receives it with the rest of
                // the data.
                mData.put("multipleViewsPerTag", true);
                RenderableLinearLayout screenshotsView = findViewById(R.id.screenshots_view);
                // A successful status with no body shows the generic error and stops; unlike the
                // failure branch, no retry view is added.
                if (body == null) {
                    showErrorDialog(R.string.generic_error_title, R.string.generic_error_message);
                    hideProgressIndicator();
                    return;
                }
                JsonObject gameDetailsJsonObject = (JsonObject) body;
                // The first substructure entry's data object holds the game's own fields; entries
                // 1 to 3 are handled in checkCustomSubstructures.
                JsonArray substructureArray = gameDetailsJsonObject.get("substructure").getAsJsonArray();
                JsonObject structureDataObject = substructureArray.get(0).getAsJsonObject().get("data").getAsJsonObject();

                JsonObject data = gameDetailsJsonObject.get("data").getAsJsonObject();
                // Each customProperties key overrides its field only when present, so the response
                // can turn individual features on without listing the others.
                if (data.has("customProperties")) {
                    JsonObject gameDetailsCustomJsonProperties = data.get("customProperties").getAsJsonObject();
                    if (gameDetailsCustomJsonProperties.has(SHOW_ADDITIONAL_RATING_VIEW_PARAM)) {
                        showAdditionalRatingView = gameDetailsCustomJsonProperties.get(SHOW_ADDITIONAL_RATING_VIEW_PARAM).getAsBoolean();
                    }
                    if (gameDetailsCustomJsonProperties.has(SHOW_UNINSTALL_BUTTON_PARAM)) {
                        showUninstallButton = gameDetailsCustomJsonProperties.get(SHOW_UNINSTALL_BUTTON_PARAM).getAsBoolean();
                    }
                    if (gameDetailsCustomJsonProperties.has(SHOW_SHARE_BUTTON_PARAM)) {
                        showShareButton = gameDetailsCustomJsonProperties.get(SHOW_SHARE_BUTTON_PARAM).getAsBoolean();
                    }
                    if (gameDetailsCustomJsonProperties.has(MORE_BUTTON_NAVIGATION_PARAM)) {
                        moreButtonNavigationData = gameDetailsCustomJsonProperties.get(MORE_BUTTON_NAVIGATION_PARAM).getAsString();
                    }
                    if (gameDetailsCustomJsonProperties.has(SHOW_COUNTER_IN_DETAILED_SCREENSHOT_SCREEN)) {
                        mData.put(SHOW_COUNTER_IN_DETAILED_SCREENSHOT_SCREEN, gameDetailsCustomJsonProperties.get(SHOW_COUNTER_IN_DETAILED_SCREENSHOT_SCREEN).getAsBoolean());
                    }
                    if (gameDetailsCustomJsonProperties.has(DEFAULT_SUBSCRIPTION_ID)) {
                        defaultSubscriptionId = gameDetailsCustomJsonProperties.get(DEFAULT_SUBSCRIPTION_ID).getAsString();
                    }
                }

                // Merged after the customProperties copy, so a structure data key with the same
                // name as the screenshot counter flag would replace the copied value.
                mData.putAll(Utils.toMap(structureDataObject));
                // Icon and banner URLs are derived into mData before setData so the content view
                // can bind them.
                setArtworkData();

                showArticleRating();
                setGameAgeRating();

                // changeBinarySizeBytesToUnit runs after setData so its formatted size is the last
                // text written to the binarySize view.
                if (mContentView != null) {
                    mContentView.setData(mData);
                    changeBinarySizeBytesToUnit();
                }

                // Stored so showUserRating and the state event handler can later parse it back
                // with Integer.parseInt.
                mData.put("articleState", Library.getStateManager().getArticleState(mData));
                String articleIdMap = structureDataObject.get("id").getAsString();
                // Shared result map for the parallel calls: "articleMap" is mData itself, and the
                // callbacks add "purchaseOptions" and "walletArticle" when their calls succeed.
                ConcurrentHashMap<String, Object> articleMaps = new ConcurrentHashMap<>();
                articleMaps.put("articleMap", mData);
                // Uninstall views are bound only when the flag is on; otherwise
                // mUninstallButtonContainer stays null, which moveToRegularButtonState checks for.
                if (showUninstallButton) {
                    mUninstallButtonContainer = findViewById(R.id.uninstall_button_card);
                    mUninstallButton = findViewById(R.id.button_uninstall);
                    mUninstallButton.setContent(LocalizationManager.getInstance().getTranslatedStringById(R.string.uninstall_game));
                    mUninstallButton.setOnClickListener(mUninstallButtonClickListener);
                }
                // Chooses the header layout for the current article state without animation;
                // onStart repeats this each time the screen becomes visible.
                checkUninstallableState();

                // Optional subscription reload, controlled by client config and treated as false
                // when missing; its callback joins the same counter scheme as the two gateway
                // calls.
                if (Utils.getBooleanValue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("reloadSubscriptionsOnGameDetails"), false)) {
                    GamesUserManager.getInstance().fetchSubscriptions(() -> {
                        mFinishedCallsCounter.incrementAndGet();
                        setDynamicGamesActionData(articleMaps);
                    });
                    // Each started counter is raised right after its call is issued. With all
                    // three calls started, started is 3, and only the callback that raises
                    // finished to 3 passes the check in setDynamicGamesActionData.
                    mStartedCallsCounter.incrementAndGet();
                }
                // If the purchase call fails or returns no body, purchaseResponse stays null,
                // "purchaseOptions" is left out of the map and the badges are still set up with
                // null purchase data.
                APIManager.getInstance().performCall("gatewayGames", "purchase", (gateWayCall, gateWayResponse, purchaseBody, gatewayError, gatewayStatus) -> {
                    HashMap<String, Object> purchaseResponse = null;

                    if (APIManager.ApiManagerCallback.isOK(gatewayStatus)) {
                        if (purchaseBody != null) {
                            JsonObject purchaseJsonObject = (JsonObject) purchaseBody;
                            purchaseResponse = Utils.toMap(purchaseJsonObject);
                            articleMaps.put("purchaseOptions", purchaseResponse);
                        }
                    }
                    setupMarketingBadges(structureDataObject, purchaseResponse);
                    mFinishedCallsCounter.incrementAndGet();
                    setDynamicGamesActionData(articleMaps);
                }, new Object[]{articleIdMap, false});
                mStartedCallsCounter.incrementAndGet();

                // A failed wallet call leaves "walletArticle" out of the map but still counts as
                // finished, so the action view is not held back by it.
                APIManager.getInstance().performCall("gatewayGames", "walletArticleId", (walletCall, walletResponse, walletBody, walletError, walletStatus) -> {
                    if (APIManager.ApiManagerCallback.isOK(walletStatus)) {
                        JsonObject walletArticleJsonObject = (JsonObject) walletBody;
                        articleMaps.put("walletArticle", Utils.toMap(walletArticleJsonObject));
                    }
                    mFinishedCallsCounter.incrementAndGet();
                    setDynamicGamesActionData(articleMaps);
                }, new Object[]{articleIdMap});
                mStartedCallsCounter.incrementAndGet();

                // The action view is shown now, but its content arrives only when all parallel
                // calls have finished.
                mGameDynamicGamesAction.setVisibility(View.VISIBLE);

                setDetailedRating(mData);
                setupShareButton();
                showScreenshots(screenshotsView);
                // The description section appears only when the structure data has a description;
                // otherwise it keeps its layout visibility.
                if (structureDataObject.has("description")) {
                    findViewById(R.id.description_section).setVisibility(View.VISIBLE);
                    mDescription.setContent(structureDataObject.get("description").getAsString());
                    // Posted so the line count is read after layout; if the text fits in the
                    // configured maximum number of lines, the show more/less button is hidden.
                    mDescription.post(() -> {
                        if (mDescription.getLineCount() <= getResources().getInteger(R.integer.game_description_max_lines))
                            mMoreLessButton.setVisibility(View.GONE);
                    });
                }
                // Rating UI is set up from the user rating stored in mData and the article state
                // saved above.
                showUserRating(Article.getUserRating(mData));
                checkCustomSubstructures(gameDetailsJsonObject);

                // The title is set only after the structure data has been merged into mData.
                setTitle(getScreenTitle());
                hideProgressIndicator();

                GamesAnalyticsManager.getInstance().trackGameDetails(mData, "Article Detail");

            } else {
                // A 404 status gets the "not available" message and any other failure gets the
                // generic error; in both cases the action view is hidden and a retry view is
                // added.
                if (status == 404) {
                    showErrorDialog(R.string.game_not_available_message);

                } else {
                    showErrorDialog(R.string.generic_error_title, R.string.generic_error_message);
                }
                mGameDynamicGamesAction.setVisibility(View.GONE);
                addFailedView();

            }
        }, new Object[]{Utils.getStructureUrl(getString(R.string.structure_game_details_id)), true, customParam});
    }

    /**
     * Decides whether marketing badges appear and which badge set is used. Freemium articles hide
     * the section. When mData enables "disableBadgesForSubscribedUsers", an observer is attached
     * once to the subscribed property so a change re-runs this method, and badges are skipped
     * while the user is subscribed. Otherwise "defaultMarketingBadges" from mData take precedence
     * over "marketingBadges" from the structure data; when neither exists the section keeps its
     * layout visibility.
     */
    private void setupMarketingBadges(JsonObject gameMarketingBadgesObject, HashMap<String, Object> purchaseResponse) {
        if (Article.isArticleFreemium(purchaseResponse, mData)) {
            hideMarketingSection();
            return;
        }

        String disableBadgesForSubscribedUsers = (String) Utils.getValueByKey(mData, "disableBadgesForSubscribedUsers", HashMap.class);
        if (Utils.getBooleanValue(disableBadgesForSubscribedUsers, false)) {
            Property<Boolean> subscribedProperty = GamesSettingsManager.getInstance().subscribed;
            // The isRegistered check keeps re-runs from stacking extra observers; onDestroy
            // removes the observer.
            if (!subscribedProperty.isRegistered(this)) {
                subscribedProperty.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), (Observing<Boolean>) subscribed -> setupMarketingBadges(gameMarketingBadgesObject, purchaseResponse));
            }
            // A null subscribed value counts as not subscribed, so the badges are shown.
            if (subscribedProperty.value() != null && subscribedProperty.value())
                return;
        }
        JsonObject defaultMarketingBadgesJsonObject = Utils.toJsonObject(Utils.getValueByKey(mData, "defaultMarketingBadges"));
        if (defaultMarketingBadgesJsonObject != null) {
            showMarketingSection(defaultMarketingBadgesJsonObject);
        } else if (gameMarketingBadgesObject.has("marketingBadges")) {
            JsonObject marketingBadgesJsonObject = gameMarketingBadgesObject.get("marketingBadges").getAsJsonObject();
            showMarketingSection(marketingBadgesJsonObject);
        }
    }

    /**
     * Does nothing unless the uninstall button is enabled; otherwise it chooses between the two
     * header layouts with no animation.
     */
    private void checkUninstallableState() {
        if (showUninstallButton) {
            if (isGameUninstallable()) {
                moveToUninstallButtonState(false);
            } else {
                moveToRegularButtonState(false);
            }
        }
    }

    /**
     * Uninstallable means the game is neither cloud nor online and its current article state
     * matches PLAYABLE.
     */
    private boolean isGameUninstallable() {
        int articleState = Library.getStateManager().getArticleState(mData);
        return !GameType.isCloudOrOnlineGame(mData) && ArticleState.checkCurrentState(articleState, GameArticleState.PLAYABLE);
    }

    /**
     * Share is hidden unless customProperties enabled it; clicking builds the share content.
     */
    private void setupShareButton() {
        if (!showShareButton) return;
        View shareButton = findViewById(R.id.share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(v -> buildShareContent());
    }

    @Override
    protected void onStart() {
        // Re-evaluating here lets a state reached while the screen was stopped show in the header
        // when it becomes visible again.
        super.onStart();
        checkUninstallableState();
    }

    /**
     * The game URL is built asynchronously through the flavor delegate; the callback fills the
     * localized share pattern with the title and then the URL before sharing.
     */
    private void buildShareContent(){
        NitroApplication.getInstance().getFlavorDelegate().buildGameDetailsUrl(this,
                (String) mData.get("id"),(String url) -> {
            String gameTitle = (String) mData.get("title");
            sharePlainText(String.format(Utils.getLocalizedString(SHARE_KEY), gameTitle, url));
        });
    }

    /**
     * Handles a single "shareChosenPackage" broadcast, logs the chosen app, then unregisters
     * itself; sharePlainText registers it again for each share.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "shareChosenPackage")) {
                onShareChosen(intent);
                LocalBroadcastManager.getInstance(RenderableGamesDetailsActivity.this).unregisterReceiver(mLocalBroadcastReceiver);
            }
        }
    };

    private void sharePlainText(String content) {
        // The plain-text share intent is wrapped in a chooser titled with the localized
        // "gameShare" string.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        Intent chooserIntent = Intent.createChooser(shareIntent,
                LocalizationManager.getInstance().getTranslatedStringById(R.string.gameShare));

        // From API 22, the chooser gets an IntentSender callback aimed at
        // ShareChooserBroadcastReceiver, and the local receiver is registered for the
        // "shareChosenPackage" action; on older versions a plain chooser is used and no choice is
        // tracked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            IntentFilter filter = new IntentFilter("shareChosenPackage");
            // Unregistering first means repeated share taps leave only one registration of the
            // receiver in place.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);

            PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, ShareChooserBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            chooserIntent = Intent.createChooser(shareIntent,
                    LocalizationManager.getInstance().getTranslatedStringById(R.string.gameShare), pIntent.getIntentSender());
        }
        startActivity(chooserIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void onShareChosen(Intent intent) {
        Bundle data = intent.getExtras();
        ComponentName componentName = (ComponentName) data.get(Intent.EXTRA_CHOSEN_COMPONENT);
        if (componentName != null) {
            NitroApplication.getInstance().getAnalyticsManager().trackClickShareArticle(mData, componentName.getPackageName());
        }
    }

    /**
     * Fills the detailed rating block only when mData has a "userRating" map and customProperties
     * enabled the view. A present "ratingAverage" drives the bar, the one-decimal digit and the
     * text description. The rating count text is set as is, and the star icon is hidden when the
     * count is null.
     */
    private void setDetailedRating(HashMap<String, Object> data) {
        if (data == null || !data.containsKey("userRating")) return;
        if (!showAdditionalRatingView) return;
        HashMap<String, String> detailsUserRating = (HashMap<String, String>) data.get("userRating");
        ViewGroup detailedRatingContainer = findViewById(R.id.rating_detailed);
        detailedRatingContainer.setVisibility(View.VISIBLE);
        DynamicRatingBar averageRating = findViewById(R.id.average_rating_detailed);
        DynamicTextView ratingCount = findViewById(R.id.rating_count_detailed);
        DynamicImageView ratingStar = findViewById(R.id.rating_count_icon_detailed);
        DynamicTextView ratingDescription = findViewById(R.id.rating_description_additional);
        DynamicTextView averageRatingDigit = findViewById(R.id.rating_value_detailed);
        String ratingAverage = detailsUserRating.get("ratingAverage");
        if (ratingAverage != null) {
            // The average arrives as a string; a value that is not numeric makes Double.valueOf
            // throw NumberFormatException.
            Double averageRatingDouble = Double.valueOf(ratingAverage);
            String formattedRatingAverage = formatToOneDigitAfterCommaDecimal(averageRatingDouble);
            averageRating.setContent((float) averageRatingDouble.doubleValue());
            averageRatingDigit.setContent(formattedRatingAverage);
            ratingDescription.setContent(getAverageRatingDescription(averageRatingDouble));
        }

        String ratingCountString = detailsUserRating.get("ratingCount");
        ratingCount.setContent(ratingCountString);
        ratingStar.setVisibility(ratingCountString == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Zero returns "0,0" directly because the "##.0" pattern has no required integer digit and
     * would give ",0". Otherwise one decimal is kept with a comma separator: 3.0 gives "3,0", 4.25
     * gives "4,2" under DecimalFormat's default half-even rounding, and 0.5 gives ",5".
     */
    public String formatToOneDigitAfterCommaDecimal(@NonNull Double ratingAverage) {
        if (ratingAverage == 0) return "0,0";
        DecimalFormat df = new DecimalFormat("##.0");
        DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(ds);
        return df.format(ratingAverage);
    }

    /**
     * Maps an average onto text bands: [1,2) poor, [2,3) average, [3,4) fairly good, [4,4.4) good,
     * [4.4,5] awesome. Anything else, such as 0.5 or 5.1, gives "-". For example, 4.39 reads good
     * while 4.4 reads awesome.
     */
    public String getAverageRatingDescription(Double ratingAverage) {
        String averageRatingDescription;
        if (ratingAverage >= 1 && ratingAverage < 2) {
            averageRatingDescription = getString(R.string.poor);
        } else if (ratingAverage >= 2 && ratingAverage < 3) {
            averageRatingDescription = getString(R.string.average);
        } else if (ratingAverage >= 3 && ratingAverage < 4) {
            averageRatingDescription = getString(R.string.fairly_good);
        } else if (ratingAverage >= 4 && ratingAverage < 4.4) {
            averageRatingDescription = getString(R.string.good);
        } else if (ratingAverage >= 4.4 && ratingAverage <= 5) {
            averageRatingDescription = getString(R.string.awesome);
        } else {
            averageRatingDescription = "-";
        }
        return averageRatingDescription;
    }

    /**
     * Disables the button so repeated taps cannot start several uninstalls; onActivityResultEvent
     * enables it again. putAll(mData) runs last, so mData keys named "package" or "requestCode"
     * would replace the two values put before it.
     */
    private View.OnClickListener mUninstallButtonClickListener = view -> {
        view.setEnabled(false);
        HashMap<String, Object> attrs = new HashMap<String, Object>() {{
            put("package", Utils.getObjectForKeyPath(mData, "item.appIdentifier"));
            put("requestCode", REQUEST_CODE_UNINSTALL_GAME);
            putAll(mData);
        }};

        Library.handleClick(RenderableGamesDetailsActivity.this, "uninstallGame", null, attrs);
    };

    /**
     * True when every started parallel call has reported back, including the case where none were
     * started.
     */
    private boolean areParallelCallsFinished() {
        return mStartedCallsCounter.get() == mFinishedCallsCounter.get();
    }

    /**
     * The view gets a copy of the shared map, so later puts from other callbacks do not change the
     * map it already holds.
     */
    private void setDynamicGamesActionData(ConcurrentHashMap<String, Object> articleMaps) {
        if (areParallelCallsFinished()) {
            mGameDynamicGamesAction.setContent(new HashMap<>(articleMaps));
        }
    }

    /**
     * With an average present only the count icon is shown; without one the article rating bar is
     * shown at zero and the icon is hidden.
     */
    private void showArticleRating() {
        Object averageRating = Utils.getValueByKey(mData, "ratingAverage");
        if (averageRating != null) {
            findViewById(R.id.ratingCountIcon).setVisibility(View.VISIBLE);
        } else {
            mArticleRatingBar.setVisibility(View.VISIBLE);
            mArticleRatingBar.setRating(0);
            findViewById(R.id.ratingCountIcon).setVisibility(View.GONE);
        }
    }

    @Override
    protected void unRegisterFromEventBus() {
        if (mShouldUnregisterFromEventBus) {
            Utils.unRegisterForEventBus(this);
        }
    }

    /**
     * Replaces the binarySize view's text with a unit-formatted size. An empty or missing size, or
     * no view tagged "binarySize", leaves the view alone; cloud and online games hide it. The size
     * must parse as a long, or Long.parseLong throws NumberFormatException.
     */
    private void changeBinarySizeBytesToUnit() {
        final String binarySize = Utils.getValueByKey(mData, "binarySize");
        if (TextUtils.isEmpty(binarySize)) return;

        DynamicTextView binarySizeDynamicTextView = (DynamicTextView) mContentView.findViewWithTag("binarySize");
        if (binarySizeDynamicTextView == null) return;

        if (GameType.isCloudOrOnlineGame(mData)) {
            binarySizeDynamicTextView.setVisibility(View.GONE);
        } else {
            binarySizeDynamicTextView.setVisibility(View.VISIBLE);
            binarySizeDynamicTextView.setText(Utils.binarySizeToByteCount(Long.parseLong(binarySize), true));
        }
    }

    /**
     * Sets the selection and the stored rating to the same value, so submit starts disabled. A
     * signed-in value of null counts as signed out, which disables the bar. For signed-in users
     * onArticleStateUpdated both decides eligibility and enables the bar: with an eligible state,
     * an initial rate of 4 shows "already done" and 0 shows "not done".
     */
    private void showUserRating(int initialRate) {
        findViewById(R.id.rating_section).setVisibility(View.VISIBLE);
        mUserRatingBar.setRating(initialRate);
        mRatingSelection = initialRate;
        mUserRating = initialRate;
        mUserRatingSubmitButton.setEnabled(false);
        int stringRes;
        if (NitroApplication.getInstance().getSettingsManager().signedIn.value() != null && NitroApplication.getInstance().getSettingsManager().signedIn.value()) {
            final boolean isEligibleToRate = onArticleStateUpdated(Integer.parseInt(String.valueOf(mData.get("articleState"))));
            if (isEligibleToRate) {
                stringRes = initialRate > 0 ? R.string.game_ratingAlreadyDone : R.string.game_ratingNotDone;
            } else {
                stringRes = R.string.game_notPurchasedToRate;
            }
        } else {
            enableRating(false);
            stringRes = R.string.game_notLoggedInToRate;
        }

        updateRatingStatus(stringRes);
    }

    /**
     * The age rating view is touched only when mData has "contentRating"; it is parsed as an
     * Integer, and a resource id of -1 means no label exists, so the view is hidden.
     */
    private void setGameAgeRating() {
        final String contentRating = Utils.getValueByKey(mData, "contentRating");
        if (contentRating != null) {
            TextView ageRatingTextView = findViewById(R.id.age_rating);
            int stringRes = Article.getAgeRatingResourceId(Integer.valueOf(contentRating));
            if (stringRes != -1) {
                ageRatingTextView.setText(LocalizationManager.getInstance().getTranslatedStringById(stringRes));
            } else ageRatingTextView.setVisibility(View.GONE);
        }
    }

    /**
     * An icon is derived from "imageUrl", prefixed with the "http:" scheme, only when no icon
     * exists. A BANNER artwork URL is computed only when "image_banner" is missing, so values
     * already in the data take precedence.
     */
    private void setArtworkData() {
        if (!mData.containsKey("icon") && mData.containsKey("imageUrl")) {
            String imageUrl = "http:" + mData.get("imageUrl");
            mData.put("icon", Utils.generateImageUrlFromTemplate(imageUrl));
        }
        if (!mData.containsKey("image_banner")) {
            mData.put("image_banner", Article.getArtworkUrl(mData, "BANNER", 1.7f, 2.1f, Article.DEFAULT_BANNER_ARTWORK_WIDTH));
        }
    }

    /**
     * Hides the progress and adds the flavor's failed view with fetchStructure as its retry
     * action; a null view from the delegate is skipped.
     */
    private void addFailedView() {
        showEmptyView(false);
        hideProgressIndicator();
        View failedView = NitroApplication.getInstance().getFlavorDelegate().getDefaultFailedView(RenderableGamesDetailsActivity.this, this::fetchStructure);
        if (failedView != null) {
            ((ViewGroup) getRefreshView()).addView(failedView);
        }
    }

    /**
     * The substructure array is positional: index 1 is "more by developer", 2 is recommendations
     * and 3 is the banner. Each section needs all earlier indexes, so an array of size 3 shows the
     * developer and recommendation sections but no banner.
     */
    private void checkCustomSubstructures(JsonObject gameDetailsJsonObject) {
        if (!gameDetailsJsonObject.has("substructure")) return;

        JsonArray substructureArray = gameDetailsJsonObject.get("substructure").getAsJsonArray();
        if (substructureArray.size() <= 1) return;

        // The last filled nested substructure supplies the entries that decide whether the section
        // shows, while the whole entry at index 1 is what gets rendered.
        JsonObject moreByDeveloperSubstructure = Utils.getLastFilledObjectForKey(substructureArray.get(1).getAsJsonObject(), "substructure");
        showMoreByDeveloperSection(moreByDeveloperSubstructure, substructureArray.get(1).getAsJsonObject());

        if (substructureArray.size() <= 2) return;

        JsonObject recommendationSubstructure = Utils.getLastFilledObjectForKey(substructureArray.get(2).getAsJsonObject(), "substructure");
        showRecommendationSection(recommendationSubstructure, substructureArray.get(2).getAsJsonObject());

        if (substructureArray.size() <= 3) return;

        JsonObject bannerJsonObject = substructureArray.get(3).getAsJsonObject();
        setupBanner(bannerJsonObject);
    }

    /**
     * The section becomes visible only when the nested data has a non-empty "entries" array. Its
     * title fills the localized pattern with "developerName", which String.format writes as "null"
     * when that key is missing.
     */
    private void showMoreByDeveloperSection(JsonObject moreByDeveloper, JsonObject moreByDeveloperSubstructure) {
        JsonArray moreByDeveloperEntries = (JsonArray) Utils.getObjectForKeyPath(moreByDeveloper, String.format("%s.%s", "data", "entries"));
        if (moreByDeveloperEntries == null || moreByDeveloperEntries.size() <= 0) return;

        findViewById(R.id.moreByDeveloper_section).setVisibility(View.VISIBLE);
        DynamicTextView mMoreByDeveloperText = findViewById(R.id.moreByDeveloper_title);
        Object developerName = mData.get("developerName");
        mMoreByDeveloperText.setContent(String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.moreByDeveloper_title), developerName));
        RenderableFrameLayout moreByDeveloperFrameLayout = findViewById(R.id.moreByDeveloper);
        moreByDeveloperFrameLayout.setJson(moreByDeveloperSubstructure);
        moreByDeveloperFrameLayout.render(getRootStructureName(), (sectionSignal) -> {
        });
    }

    /**
     * Shown only when the nested data holds a non-empty "entries" array; the whole substructure
     * entry is then rendered into the recommendation frame.
     */
    private void showRecommendationSection(JsonObject recommendation, JsonObject recommendationSubstructure) {

        JsonArray recommendationEntries = (JsonArray) Utils.getObjectForKeyPath(recommendation, String.format("%s.%s", "data", "entries"));
        if (recommendationEntries == null || recommendationEntries.size() <= 0) return;

        findViewById(R.id.recommendation_section).setVisibility(View.VISIBLE);
        RenderableFrameLayout recommendationFrameLayout = findViewById(R.id.recommendation);
        recommendationFrameLayout.setJson(recommendationSubstructure);
        recommendationFrameLayout.render(getRootStructureName(), (sectionSignal) -> {
        });
    }

    /**
     * Does nothing if the layout has no banner container. When "data.customProperties.embedded" is
     * true, the scroll view's top is attached to the banner's bottom so content starts below the
     * banner; a missing flag counts as false.
     */
    private void setupBanner(JsonObject bannerSubstructure) {
        RenderableFrameLayout bannerFrameLayout = findViewById(R.id.bannerContainer);
        if (bannerFrameLayout == null) return;

        boolean shouldEmbedded = Utils.getBooleanValue(Utils.getObjectForKeyPath(bannerSubstructure, "data.customProperties.embedded"), false);

        if (shouldEmbedded) {
            ConstraintSet set = new ConstraintSet();
            set.clone(mContentView);
            set.connect(R.id.scroll_view, ConstraintSet.TOP, R.id.bannerContainer, ConstraintSet.BOTTOM);
            set.applyTo(mContentView);
        }
        bannerFrameLayout.setJson(bannerSubstructure);
        bannerFrameLayout.render(getRootStructureName(), (sectionSignal) -> {
        });
    }

    private void hideMarketingSection() {
        ConstraintLayout marketingSectionContainer = findViewById(R.id.marketing_section);
        marketingSectionContainer.setVisibility(View.GONE);
    }

    private void showMarketingSection(JsonObject marketingBadges) {
        // Each badge key is also the tag of its badge view. A primitive value sets visibility from
        // its boolean, and of the object values only "SAVE_MONEY" is handled, by filling in its
        // prices.
        ConstraintLayout marketingSectionContainer = findViewById(R.id.marketing_section);
        marketingSectionContainer.setVisibility(View.VISIBLE);
        Set<String> marketingBadgesKeySet = marketingBadges.keySet();
        for (String key : marketingBadgesKeySet) {
            RelativeLayout marketingBadge = marketingSectionContainer.findViewWithTag(key);
            if (marketingBadges.get(key).isJsonPrimitive()) {
                marketingBadge.setVisibility(Utils.getVisibilityValue(marketingBadges.get(key).getAsBoolean()));
            } else {
                if (key.equals("SAVE_MONEY")) {
                    fillSaveMoneySection(marketingBadges, key, marketingBadge);
                }
            }
        }
        TextView noAdsTextBadge = findViewById(R.id.gameDetails_marketing_badge_noAds_text);
        noAdsTextBadge.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.marketing_badge_noAds_text));


        // Title and message come from mData; the message view is a plain text view or a web view
        // depending on the inflated layout, and the web view gets the HTML path.
        Object marketMessageTitle = Utils.getValueByKey(mData, "marketMessageTitle", HashMap.class);
        if (marketMessageTitle != null) {
            TextView marketMessageTitleTextView = findViewById(R.id.gameDetails_marketing_message_title);
            marketMessageTitleTextView.setText(Utils.getLocalizedString(marketMessageTitle));
            marketMessageTitleTextView.setVisibility(View.VISIBLE);
        }

        Object marketMessage = Utils.getValueByKey(mData, "marketMessage", HashMap.class);
        if (marketMessage != null) {
            View marketMessageDescription = findViewById(R.id.gameDetails_marketing_message_description);

            if (marketMessageDescription instanceof TextView) {
                DynamicTextView marketMessageTextView = (DynamicTextView) marketMessageDescription;
                marketMessageTextView.setContent(Utils.getLocalizedString(marketMessage));
            } else if (marketMessageDescription instanceof WebView) {
                initMarketMessageAsHTML(marketMessage, (DialogWebView) marketMessageDescription);
            }

            marketMessageDescription.setVisibility(View.VISIBLE);
        }

        // The subscribe card and badge title view are optional in the layout. When the card
        // exists, its button activates defaultSubscriptionId, which may still be null if the
        // response did not supply it.
        CardView subscribeCard = marketingSectionContainer.findViewWithTag("subscribeCard");

        DynamicTextView marketingBageTitleDynamicTextView = marketingSectionContainer.findViewWithTag("marketingBageTitle");

        if (marketingBageTitleDynamicTextView != null) {
            marketingBageTitleDynamicTextView.setContent(Utils.getLocalizedString(getString(R.string.marketing_title_text)));
        }

        if (subscribeCard != null) {
            subscribeCard.setVisibility(View.VISIBLE);
            DynamicButton subscribeButton = subscribeCard.findViewWithTag("btnSubscribe");
            subscribeButton.setContent(Utils.getLocalizedString(getString(R.string.subscribe_button_text)));
            subscribeButton.setOnClickListener(view -> {
                HashMap<String, Object> subscriptionData = new HashMap<>();
                subscriptionData.put("id", defaultSubscriptionId);
                GamesApplicationManager.getInstance().activateSubscription(this, subscriptionData, null, defaultSubscriptionId, new HashMap<>());
            });
        }

        // The message container is visible only when at least one of the title or the message
        // exists.
        findViewById(R.id.gameDetails_marketing_message_container).setVisibility(
                Utils.getVisibilityValue(marketMessageTitle != null || marketMessage != null));
    }

    /**
     * JavaScript is enabled so the HTML can call the interface registered as "mDelegate". Its
     * callback turns the target into URL parameters and routes them through Library.handleClick,
     * using runOnUiThread in case the call arrives off the main thread.
     */
    private void initMarketMessageAsHTML(Object marketMessage, DialogWebView wv) {
        wv.getSettings().setJavaScriptEnabled(true);

        wv.addJavascriptInterface(new JsObject((source, target) -> runOnUiThread(() -> {
            HashMap<String, Object> urlParams = Utils.getUrlParams(String.valueOf(target));
            Library.handleClick(RenderableGamesDetailsActivity.this, wv, "clickUrl", urlParams);
        })), "mDelegate");

        // The localized message is embedded in the asset template and loaded with no base URL and
        // a UTF-8 encoding.
        wv.loadDataWithBaseURL(null, embedHTML((String) marketMessage), "text/html; charset=" + "UTF-8".toLowerCase(), "UTF-8", null);
    }

    /**
     * Localizes the content and puts it in place of "%content%" in the dialog_template.html asset.
     */
    private String embedHTML(String content) {
        String descriptionHTML = Utils.getLocalizedString(content);
        String template = (String) Utils.readAssetFile("dialog_template.html", false);
        return template.replace("%content%", descriptionHTML);
    }

    /**
     * With a non-null "amount", the discounted price shows as zero in the badge's currency,
     * followed by a space, and the original amount is struck through. With a null amount the
     * prices are not filled, but the badge is still made visible.
     */
    private void fillSaveMoneySection(JsonObject marketingBadges, String key, RelativeLayout marketingBadge) {
        JsonObject saveMoneyJsonObject = marketingBadges.get(key).getAsJsonObject();
        TextView discountedPriceTextView = findViewById(R.id.gameDetails_marketing_badge_saveMoney_discountedPrice);
        TextView originalPriceTextView = findViewById(R.id.gameDetails_marketing_badge_saveMoney_originalPrice);
        TextView saveMoneyTextBadge = findViewById(R.id.gameDetails_marketing_badge_saveMoney_text);
        saveMoneyTextBadge.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.marketing_badge_saveMoney_text));
        if (!saveMoneyJsonObject.get("amount").isJsonNull()) {
            discountedPriceTextView.setText(String.format("%s ", Utils.composePriceText(new BigDecimal(0), Currency.valueOfSafe(saveMoneyJsonObject.get("currency").getAsString()))));
            originalPriceTextView.setText(Utils.composePriceText(saveMoneyJsonObject.get("amount").getAsBigDecimal(), Currency.valueOfSafe(saveMoneyJsonObject.get("currency").getAsString())));
            originalPriceTextView.setPaintFlags(originalPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        }
        marketingBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Only an ArrayList under "additionalArtworks" is used; any other value hides the section.
     * Artworks with no SCREENSHOT match are skipped, and tags use positions in mScreenshots, so
     * for [a, b without match, c] the views of a and c get 0 and 1. An empty list leaves the
     * section's visibility unchanged.
     */
    private void showScreenshots(RenderableLinearLayout screenshotsFrameLayout) {
        if (mData.containsKey("additionalArtworks") && mData.get("additionalArtworks") instanceof ArrayList) {
            final ArrayList<HashMap<String, Object>> additionalArtworks = (ArrayList<HashMap<String, Object>>) mData.get("additionalArtworks");
            if (additionalArtworks != null && additionalArtworks.size() > 0) {
                findViewById(R.id.screenshots_section).setVisibility(View.VISIBLE);
                for (int i = 0; i < additionalArtworks.size(); i++) {
                    final HashMap<String, Object> artworkAdditionalScreenshotArtwork = additionalArtworks.get(i);
                    final HashMap<String, Object> imageArtworkMap = Article.getMatchedArtwork(artworkAdditionalScreenshotArtwork, "SCREENSHOT", .5f, 1.0f);
                    if (imageArtworkMap != null) {
                        String screenshotArtworkUrl = Utils.generateImageUrlFromTemplate(String.valueOf(imageArtworkMap.get("templateUrl")), 0, 175);
                        if (mScreenshots == null) {
                            mScreenshots = new ArrayList();
                        }
                        mScreenshots.add(imageArtworkMap);
                        View screenshotView = getLayoutInflater().inflate(R.layout.screenshots_image, screenshotsFrameLayout, false);
                        screenshotsFrameLayout.addView(screenshotView);
                        screenshotView.setTag(R.id.TAG_GAME_SCREENSHOT_INDEX, mScreenshots.size() - 1);
                        DynamicImageView screenshotDynamicImageView = screenshotView.findViewById(R.id.screenshot_image);
                        Uri screenshotUrl = Uri.parse(screenshotArtworkUrl);
                        screenshotDynamicImageView.setContent(screenshotUrl, true);
                    }
                }
                screenshotsFrameLayout.setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.screenshots_section).setVisibility(View.GONE);

        }
    }

    public void onScreenshotClicked(View view) {
        // The tag set in showScreenshots gives the clicked screenshot's index into mScreenshots,
        // which the screenshot screen opens at.
        int index = (int) view.getTag(R.id.TAG_GAME_SCREENSHOT_INDEX);

        startActivity(RenderableGameScreenshotsActivity.newIntent(this, mScreenshots, index, mData));
    }

    /**
     * Toggles using the current max lines. Collapsed (3 or fewer) animates from 3 up to the line
     * count; expanded animates from the line count down to 3. With 10 lines, a first tap goes 3 to
     * 10 and shows "show less", and a second tap goes 10 to 3 and shows "show more".
     */
    public void moreLessButtonClicked(View view) {
        int newMaxLines = mDescription.getLineCount();
        if (TextViewCompat.getMaxLines(mDescription) > 3)
            newMaxLines = 3;

        int startLineNumber = 3;
        if (TextViewCompat.getMaxLines(mDescription) > 3)
            startLineNumber = mDescription.getLineCount();

        final ValueAnimator animator = ValueAnimator.ofInt(startLineNumber, newMaxLines).setDuration(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int lastValue = -1; // last applied value, to skip repeated updates

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int val = (Integer) animation.getAnimatedValue();
                if (val == lastValue) return;
                lastValue = val;

                mDescription.setMaxLines(val);
            }
        });
        animator.start();

        mMoreLessButton.setText(newMaxLines > 3 ? LocalizationManager.getInstance().getTranslatedStringById(R.string.showLessText) : LocalizationManager.getInstance().getTranslatedStringById(R.string.showMoreText));
    }

    public void submitUserRatingClicked(View v) {
        // Submitting needs a device id; without one an error is logged, a failure snackbar shown
        // and no call made.
        final String deviceId = NitroApplication.getInstance().getSettingsManager().deviceId.value();
        if (TextUtils.isEmpty(deviceId)) {
            LoggerManager.error("deviceId is empty");
            Snackbar.make(mContentView, LocalizationManager.getInstance().getTranslatedStringById(R.string.game_submitRatingFailed), Snackbar.LENGTH_LONG).show();
            return;
        }

        GamesAnalyticsManager.getInstance().trackSubmitRatingGame(mData);

        final HashMap<String, Object> ratingParams = new HashMap<>();
        ratingParams.put("articleId", mData.get("id"));
        ratingParams.put("deviceId", deviceId);
        ratingParams.put("score", mRatingSelection);
        ratingParams.put("partnerUserId", getString(R.string.app_name));
        // Sends the article id, device id, selected score and the app name as partner user id. On
        // success the stored rating is set to the bar's value and submit is disabled until the
        // user picks a different score.
        APIManager.getInstance().performCall("gatewayGames", "rating", (call, response, body, error, status) -> {
            if (APIManager.ApiManagerCallback.isOK(status)) {
                LoggerManager.debug("Submit game rating succeeded");
                Snackbar.make(mContentView, LocalizationManager.getInstance().getTranslatedStringById(R.string.game_submitRatingSucceeded), Snackbar.LENGTH_LONG).show();
                mUserRating = (int) mUserRatingBar.getRating();
                mRatingSelection = (int) mUserRatingBar.getRating();
                mUserRatingSubmitButton.setEnabled(false);
                updateRatingStatus(R.string.game_ratingAlreadyDone);

            } else {
                LoggerManager.debug("Submit game rating failed");
                Snackbar.make(mContentView, LocalizationManager.getInstance().getTranslatedStringById(R.string.game_submitRatingFailed), Snackbar.LENGTH_LONG).show();
            }
        }, new Object[]{ratingParams});
    }

    /**
     * Left empty, so render requests by URL do nothing on this screen.
     */
    @Override
    public void renderURL(final String name, final HashMap attributes) {
    }

    public boolean onArticleStateUpdated(int state) {
        // Eligibility is a numeric comparison against PURCHASED; the same call also enables or
        // disables the rating bar and returns the result.
        final boolean eligibleToSubmit = state >= ArticleState.PURCHASED;
        if (eligibleToSubmit) {
            // Enable rating.
            enableRating(true);
            return true;
        } else {
            // Disable rating.
            enableRating(false);
            return false;
        }
    }

    private void enableRating(boolean enable) {
        mUserRatingBar.setEnabled(enable);
    }

    private void updateRatingStatus(@StringRes int stringRes) {
        mUserRatingStatusText.setText(LocalizationManager.getInstance().getTranslatedStringById(stringRes));
    }

    /**
     * Opens the genre structure for the first genre's "name" as id and "localizedName" as title,
     * using empty strings when an entry lacks them. Without "genres" only the structure reference
     * and click URL are sent.
     */
    public void openGameCategory(View view) {
        HashMap<String, Object> data = new HashMap<String, Object>() {{
            if (mData.containsKey("genres")) {
                ArrayList<HashMap<String, String>> genres = (ArrayList<HashMap<String, String>>) mData.get("genres");
                String genreId = genres.size() > 0 && genres.get(0).containsKey("name") ? String.valueOf(genres.get(0).get("name")) : "";
                String genreTitle = genres.size() > 0 && genres.get(0).containsKey("localizedName") ? String.valueOf(genres.get(0).get("localizedName")) : "";

                put("id", genreId);
                put("title", genreTitle);

            }
            put("structureref", getString(R.string.structure_genre_id));
            put("clickUrl", String.format("%s://%s", "structureref", getString(R.string.structure_genre_id)));
        }};

        Library.handleClick(this, view, "clickUrl", data);
    }

    /**
     * Opens the developer details structure with the game id, plus the developer name and
     * navigation data when they exist.
     */
    public void openMoreByDeveloper(View view) {
        HashMap<String, Object> data = new HashMap<String, Object>() {{
            put("id", String.valueOf(mData.get("id")));
            if (mData.containsKey("developerName"))
                put("developerName", String.valueOf(mData.get("developerName")));
            if (moreButtonNavigationData != null) {
                put("navigation", moreButtonNavigationData);
            }
            put("clickUrl", String.format("%s://%s", "structureref", getString(R.string.structure_developer_details_id)));
        }};
        Library.handleClick(this, view, "clickUrl", data);
    }

    /**
     * Opens the recommendation structure for this game id, adding navigation data only when
     * customProperties supplied it.
     */
    public void openMoreRecommendation(View view) {
        HashMap<String, Object> data = new HashMap<String, Object>() {{
            put("id", String.valueOf(mData.get("id")));
            if(moreButtonNavigationData != null) {
                put("navigation", moreButtonNavigationData);
            }
            put("clickUrl", String.format("%s://%s", "structureref", getString(R.string.structure_recommendation_id)));
        }};
        Library.handleClick(this, view, "clickUrl", data);
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent activityResultEvent) {
        switch (activityResultEvent.getRequestCode()) {
            case REQUEST_CODE_UNINSTALL_GAME:
                mUninstallButton.setEnabled(true);
                if (activityResultEvent.getResultCode() == RESULT_OK) {
                    Library.getStateManager().finishOperation(mData, GameArticleState.UNINSTALLING);
                    moveToRegularButtonState(true);
                } else {
                    Library.getStateManager().cancelOperation(mData, GameArticleState.UNINSTALLING);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    /**
     * The game details structure is the only id this screen reports.
     */
    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStructureId(R.string.structure_game_details_id));
        }};
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleStateUpdated(ArticleStateUpdateEvent articleStateUpdateEvent) {
        HashMap<String, Object> eventMap = articleStateUpdateEvent.getArticleMap();
        // Handled only when the uninstall button is enabled and the event carries a map. That map
        // must hold an article state and belong to this article's id.
        if (showUninstallButton && (eventMap != null) && (eventMap.get("articleState") != null &&
                (String.valueOf(mData.get("id"))
                        .equals(String.valueOf(articleStateUpdateEvent.getArticleMap().get("id")))))) {
            // Online games skip the layout switch and only refresh rating eligibility from the
            // state stored in mData.
            if (GameType.isOnline(eventMap)) {
                onArticleStateUpdated(Integer.parseInt(String.valueOf(mData.get("articleState"))));
                return;
            }
            int gameState = Integer.parseInt(String.valueOf(eventMap.get("articleState")));
            // Exactly INSTALLING or UNINSTALLING keeps the event bus subscription alive for the
            // event that ends the operation; any other state lets it unregister.
            mShouldUnregisterFromEventBus = GameArticleState.INSTALLING != gameState && GameArticleState.UNINSTALLING != gameState;
            // The uninstall layout is used while the game is playable or being uninstalled, and
            // only for games that are neither cloud nor online.
            if ((ArticleState.checkCurrentState(gameState, GameArticleState.PLAYABLE) || ArticleState.checkCurrentState(gameState, GameArticleState.UNINSTALLING)) && !GameType.isCloudOrOnlineGame(mData)) {
                moveToUninstallButtonState(true);
            } else {
                moveToRegularButtonState(true);
            }
            // Rating eligibility is refreshed from the article state stored in mData, not from the
            // event's state.
            onArticleStateUpdated(Integer.parseInt(String.valueOf(mData.get("articleState"))));
        }
    }

    /**
     * Returns when the uninstall views were never bound. Otherwise it hides the uninstall card,
     * ends the title at the action view's start, anchors the action view to the parent's top and
     * end, and gives it the fixed action button width.
     */
    private void moveToRegularButtonState(boolean needAnimation) {
        if (mUninstallButtonContainer == null || !showUninstallButton) return;

        mUninstallButtonContainer.setVisibility(View.GONE);
        ConstraintSet headerSectionConstraintSet = new ConstraintSet();
        headerSectionConstraintSet.clone(mHeaderSection);
        headerSectionConstraintSet.clear(R.id.title, ConstraintSet.END);
        headerSectionConstraintSet.connect(R.id.title, ConstraintSet.END, R.id.game_action_view, ConstraintSet.START);
        headerSectionConstraintSet.clear(R.id.game_action_view, ConstraintSet.BOTTOM);
        headerSectionConstraintSet.clear(R.id.game_action_view, ConstraintSet.END);
        headerSectionConstraintSet.clear(R.id.game_action_view, ConstraintSet.START);
        headerSectionConstraintSet.clear(R.id.game_action_view, ConstraintSet.TOP);
        headerSectionConstraintSet.connect(R.id.game_action_view, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        headerSectionConstraintSet.connect(R.id.game_action_view, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        headerSectionConstraintSet.setMargin(R.id.game_action_view, ConstraintSet.END, (int) getResources().getDimension(R.dimen.material_defaultSpacing));
        headerSectionConstraintSet.applyTo(mHeaderSection);
        // The transition starts between the two applyTo calls, so the second application is the
        // one the transition animates.
        if (needAnimation) {
            beginTransition();
        }
        headerSectionConstraintSet.applyTo(mHeaderSection);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGameDynamicGamesAction.getLayoutParams();
        layoutParams.width = (int) getResources().getDimension(R.dimen.game_action_button_width);
        mGameDynamicGamesAction.setLayoutParams(layoutParams);
    }

    /**
     * Callers reach past the guard only after fetchStructure has bound the uninstall container.
     * The title then spans to the parent's end, and the action view sits below the category,
     * between the uninstall card and the parent's end, aligned to the parent's bottom.
     */
    private void moveToUninstallButtonState(boolean needAnimation) {
        if (!showUninstallButton) return;

        mUninstallButtonContainer.setVisibility(View.VISIBLE);
        ConstraintSet headerSectionConstraintSet = new ConstraintSet();
        headerSectionConstraintSet.clone(mHeaderSection);
        headerSectionConstraintSet.clear(R.id.title, ConstraintSet.END);
        headerSectionConstraintSet.connect(R.id.title, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        headerSectionConstraintSet.clear(R.id.game_action_view, ConstraintSet.END);
        headerSectionConstraintSet.clear(R.id.game_action_view, ConstraintSet.TOP);
        headerSectionConstraintSet.connect(R.id.game_action_view, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        headerSectionConstraintSet.connect(R.id.game_action_view, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        headerSectionConstraintSet.connect(R.id.game_action_view, ConstraintSet.START, R.id.uninstall_button_card, ConstraintSet.END);
        headerSectionConstraintSet.connect(R.id.game_action_view, ConstraintSet.TOP, R.id.category, ConstraintSet.BOTTOM);
        if (needAnimation) {
            // Starting the transition before applyTo makes the constraint change animate.
            beginTransition();
        }
        int dimensionMaterialDefaultSpacing = (int) getResources().getDimension(R.dimen.material_defaultSpacing);
        headerSectionConstraintSet.setMargin(R.id.game_action_view, ConstraintSet.END, dimensionMaterialDefaultSpacing);
        headerSectionConstraintSet.setMargin(R.id.game_action_view, ConstraintSet.TOP, dimensionMaterialDefaultSpacing);
        headerSectionConstraintSet.applyTo(mHeaderSection);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mGameDynamicGamesAction.getLayoutParams();
        // A width of 0 is match-constraints in ConstraintLayout, so the action view stretches
        // between the uninstall card and the parent's end.
        layoutParams.width = 0;
        mGameDynamicGamesAction.setLayoutParams(layoutParams);
    }

    /**
     * Animates the next layout change under the content view, with all parts of the transition
     * running together.
     */
    private void beginTransition() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        TransitionManager.beginDelayedTransition(mContentView, autoTransition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forces the flag so the screen unregisters even if an install or uninstall was still in
        // progress. The subscribed observer and the share receiver are released here as well.
        mShouldUnregisterFromEventBus = true;
        unRegisterFromEventBus();
        NitroApplication.getInstance().getSettingsManager().subscribed.removeObserver(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
    }
}
