/*
 * Builds the "my subscriptions" cell: a list of the user's owned subscriptions followed by
 * purchasable packages, all inflated into the subscriptions_layout container. setData copies
 * display flags from the cell's data map into fields and then calls addData. addData fetches owned
 * subscriptions from the settings manager and purchasable types from the flavor delegate, and
 * drops owned type ids from a copy of the purchasable map. It then inflates one row per owned
 * subscription and one per remaining package. Each row's helpers write derived values such as
 * status, formatted price and remaining days into the row's map before that map is handed to the
 * row's DynamicViewContainer.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Currency;
import com.quaravex.nitro.tools.SpannedHyperlink;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Besides the rows inside subscriptions_layout, the cell may hold one more direct child: the
 * owned-subscriptions empty view, which is tracked in a field so it can be removed later.
 */
public class RenderableCellMySubscriptions extends RenderableCellConstraintLayout {

    /**
     * String keys and values used to read the subscription and package maps; STATE is compared
     * with ACTIVE, and SUB_STATE with TAGGED_FOR_CANCEL, in the status logic.
     */
    public static final String STATE = "state";
    public static final String ACTIVE = "ACTIVE";
    /**
     * Key in the cell data, read in setUpPrice, that turns on the " / duration" suffix after a
     * price.
     */
    static public String CELL_SHOW_SUBSCRIPTION_PRICE_POSTFIX = "showSubscriptionPricePostfix";
    public static final String DURATION_UNIT = "durationUnit";
    public static final String DURATION_VALUE = "durationValue";
    public static final String TRIAL_END_DATE = "trialEndDate";
    public static final String STATUS = "status";
    public static final String TAGGED_FOR_CANCEL = "TAGGED_FOR_CANCEL";
    public static final String SUB_STATE = "subState";
    public static final String END_DATE = "endDate";

    /**
     * The last map given to setData; addData and setUpPrice read flags from it after the fields
     * have been set.
     */
    HashMap<String, Object> mData = null;
    /**
     * When true, addPackages adds no packages at all if the settings manager reports any active
     * subscription.
     */
    private boolean restrictIfSubscribed = false;
    /**
     * These two flags are assigned only in addData, and only when the matching list is empty;
     * addSubscriptions and addPackages read them to decide whether to inflate an empty view.
     */
    private boolean showOwnedSubscriptionsEmptyView = false;
    private boolean showPurchasableSubscriptionsEmptyView = false;
    /**
     * When false, setSubscriptionSeparator leaves each row's horizontal rule as the layout
     * inflated it.
     */
    private boolean needToShowSeparatorOnLastView = true;
    /**
     * Controls only the per-row cancel button; the deactivation block below the last row follows a
     * client-config value instead.
     */
    private boolean showSubscriptionDeactivationButton = true;
    private boolean showOwnedSubscriptions = true;
    private boolean showAvailableSubscriptions = true;
    /**
     * Lets a contingent subscription show its remaining-credit count even without package details;
     * see setSubscriptionRemainingCredit.
     */
    private boolean shouldShowRemainingCreditsForContingentSubscription = false;
    /**
     * Date pattern used for the end date shown on subscriptions tagged for cancellation.
     */
    private String expiredDateFormat;
    private boolean shouldHideDeactivationBlockOnCancelledSubscription; // hides the deactivation block on cancelled subscriptions
    /**
     * Kept so the next addData call can remove it. The purchasable empty view is not tracked,
     * because it goes into subscriptions_layout and removeAllViews clears it.
     */
    private View ownedSubscriptionsEmptyView;


   /**
    * Used as the inflation context for every row and empty view.
    */
   Context mContext;

    public RenderableCellMySubscriptions(Context context) {
        super(context);
        mContext = context;
        _init();
    }

