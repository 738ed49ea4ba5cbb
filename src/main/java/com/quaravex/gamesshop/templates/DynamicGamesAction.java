/*
 * Renders the action area for one game article: a main button whose label comes from the article's
 * state, prices, purchase options, wallet licenses and the user's sign-in and subscription, plus a
 * title, a subtitle, a download progress card and a status line. setContent stores the article
 * data and calls initializeView. initializeView works out the subtitle, the struck-through
 * original price and the current state, then updateView chooses which child is visible. While the
 * view is attached to a window it listens on the event bus: progress events move the download bar,
 * state events replace the article map and redraw, and installer results close the INSTALLING
 * operation. A click can first fetch the wallet article through the API and then hands all three
 * maps to Library.handleClick.
 */
package com.quaravex.gamesshop.templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.GameType;
import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesAnalyticsManager;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.WalletArticle;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.download.FileDownloadingProgressEvent;
import com.quaravex.nitro.event.ActivityResultEvent;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.DynamicButton;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.DynamicView;
import com.quaravex.nitro.tools.Currency;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DynamicGamesAction extends FrameLayout implements DynamicView {

    /**
     * Article data, null until setContent runs. The view writes into it ("articleState",
     * "reloadWalletArticle"), and onArticleStateUpdated replaces it with the event's map.
     */
    private HashMap<String, Object> mArticleMap;
    /**
     * Purchase options; these change only when setContent gets a wrapper map, so a bare article
     * map keeps the previous value (possibly null).
     */
    private HashMap<String, Object> mPurchaseOptionsMap;
    /**
     * Wallet entry for the article; null until setContent supplies it or a click fetches it
     * because "reloadWalletArticle" is set.
     */
    private HashMap<String, Object> mWalletItem;
    /**
     * Maps subtitle string ids to whether each one applies. Iteration order is HashMap order and
     * setSubtitle overwrites, so when several are true, the last one iterated is the one shown.
     */
    private HashMap<Integer, Boolean> mSubtitleResources = new HashMap<>();
    /**
     * Set only once, in _init, from settings. getButtonName reads the subscription again for its
     * own checks but uses this snapshot in the SUBSCRIPTION_CONTINGENT case.
     */
    private boolean mIsSubscribed;

    private CardView mActionCardView;
    public DynamicButton mActionButton;
    private ProgressBar mActionSpinner;
    private ProgressBar mActionProgressBar;
    private CardView mDownloadCardView;
    private ProgressBar mDownloadProgressBar;
    private ImageView mDownloadProgressImage;
    /**
     * Looked up by exact state value: only DOWNLOADING alone and DOWNLOADING|PAUSED have icons, so
     * any other combination keeps whatever image was set before.
     */
    private HashMap<Integer, Integer> mDownloadProgressDrawableResources = new HashMap<>();
    private TextView mOperationStatusTextView;

    private DynamicTextView mTitle;
    private DynamicTextView mSubTitle;
    /**
     * Kept so updateActionButton can bring the subtitle back after setOperationStatusText has
     * hidden it.
     */
    private boolean mSubTitleVisible;

    /**
     * Keys of the wrapper map read by setContent; handleClick sends the same keys.
     */
    public static final String KEY_ARTICLE = "articleMap";
    public static final String KEY_PURCHASE_OPTIONS = "purchaseOptions";
    public static final String KEY_WALLET_ARTICLE = "walletArticle";


    /**
     * Shared by the action button and the download progress bar. When there is no wallet item and
     * the article is flagged for reload, handleClick runs only after an OK response. On any other
     * response nothing happens and the flag stays set, so the next click tries the fetch again.
     */
    private OnClickListener mActionButtonOnClickListener = view -> {
        String articleId = String.valueOf(mArticleMap.get("id"));
        if (mWalletItem == null && Utils.getBooleanValue(mArticleMap.get("reloadWalletArticle"), false)) {
            APIManager.getInstance().performCall(
                    "gatewayGames",
                    "walletArticleId",
                    (call, headers, response, rawErrorResponse, responseCode) -> {
                        if (APIManager.ApiManagerCallback.isOK(responseCode)) {
                            mWalletItem = Utils.toMap((JsonObject) response);
                            // Clears the flag so later clicks go straight to handleClick with the
                            // cached wallet item.
                            mArticleMap.put("reloadWalletArticle", false);
                            handleClick();
                        }
                    },
                    new Object[]{articleId}
            );
        } else {
            handleClick();
        }
    };

    /**
     * Builds the payload as an anonymous HashMap subclass; the wallet entry and the purchase
     * options may be null here.
     */
    private void handleClick() {
        Library.handleClick(getContext(), "gameActionButton", this, new HashMap<String, Object>() {{
            put(KEY_ARTICLE, mArticleMap);
            put(KEY_PURCHASE_OPTIONS, mPurchaseOptionsMap);
            put(KEY_WALLET_ARTICLE, mWalletItem);
        }});
    }

    /**
     * Every constructor runs the same _init, so child views are bound whichever way the view is
     * created.
     */
    public DynamicGamesAction(@NonNull Context context) {
        super(context);
        _init(context);
    }

    public DynamicGamesAction(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init(context);
    }

    public DynamicGamesAction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DynamicGamesAction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init(context);
    }

    /**
     * A null subscribed setting counts as false. The layout is inflated directly into this
     * FrameLayout, and showView depends on that: it casts getChildAt(0) to a LinearLayout.
     */
    private void _init(Context context) {
        setIsSubscribed(NitroApplication.getInstance().getSettingsManager().subscribed.value() != null && NitroApplication.getInstance().getSettingsManager().subscribed.value());
        LayoutInflater.from(context).inflate(R.layout.dynamic_action_view, this, true);

        mActionCardView = findViewById(R.id.actionCardView);
        mActionButton = findViewById(R.id.actionButton);
        mActionSpinner = findViewById(R.id.actionSpinner);
        mActionProgressBar = findViewById(R.id.actionProgress);
        // Tints the indeterminate spinner drawable with the accent color.
        mActionProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
        mDownloadCardView = findViewById(R.id.downloadCardView);
        mDownloadProgressBar = findViewById(R.id.downloadProgress);
        // Tapping the download progress bar starts the same click flow as the button.
        mDownloadProgressBar.setOnClickListener(mActionButtonOnClickListener);
        mDownloadProgressImage = findViewById(R.id.downloadProgressImage);
        mOperationStatusTextView = findViewById(R.id.operationStatus);
        mTitle = findViewById(R.id.text_view_title);
        mSubTitle = findViewById(R.id.text_view_subtitle);

        // Keys are combined state flags and must match the whole state value; see updateView.
        mDownloadProgressDrawableResources.put(ArticleState.DOWNLOADING, R.drawable.ic_download_in_progress);
        mDownloadProgressDrawableResources.put(ArticleState.DOWNLOADING | ArticleState.PAUSED, R.drawable.ic_download_pause);
    }

    public void setIsSubscribed(boolean isSubscribed) {
        this.mIsSubscribed = isSubscribed;
    }

    /**
     * Also used by updateActionButton, so the button and the download bar always share this view's
     * enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mActionButton.setEnabled(enabled);
        mDownloadProgressBar.setEnabled(enabled);
    }

    /**
     * Takes either a wrapper map holding KEY_ARTICLE, or a bare article map; in the bare case the
     * purchase options and wallet item keep their earlier values. Casts are unchecked, so values
     * of another type fail with ClassCastException. Content that is not a HashMap is only logged
     * and the view is left as it was.
     */
    @Override
    public void setContent(Object content) {
        if (content instanceof HashMap) {
            HashMap map = (HashMap) content;
            if (map.containsKey(KEY_ARTICLE)) {
                mArticleMap = (HashMap<String, Object>) map.get(KEY_ARTICLE);
                mPurchaseOptionsMap = (HashMap<String, Object>) map.get(KEY_PURCHASE_OPTIONS);
                mWalletItem = (HashMap<String, Object>) map.get(KEY_WALLET_ARTICLE);
            } else {
                mArticleMap = map;
            }
            initializeView();
        } else {
            LoggerManager.debug(getClass() + " content " + (content == null ? "" : content.toString()));
        }
    }

    private void initializeView() {
        // Each subtitle needs the article to be available as well as the matching type or IAP
        // flag.
        mSubtitleResources.put(R.string.game_onlineGame, GameArticleState.isAvailable(mArticleMap) && GameType.isOnline(mArticleMap));
        mSubtitleResources.put(R.string.game_cloudGame, GameArticleState.isAvailable(mArticleMap) && GameType.isCloud(mArticleMap));
        mSubtitleResources.put(R.string.game_inAppPurchase, GameArticleState.isAvailable(mArticleMap) && Article.hasIAP(mArticleMap));

        // Reset first, so a re-bound article with no matching flag ends up with its subtitle
        // hidden.
        mSubTitleVisible = false;
        for (Map.Entry<Integer, Boolean> entry : mSubtitleResources.entrySet()) {
            if (entry.getValue()) {
                mSubTitleVisible = true;
                setSubtitle(getTranslatedStringById(entry.getKey()));
            }
        }
        if (!mSubTitleVisible) {
            mSubTitle.setVisibility(View.GONE);
        }

        // The value must be an Integer or the cast throws. The strike-through flag is set after
        // setTitle because setTitle clears it.
        Integer originalPrice = (Integer) Utils.getObjectForKeyPath(mArticleMap, "prices.originalPPDPrice");
        if (originalPrice != null) {
            String currencyStr = (String) Utils.getObjectForKeyPath(mArticleMap, "prices.currency");
            setTitle(Utils.composePriceText(new BigDecimal(originalPrice), Currency.valueOfSafe(currencyStr)));
            mTitle.setPaintFlags(mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            setTitle(null);
        }

        // The state is saved into the map so other holders of the same map can read it.
        int state = Library.getStateManager().getArticleState(mArticleMap);
        mArticleMap.put("articleState", state);
        updateView(state);

        mActionSpinner.setVisibility(View.GONE);
        // The listener is attached only once content exists, because the click handler reads
        // mArticleMap.
        mActionButton.setOnClickListener(mActionButtonOnClickListener);
    }

    /**
     * Starts by hiding the whole view; a branch that shows something makes it visible again
     * through showView. Branches are tried in order and each one returns, so the first flag
     * checkCurrentState accepts decides the layout. A state that matches no branch leaves the view
     * GONE.
     */
    private void updateView(int state) {
        Log.d("updateView", "state: " + state);

        setVisibility(View.GONE);

        // Checked before the unavailable branch. With the client config flag on, an article that
        // fails the active-subscription check still gets an enabled button and never the
        // unavailable message.
        if (Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showPausedSubscriptionDialog", "false")) && !NitroApplication.getInstance().getFlavorDelegate().isArticleAvailableWithActiveSubscription(mArticleMap)) {
            updateActionButton(getButtonName(state), true);
            return;
        }

        // A state of 0 means no flags are set.
        if (state == 0 || !ArticleState.isAvailable(mArticleMap) || !NitroApplication.getInstance().getFlavorDelegate().isArticleAvailableWithActiveSubscription(mArticleMap)) {
            showArticleIsUnavailable();
            return;
        }

        if (ArticleState.checkCurrentState(state, ArticleState.PURCHASABLE)) {
            updateActionButton(getButtonName(state), true);
            return;
        }

        // A failed purchase gets an enabled button so it can be tried again. A purchase still
        // running gets a disabled button with a spinner and a pending status.
        if (ArticleState.checkCurrentState(state, ArticleState.PURCHASING)) {
            if (ArticleState.checkCurrentState(state, ArticleState.FAILED)) {
                updateActionButton(getButtonName(state), true);
            } else {
                updateActionButton(getButtonName(state), false);
                mActionProgressBar.setVisibility(View.VISIBLE);
                // Runs after updateActionButton because that call restores the subtitle, while
                // this call hides it and shows the status text in its place.
                setOperationStatusText(getTranslatedStringById(R.string.action_button_pending), getResources().getColor(R.color.colorPrimaryText));
            }
            return;
        }

        if (ArticleState.checkCurrentState(state, ArticleState.PURCHASED)) {
            updateActionButton(getButtonName(state), true);
            return;
        }

        if (ArticleState.checkCurrentState(state, ArticleState.DOWNLOADING)) {
            // Exact-value lookup; for example DOWNLOADING|PENDING finds no icon and the previous
            // one stays.
            if (mDownloadProgressDrawableResources.containsKey(state)) {
                mDownloadProgressImage.setImageDrawable(ContextCompat.getDrawable(getContext(), mDownloadProgressDrawableResources.get(state)));
            }

            if (ArticleState.checkCurrentState(state, ArticleState.PENDING)) {
                updateActionButton(getButtonName(state), false);
                mActionProgressBar.setVisibility(View.VISIBLE);
                setOperationStatusText(getTranslatedStringById(R.string.action_button_pending), getResources().getColor(R.color.colorPrimaryText));
            } else if (ArticleState.checkCurrentState(state, ArticleState.PAUSED)) {
                // A paused download shows the progress card instead of the button; a stored
                // progress of -1 means none was recorded, so the bar is left unchanged.
                showView(mDownloadCardView);
                int progress = DataManager.getInstance().getArticleDownloadProgress(mArticleMap);
                if (progress > -1) {
                    mDownloadProgressBar.setProgress(progress);
                }
                setOperationStatusText(getTranslatedStringById(R.string.game_download_paused), getResources().getColor(R.color.colorPrimaryText));
            } else if (ArticleState.checkCurrentState(state, ArticleState.FAILED)) {
                updateActionButton(getButtonName(state), true);
                mDownloadProgressBar.setProgress(0);
                setOperationStatusText(getTranslatedStringById(R.string.game_download_failed), getResources().getColor(R.color.operation_failed));
            } else {
                updateActionButton(getButtonName(state), true);
                showView(mDownloadCardView);

                int progress = DataManager.getInstance().getArticleDownloadProgress(mArticleMap);
                if (progress > -1) {
                    mDownloadProgressBar.setProgress(progress);
                }

                setOperationStatusText(getTranslatedStringById(R.string.game_downloading), getResources().getColor(R.color.colorPrimaryText));
            }

            return;
        }

        if (ArticleState.checkCurrentState(state, ArticleState.DOWNLOADED) || ArticleState.checkCurrentState(state, ArticleState.INSTALLABLE)) {
            updateActionButton(getButtonName(state), true);
            return;
        }

        // A failed install gets an enabled button plus a failure status; an install still running
        // gets a disabled button with a spinner.
        if (ArticleState.checkCurrentState(state, GameArticleState.INSTALLING)) {
            if (ArticleState.checkCurrentState(state, ArticleState.FAILED)) {
                updateActionButton(getButtonName(state), true);
                setOperationStatusText(getTranslatedStringById(R.string.game_install_failed), getResources().getColor(R.color.operation_failed));
            } else {
                updateActionButton(getButtonName(state), false);
                mActionProgressBar.setVisibility(View.VISIBLE);
            }

            return;
        }

        if (ArticleState.checkCurrentState(state, GameArticleState.PLAYABLE)) {
            updateActionButton(getButtonName(state), true);
            return;
        }

        if (ArticleState.checkCurrentState(state, GameArticleState.UPDATABLE)) {
            updateActionButton(getButtonName(state), true);
            return;
        }

        // Keeps the current button label and disables it while uninstalling.
        if (ArticleState.checkCurrentState(state, GameArticleState.UNINSTALLING)) {
            updateActionButton(mActionButton.getText().toString(), false);
        }
    }

    /**
     * Hides every card and the subtitle and leaves only the title visible, with a message that
     * depends on the device check: game_notAvailable when the article is available for the device,
     * otherwise game_notAvailableForDevice.
     */
    private void showArticleIsUnavailable() {
        setVisibility(View.VISIBLE);

        hideViews();

        mSubTitle.setVisibility(View.GONE);

        applyGameUnavailableTitleStyle();

        setTitle(getTranslatedStringById(GameArticleState.isAvailableForDevice(mArticleMap) ? R.string.game_notAvailable : R.string.game_notAvailableForDevice));
    }

    /**
     * These changes to size, spacing, typeface and gravity stay on mTitle; later updates do not
     * reset them.
     */
    private void applyGameUnavailableTitleStyle() {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.game_unavailable_text_size));

        TypedValue lineSpacingMultiplier = new TypedValue();
        // Reads the value stored under an integer resource id as a float through TypedValue,
        // resolving references.
        getResources().getValue(R.integer.game_unavailable_line_spacing_multiplier, lineSpacingMultiplier, true);
        mTitle.setLineSpacing(0, lineSpacingMultiplier.getFloat());

        mTitle.setTypeface(Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT)));

        mTitle.setGravity(Gravity.CENTER);
    }

    /**
     * Picks the label by precedence: a cloud game with the user signed in and subscribed, then
     * playable, then free or freemium, then not signed in, then valid licenses, then
     * install-related states, retry, update, consume options, a single purchase option, and
     * finally prices. Install-related states always return the install text, even for online and
     * cloud types.
     */
    private String getButtonName(int state) {
        boolean isOnline = GameType.isOnline(mArticleMap);

        boolean isSignedIn = (NitroApplication.getInstance().getSettingsManager().signedIn.value() != null && NitroApplication.getInstance().getSettingsManager().signedIn.value());
        boolean isSubscribed = (NitroApplication.getInstance().getSettingsManager().subscribed.value() != null && NitroApplication.getInstance().getSettingsManager().subscribed.value());

        if (GameType.ofArticle(mArticleMap) == GameType.CLOUD_GAME && isSignedIn && isSubscribed) {
            return getPlayText();
        }

        if (ArticleState.checkCurrentState(state, GameArticleState.PLAYABLE)) {
            if (isOnline) {
                return getTranslatedStringById(R.string.game_actionButton_play_online);
            }
            return getTranslatedStringById(R.string.game_actionButton_play);
        }

        if (Article.isArticleFreemium(mPurchaseOptionsMap, mArticleMap) || Article.isArticleFree(mPurchaseOptionsMap)) {
            return getTranslatedStringById(R.string.game_actionButton_free);
        }

        if (!isSignedIn) {
            return getPlayOrInstallText();
        }

        if (WalletArticle.hasValidLicenses(mWalletItem)) {
            return getPlayOrInstallText();
        }

        if (ArticleState.checkCurrentState(state, ArticleState.PURCHASED)) {
            return getTranslatedStringById(R.string.game_actionButton_install);
        }

        if (ArticleState.checkCurrentState(state, ArticleState.DOWNLOADING)) {
            return getTranslatedStringById(R.string.game_actionButton_install);
        }

        if (ArticleState.checkCurrentState(state, ArticleState.DOWNLOADED) || ArticleState.checkCurrentState(state, ArticleState.INSTALLABLE)) {
            return getTranslatedStringById(R.string.game_actionButton_install);
        }

        if (ArticleState.checkCurrentState(state, GameArticleState.INSTALLING)) {
            if (ArticleState.checkCurrentState(state, ArticleState.FAILED)) {
                return getTranslatedStringById(R.string.game_retry);
            }
            return getTranslatedStringById(R.string.game_actionButton_install);
        }

        if (ArticleState.checkCurrentState(state, GameArticleState.UPDATABLE)) {
            return getTranslatedStringById(R.string.game_actionButton_update);
        }

        // For each consume option with an active subscription: empty contingents give play or
        // install. Otherwise the first contingent whose content types include the article's
        // contentType decides. An amount equal to the String "-1" gives play or install; any other
        // amount gives the credit label formatted with "1", e.g. amount "5" still shows the "1"
        // credit text. If nothing matches, the purchase check runs next.
        Object consume = Utils.getObjectForKeyPath(mPurchaseOptionsMap, "consume");
        if (consume != null) {
            for (Map<String, Object> tempMap : (List<Map<String, Object>>) consume) {
                Object purchaseIdentifier = tempMap.get("purchaseIdentifier");
                Map activeSubscription = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.value().get(purchaseIdentifier);
                if (activeSubscription == null) {
                    continue;
                }
                List<Map<String, Object>> contingents = (List<Map<String, Object>>) activeSubscription.get("contingents");
                if (Utils.isNullOrEmpty(contingents)) {
                    return getPlayOrInstallText();
                }
                for (Map<String, Object> contingent : contingents) {
                    ArrayList<Object> contentTypes = (ArrayList<Object>) contingent.get("contentTypes");
                    for (Object contentType : contentTypes) {
                        // Compares a String with the raw map value, so a contentType stored as a
                        // non-String never matches.
                        if (contentType.toString().equals(mArticleMap.get("contentType"))) {
                            if (contingent.containsKey("amount") && contingent.get("amount").equals("-1")) {
                                return getPlayOrInstallText();
                            } else {
                                return String.format(NitroApplication.getInstance().getSettingsManager().getLocale(), getTranslatedStringById(R.string.game_actionButton_credit), "1");
                            }
                        }
                    }
                }
            }
        }
        // Only exactly one purchase option is handled here. A "DTO" type shows the first price,
        // e.g. amount "4.99" is formatted with its currency by composePriceText; any other type
        // gives play or install. Zero or several options fall through.
        Object purchase = Utils.getObjectForKeyPath(mPurchaseOptionsMap, "purchase");
        if (purchase != null && ((List) purchase).size() == 1) {
            if ("DTO".equals(((Map) ((List) purchase).get(0)).get("type"))) {
                ArrayList<HashMap<String, Object>> prices = Article.getPrice(mArticleMap);
                String amount = Utils.getValueByKey(prices.get(0), "amount");
                String currency = Utils.getValueByKey(prices.get(0), "currency");
                return Utils.composePriceText(new BigDecimal(amount), Currency.valueOfSafe(currency));
            } else {
                return getPlayOrInstallText();
            }
        }

        // From here on the code reads prices.get(0), so it expects at least one price entry
        // whenever the state is PURCHASABLE or PURCHASING.
        ArrayList<HashMap<String, Object>> prices = Article.getPrice(mArticleMap);

        if (ArticleState.checkCurrentState(state, ArticleState.PURCHASABLE) || ArticleState.checkCurrentState(state, ArticleState.PURCHASING)) {
            // Several prices get the generic label instead of one specific price.
            if (prices.size() > 1) {
                return getPlayOrInstallText();
            }

            String buiMode = Utils.getValueByKey(prices.get(0), "businessModel");
            String amount = Utils.getValueByKey(prices.get(0), "amount");
            if (TextUtils.isEmpty(buiMode)) {
                return getPlayOrInstallText();
            }

            // DOWNLOAD_TO_OWN shows the formatted price, and the free models show the free label.
            // SUBSCRIPTION_CONTINGENT shows the credit label with the price amount when
            // mIsSubscribed is true, otherwise the subscribe label. Other models fall back to play
            // or install.
            switch (buiMode) {
                case "DOWNLOAD_TO_OWN":
                    String currency = Utils.getValueByKey(prices.get(0), "currency");
                    return Utils.composePriceText(new BigDecimal(amount), Currency.valueOfSafe(currency));
                case "DOWNLOAD_TO_OWN_FREE":
                case "DOWNLOAD_TO_OWN_FREEMIUM":
                case "INAPP_PURCHASE":
                    return LocalizationManager.getInstance().getTranslatedStringById(R.string.game_actionButton_free);
                case "SUBSCRIPTION_CONTINGENT":
                    if (mIsSubscribed) {
                        return String.format(NitroApplication.getInstance().getSettingsManager().getLocale(), LocalizationManager.getInstance().getTranslatedStringById(R.string.game_actionButton_credit), amount);
                    } else {
                        return LocalizationManager.getInstance().getTranslatedStringById(R.string.game_actionButton_subscribe);
                    }
                case "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD":
                    return getPlayOrInstallText();
                default:
                    return getPlayOrInstallText();
            }
        }

        return getPlayOrInstallText();
    }

    /**
     * Plain GAME articles get the install label; every other type gets a play variant.
     */
    private String getPlayOrInstallText() {
        switch (GameType.ofArticle(mArticleMap)) {
            case GAME:
                return getTranslatedStringById(R.string.game_actionButton_install);
            default:
                return getPlayText();
        }
    }

    /**
     * Online and cloud games get their own play label; all other types get the plain play label.
     */
    private String getPlayText() {
        int id = R.string.game_actionButton_play;
        switch (GameType.ofArticle(mArticleMap)) {
            case ONLINE_GAME:
                id = R.string.game_actionButton_play_online;
                break;
            case CLOUD_GAME:
                id = R.string.game_actionButton_play_cloud;
                break;
            default:
                break;
        }
        return getTranslatedStringById(id);
    }

    /**
     * Hides all cards and indicators; title and subtitle visibility is left to the callers.
     */
    private void hideViews() {
        mActionCardView.setVisibility(View.GONE);
        mActionProgressBar.setVisibility(View.GONE);
        mDownloadCardView.setVisibility(View.GONE);
        mOperationStatusTextView.setVisibility(View.GONE);
        mActionSpinner.setVisibility(View.GONE);
    }

    /**
     * Works only on the direct children of the inflated LinearLayout. Title and subtitle keep
     * their own visibility, and a null view or a missing layout leaves everything unchanged.
     */
    private void showView(View view) {
        if (view == null) {
            return;
        }

        LinearLayout layout = (LinearLayout) getChildAt(0);
        if (layout == null) {
            return;
        }

        // Show only the requested child; title and subtitle keep their own visibility
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (view.equals(layout.getChildAt(i))) {
                view.setVisibility(View.VISIBLE);
            } else if (layout.getChildAt(i).equals(mTitle) || layout.getChildAt(i).equals(mSubTitle)) {
                continue;
            } else {
                layout.getChildAt(i).setVisibility(View.GONE);
            }
        }
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows the button card, applies enabled to this view, the button and the download bar, sets
     * the label, then restores the subtitle from mSubTitleVisible.
     */
    private void updateActionButton(String buttonText, boolean enabled) {
        showView(mActionCardView);

        mActionButton.setEnabled(enabled);
        setEnabled(enabled);
        mActionButton.setText(buttonText);

        mSubTitle.setVisibility(Utils.getVisibilityValue(mSubTitleVisible));
    }

    /**
     * Always clears strike-through first, so a caller that wants it (the original price) must set
     * it again afterwards. An empty or null title hides the view.
     */
    private void setTitle(String title) {
        mTitle.setPaintFlags(mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        if (TextUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }
    }

    private void setSubtitle(String subtitle) {
        mSubTitle.setVisibility(View.VISIBLE);
        mSubTitle.setText(subtitle);
    }

    /**
     * The status line takes the subtitle's place, which is why the subtitle is hidden here.
     */
    private void setOperationStatusText(String text, int color) {
        mSubTitle.setVisibility(View.GONE);
        mOperationStatusTextView.setVisibility(View.VISIBLE);
        mOperationStatusTextView.setText(text);
        mOperationStatusTextView.setTextColor(color);
    }

    /**
     * EventBus's default mode delivers this on the posting thread. The article id must be a
     * numeric String, e.g. "42" matches an event id of 42. The progress is also stored so a paused
     * download can later restore the bar through getArticleDownloadProgress.
     */
    @Subscribe
    public void onDownloadProgressUpdated(FileDownloadingProgressEvent event) {
        if (mArticleMap != null && event != null && Long.valueOf((String) mArticleMap.get("id")).equals(Long.valueOf(event.getArticleId()))) {
            mDownloadProgressBar.setProgress(event.getProgress());
            DataManager.getInstance().storeArticleDownloadProgress(mArticleMap, event.getProgress());
        }
    }

    /**
     * Delivered on the main thread. Ids are compared as strings, and on a match the event's map
     * replaces the current one. A state exactly equal to PURCHASED, with no other flags, marks the
     * wallet for reload so the next click fetches it first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleStateUpdated(ArticleStateUpdateEvent event) {
        if (mArticleMap != null && event != null && String.valueOf(mArticleMap.get("id")).equals(String.valueOf(event.getArticleMap().get("id")))) {
            mArticleMap = event.getArticleMap();
            if (Integer.parseInt(String.valueOf(event.getArticleMap().get("articleState"))) == ArticleState.PURCHASED) {
                mArticleMap.put("reloadWalletArticle", true);
            }
            updateView(Integer.parseInt(String.valueOf(event.getArticleMap().get("articleState"))));
        }
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent activityResultEvent) {
        if (activityResultEvent.getRequestCode() == 1) {
            // Only request code 1 is handled; each INSTALLING article whose id equals this one
            // (Object.equals, so the id types must match) gets its operation finished, cancelled
            // or failed. Other result codes are ignored.
            List<HashMap<String, Object>> articles = DataManager.getInstance().getArticlesByState(GameArticleState.INSTALLING);

            if (mArticleMap != null && articles != null && !articles.isEmpty()) {
                for (HashMap<String, Object> article : articles) {
                    if (mArticleMap.get("id").equals(article.get("id"))) {
                        GamesAnalyticsManager analyticsManager = GamesAnalyticsManager.getInstance();
                        switch (activityResultEvent.getResultCode()) {
                            case Activity.RESULT_OK:
                                Library.getStateManager().finishOperation(article, GameArticleState.INSTALLING);
                                analyticsManager.trackAndroidInstallerCallback(article, "Android Installer Success %s");
                                break;
                            case Activity.RESULT_CANCELED:
                                Library.getStateManager().cancelOperation(article, GameArticleState.INSTALLING);
                                analyticsManager.trackAndroidInstallerCallback(article, "Android Installer Cancel %s");
                                break;
                            case Activity.RESULT_FIRST_USER:
                                Library.getStateManager().failOperation(article, GameArticleState.INSTALLING);
                                Intent data = activityResultEvent.getData();

                                if (data != null && data.hasExtra("android.intent.extra.INSTALL_RESULT")) {
                                    // A missing code defaults to 0, which is outside the range
                                    // below and is tracked as a general failure.
                                    int error = data.getIntExtra("android.intent.extra.INSTALL_RESULT", 0);
                                    // -100..-109 are the installer's package parse failure codes
                                    if (error < -99 && error > -110) {
                                        analyticsManager.trackInstallPackageParseFailed(article);
                                    } else {
                                        analyticsManager.trackAndroidInstallerCallback(article, "Android Installer Failed %s");
                                    }
                                } else {
                                    analyticsManager.trackAndroidInstallerCallback(article, "Android Installer Failed %s");
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Events are received only while attached; onDetachedFromWindow unregisters, so a detached
     * view gets no progress or state updates.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerForEventBus(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unRegisterForEventBus(this);
    }

}