    public RenderableCellMySubscriptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        _init();
    }

    public RenderableCellMySubscriptions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        _init();
    }

    /**
     * Called by all three constructors and currently does nothing.
     */
    private void _init() {
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        mData = data;
        // Each flag is read from a key path in the data, and the second argument is used when the
        // key is absent; only these two defaults and the ones below are true.
        restrictIfSubscribed = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "restrictIfSubscribed"), false);

        needToShowSeparatorOnLastView = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "needToShowSeparatorOnLastView"), true);

        showSubscriptionDeactivationButton = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "showSubscriptionDeactivationButton"), true);

        showOwnedSubscriptions = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "showOwnedSubscriptions"), true);

        showAvailableSubscriptions = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "showAvailableSubscriptions"), true);

        shouldShowRemainingCreditsForContingentSubscription = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "shouldShowRemainingCreditsForContingentSubscription"), false);

        // Falls back to the app's simple_date_output_format string when the data has no
        // expiredDateFormat.
        expiredDateFormat = Utils.getValue(data, "expiredDateFormat", getResources().getString(R.string.simple_date_output_format));

        shouldHideDeactivationBlockOnCancelledSubscription = Utils.getBooleanValue(Utils.getObjectForKeyPath(data, "shouldHideDeactivationBlockOnCancelledSubscription"), false);

        addData();

        super.setData(data);
    }

    private void addData() {
        HashMap<String, HashMap<String, Object>> subscriptions = null;
        // The container must exist in this cell's view hierarchy; if findViewById returned null,
        // the next line would throw.
        LinearLayout subscriptionsLayout = findViewById(R.id.subscriptions_layout);

        // Clearing first keeps repeated setData calls from stacking rows. The container stays
        // hidden until a helper adds rows and makes it visible.
        subscriptionsLayout.removeAllViews();
        subscriptionsLayout.setVisibility(GONE);
        // The owned empty view sits on the cell itself, so an earlier setData's one is removed
        // here.
        if (ownedSubscriptionsEmptyView != null) removeView(ownedSubscriptionsEmptyView);

        // When owned subscriptions are hidden, an empty map takes their place. The removal loop
        // then does nothing, and addSubscriptions takes its empty branch.
        if (showOwnedSubscriptions) {
            subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptions.value();
        } else {
            subscriptions = new HashMap<>();
        }

        HashMap<String, HashMap<String, Object>> packages = NitroApplication.getInstance().getFlavorDelegate().getPurchasableSubscriptionTypes();

        HashMap<String, HashMap<String, Object>> clonedPackages = null;

        // The copy lets owned type ids be removed without changing the delegate's map. It stays
        // null when packages are hidden or none were returned, and addPackages treats null as
        // empty. HashMap's copy constructor is shallow, so the inner package maps are still
        // shared.
        if (packages != null && showAvailableSubscriptions) {
            clonedPackages = new HashMap<>(packages);
        }

        // When the settings manager returns null, no owned rows are built and neither empty-view
        // flag is set, but packages are still added below.
        if (subscriptions != null) {
            for (Map.Entry<String, HashMap<String, Object>> entry : subscriptions.entrySet()) {
                HashMap<String, Object> subscription = entry.getValue();

                if (clonedPackages != null) {
                    // The key is built by string concatenation, so an owned subscription whose
                    // typeId is the number 42 removes the package stored under "42". A missing
                    // typeId removes the key "null".
                    clonedPackages.remove("" + subscription.get("typeId"));
                }
            }

            // The empty-view flags come from the cell data only when the matching list really is
            // empty.
            if (showOwnedSubscriptions && subscriptions.isEmpty()) {
                showOwnedSubscriptionsEmptyView = Utils.getBooleanValue(Utils.getObjectForKeyPath(mData, "showOwnedSubscriptionsEmptyView"), false);
            }

            if (showAvailableSubscriptions && (packages == null || packages.isEmpty())) {
                showPurchasableSubscriptionsEmptyView = Utils.getBooleanValue(Utils.getObjectForKeyPath(mData, "showPurchasableSubscriptionsEmptyView"), false);
            }

            // The full, uncopied package map is passed on, so owned rows can still look up the
            // name and category of types that were removed from the copy.
            addSubscriptions(subscriptionsLayout, subscriptions, packages);
        }

        // The flavor delegate decides whether the package section appears at all, regardless of
        // showAvailableSubscriptions.
        if (NitroApplication.getInstance().getFlavorDelegate().showSubscriptionPackages()) {
            addPackages(subscriptionsLayout, clonedPackages);
        }
    }

    /**
     * Rows follow HashMap iteration order, which is not defined. index counts rows so that the
     * separator and the deactivation block can tell which row is last.
     */
    private void addSubscriptions(LinearLayout subscriptionsLayout, HashMap<String, HashMap<String, Object>> ownedSubscriptions, HashMap<String, HashMap<String, Object>> availableSubscriptions) {

        // A null or empty map returns before the container is made visible, adding the owned empty
        // view only if the flag was set.
        if (ownedSubscriptions == null || ownedSubscriptions.size() == 0) {
            if (showOwnedSubscriptionsEmptyView) {
                showOwnedSubscriptionsEmptyView();
            }
            return;
        }

        subscriptionsLayout.setVisibility(VISIBLE);

        int index = 0;
        for (Map.Entry<String, HashMap<String, Object>> entry : ownedSubscriptions.entrySet()) {
            HashMap<String, Object> subscription = entry.getValue();
            // Package details are found by the typeId turned into a string, matching the key
            // format used in addData.
            HashMap<String, Object> packageDetail = availableSubscriptions != null ? availableSubscriptions.get("" + subscription.get("typeId")) : null;

            View view = LayoutInflater.from(mContext).inflate(R.layout.subscription_list_item, subscriptionsLayout, false);
            DynamicViewContainer contentView = view.findViewById(R.id.content_view);


            // A package name takes precedence over the subscription's own name when the matching
            // package has one.
            if (packageDetail != null && packageDetail.get("name") != null) {
                subscription.put("name", packageDetail.get("name"));
            }

            // These helpers put keys such as STATUS, priceFormatted, endDateFormatted and
            // remainingDays into the subscription map. They must run before contentView.setData,
            // which receives that map.
            setSubscriptionPrice(subscription, view);
            setSubscriptionExpiryDate(subscription, view);
            setSubscriptionStatus(subscription, view);
            setSubscriptionRemainingCredit(subscription, packageDetail, view);
            setSubscriptionRemainingDays(subscription, view);
            setSubscriptionImage(subscription, view);
            setSubscriptionCancelButton(subscription, view);
            setSubscriptionStatusButton(subscription, view);
            setSubscriptionRestoreButton(subscription, view);
            setSubscriptionSeparator(ownedSubscriptions.size(), index, view);

            // The deactivation block is handled only when the client-config value
            // showSubscriptionDeactivationButton is not true, and only for the final row.
            if (!Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showSubscriptionDeactivationButton", "true")) && index == ownedSubscriptions.size() - 1) {
                setSubscriptionDeactivationBlock(ownedSubscriptions.size(), index, view, subscription);
            }

            contentView.setData(subscription);
            subscriptionsLayout.addView(view);

            index++;
        }
    }

    private void setSubscriptionImage(HashMap<String, Object> subscription, View view) {
        NitroApplication.getInstance().getFlavorDelegate().setSubscriptionImage(subscription, view);
    }

    private void setSubscriptionStatusButton(HashMap<String, Object> subscription, View view) {
        NitroApplication.getInstance().getFlavorDelegate().setSubscriptionStatusButton(subscription, view);
    }

    /**
     * The first branch shows the container with a translated count from
     * Subscription.getContingentsAmount. In the second branch the container is shown, then hidden
     * again for any category except "CONTINGENT": "STANDARD" or an unknown value gives GONE, while
     * "CONTINGENT" stays visible. With neither condition met, the container keeps its inflated
     * visibility.
     */
    private void setSubscriptionRemainingCredit(HashMap subscription, HashMap packageDetail, View view) {
        ViewGroup remainingCreditsContainer = view.findViewById(R.id.remainingCreditsContainer);
        if (shouldShowRemainingCreditsForContingentSubscription && Subscription.isContingentSubscription(subscription)) {
            remainingCreditsContainer.setVisibility(VISIBLE);
            DynamicTextView remainingCreditsLabel = view.findViewById(R.id.remainingCredits);

            remainingCreditsLabel.setContent(
                    NitroApplication.getInstance()
                            .getLocalizationManager()
                            .getTranslatedStringById(R.string.subscriptionsActivity_subscription_remaining_credit, Subscription.getContingentsAmount(subscription)));
        } else if (packageDetail != null && packageDetail.get("typeCategory") != null) {
            remainingCreditsContainer.setVisibility(VISIBLE);

            String typeCategory = String.valueOf(packageDetail.get("typeCategory"));
            switch (typeCategory) {
                case "CONTINGENT":
                    // do nothing here.
                    break;
                case "STANDARD":
                default:
                    ((ViewGroup) view.findViewById(R.id.remainingCreditsContainer)).setVisibility(GONE);
            }
        }
    }

    /**
     * A trial, shown by a TRIAL_END_DATE entry, or a missing price hides the label. Otherwise
     * priceFormatted is written only when subscriptionType is present and the price map is
     * non-empty; in the other cases the label stays visible and no price text is produced here.
     */
    private void setSubscriptionPrice(HashMap<String, Object> subscription, View view) {
        TextView priceLabel = view.findViewById(R.id.price);

        boolean hidePrice = subscription.get(TRIAL_END_DATE) != null || subscription.get("price") == null;
        if (hidePrice) {
            priceLabel.setVisibility(GONE);
            return;
        }

        HashMap<String, Object> priceDetails = (HashMap<String, Object>) subscription.get("price");
        HashMap<String, Object> subscriptionDetail = (HashMap<String, Object>) subscription.get("subscriptionType");

        if (subscriptionDetail == null) {
            return;
        } else {
            // Called for its effect on subscriptionDetail; its result is not used.
            Utils.attributesArrayToHashMap(subscriptionDetail);
        }

        if (priceDetails == null || priceDetails.size() == 0) return;

        // subscriptionDetail supplies the duration fields for the optional suffix, and the text is
        // stored under priceFormatted.
        setUpPrice(subscription, subscriptionDetail, priceDetails, "priceFormatted");
    }

    /**
     * Runs only when the in-app billing flow is off. It needs taggedForCancellation to be true and
     * an END_DATE. The end date goes through Utils.formatDate and Utils.parseDate with
     * expiredDateFormat, and the result is inserted into the translated subscription_expiry_format
     * string.
     */
    private void setSubscriptionExpiryDate(HashMap subscription, View view) {
        if(!NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
            TextView expiryDateLabel = view.findViewById(R.id.expiryDate);

            if (Utils.isTrue(subscription.get("taggedForCancellation")) && subscription.get(END_DATE) != null) {
                expiryDateLabel.setVisibility(VISIBLE);
                String endDateFormatted = Utils.parseDate(Utils.formatDate((String) subscription.get(END_DATE)), expiredDateFormat);
                subscription.put("endDateFormatted", String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_expiry_format), endDateFormatted));
            }
        }
    }

    /**
     * The "canceled" and "active" entries are cast to Boolean and unboxed, so they must hold
     * Booleans when reached; a canceled subscription also needs an END_DATE string. Dates are
     * compared as UTC millis against the current time. For example, canceled false with an
     * END_DATE of yesterday and billing off gives "expired".
     */
    private void setSubscriptionStatus(HashMap subscription, View view) {
        TextView statusLabel = view.findViewById(R.id.statusLabel);

        statusLabel.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status));

        long currentDate = Utils.getCurrentTimeInMillis();

        // Canceled but not yet past its end date: active trials hide the status label and read
        // "trial", other active ones read "active", and inactive ones read "inactive". Once past
        // the end date, the status is "cancelled".
        if ((Boolean) subscription.get("canceled")) {
            long endDate = Utils.formatUtcDate((String) subscription.get(END_DATE)).getTime();
            if (currentDate < endDate) {
                if((Boolean)subscription.get("active")){
                    if (subscription.get(TRIAL_END_DATE) != null) {
                        statusLabel.setVisibility(GONE);
                        subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_trial));
                    } else {
                        subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
                    }
                }else{
                    subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
                }
            } else {
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_cancelled));
            }
        } else if (subscription.get(END_DATE) != null && (currentDate >= Utils.formatUtcDate(subscription.get(END_DATE).toString()).getTime())){
            if(NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                if (subscription.get(SUB_STATE) != null && Objects.equals(subscription.get(SUB_STATE), TAGGED_FOR_CANCEL)) {
                    setInAppBillingStatus(subscription);
                } else {
                    subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
                }
            } else {
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_expired));
            }
        }else if ((Boolean) subscription.get("active")) {
            if (subscription.get(TRIAL_END_DATE) != null) {
                if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                    if (subscription.get(SUB_STATE) != null && Objects.equals(subscription.get(SUB_STATE), TAGGED_FOR_CANCEL)) {
                        setInAppBillingStatus(subscription);
                    } else {
                        subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
                    }
                } else {
                    statusLabel.setVisibility(GONE);
                    subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_trial));
                }
            } else if (subscription.get(SUB_STATE) != null && Objects.equals(subscription.get(SUB_STATE), TAGGED_FOR_CANCEL)) {
                if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                    setInAppBillingStatus(subscription);
                } else {
                    subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_cancelled));
                }
            } else {
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
            }
        } else {
            // The pending or inactive text is written first. With in-app billing, a
            // TAGGED_FOR_CANCEL sub-state then overwrites it with the billing wording.
            if (subscription.get(SUB_STATE) != null && "PENDING".equals(subscription.get(SUB_STATE))) {
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_pending));
            } else {
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
            }
            if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                if (subscription.get(SUB_STATE) != null && Objects.equals(subscription.get(SUB_STATE), TAGGED_FOR_CANCEL)) {
                    setInAppBillingStatus(subscription);
                }
            }
        }
    }

    /**
     * Chooses one of four strings: with or without an END_DATE, combined with whether STATE equals
     * "ACTIVE". When there is an end date, it goes through Utils.parseLocalizedDate and fills the
     * string's placeholder.
     */
    private void setInAppBillingStatus(HashMap subscription) {
        if (subscription.get(END_DATE) != null) {
            String endDateFormatted = Utils.parseLocalizedDate(Utils.formatDate((String) subscription.get(END_DATE)));
            if(Objects.equals(subscription.get(STATE), ACTIVE)) {
                subscription.put(STATUS, String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active_will_be_canceled_on_end_date), endDateFormatted));
            }else{
                subscription.put(STATUS, String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive_will_be_canceled_on_end_date), endDateFormatted));
            }
        } else {
            if(Objects.equals(subscription.get(STATE), ACTIVE)) {
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active_tagged_for_cancellation));
            }else{
                subscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive_tagged_for_cancellation));
            }
        }
    }

    private void setSubscriptionRemainingDays(HashMap<String, Object> subscription, View view) {
        // Only subscriptions with a TRIAL_END_DATE key get a remaining-days text.
        if(!subscription.containsKey(TRIAL_END_DATE))return;

        // Despite its name, trialEndDate holds the current time here; the block runs only while
        // now is before the trial end.
        long trialEndDate = Utils.getCurrentTimeInMillis();
        String trialEndDateString = (String)subscription.get(TRIAL_END_DATE);
        if(trialEndDate < Utils.formatUtcDate(trialEndDateString).getTime()){
            TextView remainingDaysLabel = view.findViewById(R.id.remainingDays);
            remainingDaysLabel.setVisibility(VISIBLE);

            int remainingDays = Utils.daysBetweenDates(new Date(), Utils.formatDate(trialEndDateString));
            String formatedDate = Utils.parseLocalizedDate(Utils.formatDate(trialEndDateString));
            // The plural resource is chosen by the day count and formatted with the count and the
            // date. The resulting string is then used as a name for a localized lookup, and that
            // text is formatted again with the count. For example, a trial ending in 3 days passes
            // 3 as both the quantity and the format argument.
            String key = getResources().getQuantityString(R.plurals.subscriptionsActivity_subscription_remainingDays_format, remainingDays, remainingDays, formatedDate);
            String formattedStringFromLocalisation = NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(key);
            String remainingDaysText = String.format(formattedStringFromLocalisation, remainingDays);
            subscription.put("remainingDays", remainingDaysText);
        }
    }

    /**
     * When the field flag is false, the button is hidden and left unconfigured. Otherwise its
     * label depends on the in-app billing flow, and the user manager is then given the button and
     * the subscription.
     */
    private void setSubscriptionCancelButton(HashMap subscription, View view) {
        Button cancelButton = view.findViewById(R.id.subscription_cancelButton);

        if (!showSubscriptionDeactivationButton) {
            cancelButton.setVisibility(GONE);
            return;
        }
        if(NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()){
            cancelButton.setText( LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_manage_subscription));
        }else{
            cancelButton.setText( LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_cancel));
        }
        NitroApplication.getInstance().getUserManager().setSubscriptionCancelButton(cancelButton, subscription);
    }

    private void setSubscriptionRestoreButton(HashMap subscription, View view) {
        Button restoreButton = view.findViewById(R.id.subscription_restoreButton);

        restoreButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_restore));

        // Visible only when the feature is enabled, the subscription is tagged for cancellation
        // and still active, and the in-app billing flow is off.
        boolean showRestoreButton
                = NitroApplication.getInstance().getSettingsManager().isFeatureEnabled("showRestoreSubscriptionButton", false)
                && Utils.isTrue(subscription.get("taggedForCancellation"))
                && Utils.isTrue(subscription.get("active"))
                && !NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled();

        restoreButton.setVisibility(showRestoreButton ? VISIBLE : GONE);

        // The listener is attached even when the button is hidden. A click reads the
        // subscription's "id", so that entry must be present by then.
        restoreButton.setOnClickListener(
                (view1) -> NitroApplication.getInstance().getFlavorDelegate().restoreSubscription(subscription.get("id").toString())
        );
    }

    /**
     * When the flag is on, only the last row shows its rule. With 3 rows, indices 0 and 1 get GONE
     * and index 2 gets VISIBLE.
     */
    private void setSubscriptionSeparator(int numberOfRows, int index, View parentView) {
        boolean isLastRow = index == (numberOfRows - 1);
        View horizontalRule = parentView.findViewById(R.id.horizontalRule);

        if (!needToShowSeparatorOnLastView) return;

        if (!isLastRow) {
            horizontalRule.setVisibility(GONE);
        } else {
            horizontalRule.setVisibility(VISIBLE);
        }
    }

    /**
     * On the last row the block is hidden for a subscription tagged for cancellation that has an
     * END_DATE, when the cell asks for that. Otherwise the translated HTML message is set through
     * SpannedHyperlink and the block is shown.
     */
    private void setSubscriptionDeactivationBlock(int numberOfRows, int index, View parentView, HashMap<String, Object> subscription) {
        LinearLayout deactivationBlock = (LinearLayout) parentView.findViewById(R.id.deactivationBlock);
        boolean isLastRow = index == (numberOfRows - 1);

        if (!isLastRow) {
            deactivationBlock.setVisibility(GONE);
        } else {
            boolean isCancelledSubscription = Utils.isTrue(subscription.get("taggedForCancellation")) && subscription.get(END_DATE) != null;
            if (shouldHideDeactivationBlockOnCancelledSubscription && isCancelledSubscription) {
                deactivationBlock.setVisibility(GONE);
            } else {
               DynamicTextView deactivationMessage = deactivationBlock.findViewById(R.id.deactivationMessage);

                deactivationMessage.setContent(SpannedHyperlink.fromHtml(LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.subscriptionsActivity_subscription_deactivation_message)));

                deactivationBlock.setVisibility(VISIBLE);
            }
        }
    }

    private void addPackages(LinearLayout subscriptionsLayout, HashMap<String, HashMap<String, Object>> packages) {
        // A user with any active subscription sees neither packages nor the purchasable empty view
        // when restrictIfSubscribed is set.
        if (this.restrictIfSubscribed) {
            HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.value();
            if (subscriptions != null && subscriptions.size() > 0) return;
        }

        // A null or empty map, including the null copy from addData, adds the empty view only if
        // its flag was set.
        if (packages == null || packages.size() == 0) {
            if (showPurchasableSubscriptionsEmptyView) {
                showPurchasableSubscriptionsEmptyView(subscriptionsLayout);
            }
            return;
        }

        subscriptionsLayout.setVisibility(VISIBLE);
        // The package maps are the shared inner maps from the delegate's result, so the put calls
        // below change those maps as well.
        for (HashMap<String, Object> packageDetail : packages.values()) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.package_list_item, subscriptionsLayout, false);
            DynamicViewContainer contentView = (DynamicViewContainer) view.findViewById(R.id.content_view);


            NitroApplication.getInstance().getFlavorDelegate().setPackageImage(packageDetail, view);

            Button packageBuyButton = view.findViewById(R.id.packageListItem_buy);

            NitroApplication.getInstance().getFlavorDelegate().setupSubscriptionBuyButton(packageBuyButton, packageDetail);

            if (getResources().getBoolean(R.bool.addLabelToSubscriptionDescription)) {
                // The optional nameFormatted inserts the package name into a translated title
                // format, as enabled by a boolean resource.
                packageDetail.put(
                        "nameFormatted",
                        String.format(
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptions_activity_package_description_title_format),
                                packageDetail.get("name")
                        )
                );
            }

            // The package's own id is copied under subscriptionTypeId, so the row's bound data
            // carries it under that name as well.
            packageDetail.put("subscriptionTypeId", packageDetail.get("id"));

            Utils.attributesArrayToHashMap(packageDetail);

            if (packageDetail.get("subscriptionTypePrice") != null) {
                HashMap<String, Object> priceDetails = (HashMap<String, Object>) packageDetail.get("subscriptionTypePrice");

                if (priceDetails != null && priceDetails.size() != 0) {
                    // The package map acts as both target and duration source. The formatted text
                    // is stored under "price", while the raw amount and currency stay under
                    // subscriptionTypePrice.
                    setUpPrice(packageDetail, packageDetail, priceDetails, "price");
                }
            }

            // Set after setupSubscriptionBuyButton, so this is the listener in effect, because a
            // view keeps only one click listener.
            packageBuyButton.setOnClickListener(v -> Library.handleClick(getContext(), "my_subscriptions_buy_subscription", packageBuyButton, packageDetail));

            contentView.setData(packageDetail);
            subscriptionsLayout.addView(view);
        }
    }

    /**
     * The "amount" entry must be a numeric string, because the BigDecimal constructor throws on
     * null or malformed text. The suffix needs the cell flag, a DURATION_UNIT entry and a
     * non-empty translated duration. With a translated duration of "month", the result is
     * formattedPrice followed by " / month"; without a duration, a single trailing space follows
     * the price.
     */
    private void setUpPrice(HashMap<String, Object> subscription, HashMap<String, Object> subscriptionDetail, HashMap<String, Object> priceDetails, String priceFormattedKey) {
        boolean shouldShowSubscriptionPricePostfix = Utils.getBooleanValue(mData, CELL_SHOW_SUBSCRIPTION_PRICE_POSTFIX, false) && subscriptionDetail.containsKey(DURATION_UNIT);

        String formattedPrice = Utils.composePriceText(
                new BigDecimal((String) priceDetails.get("amount")),
                Currency.valueOfSafe((String) priceDetails.get("currency"))
        );

        String translatedSubscriptionDuration = Subscription.getTranslatedSubscriptionDuration(subscriptionDetail);

        if (shouldShowSubscriptionPricePostfix && !TextUtils.isEmpty(translatedSubscriptionDuration)) {
            subscription.put(priceFormattedKey, String.format("%s / " + translatedSubscriptionDuration, formattedPrice));
        } else {
            subscription.put(priceFormattedKey, String.format("%s ", formattedPrice));
        }
    }

    /**
     * The view is inflated against the cell for its layout parameters and added to the cell
     * itself, not to the list container. The reference is kept so addData can remove it on the
     * next call.
     */
    private void showOwnedSubscriptionsEmptyView() {
        View emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_my_subscription, this, false);
        TextView titleView = emptyView.findViewById(R.id.title);
        TextView subtitleView = emptyView.findViewById(R.id.subtitle);

        titleView.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.my_subscription_empty_title));
        subtitleView.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.my_subscription_empty_subtitle));

        addView(emptyView);
        ownedSubscriptionsEmptyView = emptyView;
    }

    /**
     * The view goes into the list container, so the next addData call clears it through
     * removeAllViews.
     */
    private void showPurchasableSubscriptionsEmptyView(LinearLayout subscriptionsLayout) {
        View emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_purchasable_subscription, subscriptionsLayout, false);
        TextView desctiptionView = emptyView.findViewById(R.id.description);

        desctiptionView.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.purchasable_subscription_empty_description));

        subscriptionsLayout.addView(emptyView);
    }

}
