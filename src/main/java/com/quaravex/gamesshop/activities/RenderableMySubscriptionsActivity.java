/*
 * Shows the user's subscriptions as a renderer-built screen and keeps the status text in step with
 * the store's auto-renew flag. refreshSubscriptions rebuilds the root layout, records the
 * auto-renew flag of the first billing purchase, then chains fetchSubscriptions and
 * requestSubscriptions before initUI loads the screen's structure URL. On return from the
 * manage-subscription screen, actualizeSubscription rereads that flag. If it changed, the screen
 * shows a pending status and polls the backend with doubling delays until the first subscription's
 * subState differs or five polls pass. A "refresh_subscriptions" event reruns the whole refresh.
 */
package com.quaravex.gamesshop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesUserManager;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableFrameLayout;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableMySubscriptionsActivity extends RenderableActivity
{
    private RenderableFrameLayout mRootLayout;
    /**
     * Last known auto-renew flag of the first store purchase, compared with a fresh read after the
     * manage screen returns to detect a change.
     */
    private boolean googleSubscriptionAutoRenewingState;
    /**
     * Status text of the subscription before polling, shown again if polling gives up.
     */
    private String status = null;
    /**
     * First polling delay in milliseconds; it doubles after each poll that sees no change.
     */
    private static final long TIME_INTERVAL = 1500;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts as true, the same value getGoogleSubscriptionAutoRenewingState returns when there
        // are no purchases.
        googleSubscriptionAutoRenewingState = true;
        showBackButton();
        initDynamicRenderer();
        refreshSubscriptions();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Instead of updating in place, the activity finishes and starts again with the new
        // intent, so onCreate runs the full flow anew.
        finish();
        startActivity(intent);
    }

    private void refreshSubscriptions()
    {
        // A fresh root is inflated on every refresh, and initDynamicRenderer is called again so
        // the renderer works on this new layout.
        mRootLayout = (RenderableFrameLayout) LayoutInflater.from(this).inflate(Utils.getLayoutIdByName("renderable_frame_layout"), null, false);
        setContentView(mRootLayout);
        initDynamicRenderer();
        showProgressIndicator();

        // When in-app billing is off, the flag keeps its earlier value.
        if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled())
        {
            googleSubscriptionAutoRenewingState = getGoogleSubscriptionAutoRenewingState();
        }

        final UserManager.SubscriptionTypesListener subscriptionTypesListener = () -> initUI();
        // Two chained steps: once fetchSubscriptions completes, requestSubscriptions runs, and its
        // listener calls initUI to render the screen.
        GamesUserManager.getInstance().fetchSubscriptions(() -> GamesUserManager.getInstance().requestSubscriptions(this, subscriptionTypesListener));
    }

    private boolean getGoogleSubscriptionAutoRenewingState()
    {
        // Only the first purchase's raw JSON is read. A null or empty list gives true, and the
        // cast expects an "autoRenewing" boolean in that JSON.
        List purchases = NitroApplication.getInstance().getApplicationManager().getBillingManager().getPurchasesList();

        if (Objects.nonNull(purchases) && purchases.size() > 0)
        {
            Map purchase = Utils.toMap(((Purchase) purchases.get(0)).getOriginalJson());
            return (boolean) purchase.get("autoRenewing");
        }

        return true;
    }

    private void initUI()
    {
        String url = Utils.getStructureUrl("structureref", getString(R.string.structure_my_subscriptions_id));
        refreshWithURL(url, true, o -> {}, new Object[]{});
    }

    @Override
    protected String getScreenTitle()
    {
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.my_subscriptions_activity_title);
    }

    /**
     * EventBus delivers this on the main thread; events of any other type are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSubscriptionsEvent(NitroEvent nitroEvent)
    {
        if ("refresh_subscriptions".equals(nitroEvent.getEventType()))
        {
            refreshSubscriptions();
        }
    }

    public ArrayList<String> getStructureIds()
    {
        // The double-brace initializer makes an anonymous ArrayList subclass that holds the single
        // structure ID.
        return new ArrayList<String>()
        {{
            add(Utils.getStructureId(R.string.structure_my_subscriptions_id));
        }};
    }

    @Override
    public void renderURL(String url, HashMap map)
    {
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the manager's subscription-types listener so that it no longer points at this
        // destroyed activity.
        GamesUserManager.getInstance().setSubscriptionTypesListener(null);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for MANAGE_SUBSCRIPTION_REQUEST_CODE re-check the auto-renew state.
        if (requestCode == Subscription.MANAGE_SUBSCRIPTION_REQUEST_CODE)
        {
            actualizeSubscription();
        }
    }

    private void actualizeSubscription()
    {
        final boolean googleSubscriptionAutoRenewingStateUpdated = getGoogleSubscriptionAutoRenewingState();
        // Nothing happens unless the flag really changed, for example from a stored true to a
        // fresh false after auto-renew was turned off.
        if (googleSubscriptionAutoRenewingState != googleSubscriptionAutoRenewingStateUpdated)
        {
            googleSubscriptionAutoRenewingState = googleSubscriptionAutoRenewingStateUpdated;
            final HashMap subscription = getSubscription(NitroApplication.getInstance().getSettingsManager().subscriptions.value());

            if (Objects.nonNull(subscription))
            {
                final DynamicTextView subscriptionStatus = findViewById(R.id.status);
                subscriptionStatus.setText(LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_update_pending));

                if (subscription.containsKey("status"))
                {
                    // Kept so the original text can return if polling times out.
                    status = (String) subscription.get("status");
                }

                Handler refreshDelayHandler = new Handler();

                // Polls the subscriptions with a doubling delay until the sub-state changes or five attempts are made
                refreshDelayHandler.postDelayed(new Runnable()
                {
                    // Delay and counter are fields of this Runnable, so they carry over each time
                    // the same instance is posted again.
                    long interval = TIME_INTERVAL;
                    int callsCounter = 0;

                    @Override
                    public void run()
                    {
                        GamesUserManager.getInstance().refreshAllSubscriptions(
                                RenderableMySubscriptionsActivity.this,
                                () ->
                                {
                                    callsCounter++;
                                    HashMap updatedSubscription = getSubscription(NitroApplication.getInstance().getSettingsManager().subscriptions.value());
                                    // Success needs both the old and the new subState to be
                                    // non-null and different; the subscription variable here is
                                    // the snapshot taken before polling began.
                                    if (Objects.nonNull(updatedSubscription) && !Objects.isNull(subscription.get("subState")) &&
                                                    !Objects.isNull(updatedSubscription.get("subState")) &&
                                                    !Objects.equals(subscription.get("subState"), updatedSubscription.get("subState")))
                                    {
                                        updateSubscriptionStatus(updatedSubscription);
                                        subscriptionStatus.setText((String) updatedSubscription.get("status"));
                                    } else if (callsCounter >= 5)
                                    {
                                        subscriptionStatus.setText(status);
                                    } else
                                    {
                                        interval = interval * 2;
                                        // Inside the lambda, this refers to the enclosing
                                        // Runnable, so the same instance, with its counter and
                                        // delay, is posted again.
                                        refreshDelayHandler.postDelayed(this, interval);
                                    }
                                }
                        );
                    }
                }, TIME_INTERVAL);
            }
        }
    }

    /**
     * Returns whichever entry the HashMap iterator yields first, or null for a null or empty map.
     */
    private HashMap getSubscription(final HashMap<String, HashMap<String, Object>> subscriptions)
    {
        if (Objects.nonNull(subscriptions) && subscriptions.size() > 0)
        {
            return subscriptions.entrySet().iterator().next().getValue();
        }
        return null;
    }

    /**
     * Writes a localized "status" into the given map, which the poller then shows.
     * TAGGED_FOR_CANCEL is checked before state, so a tagged subscription never gets the plain
     * active or inactive text.
     */
    private void updateSubscriptionStatus(HashMap subscription)
    {
        if (Objects.nonNull(subscription.get("subState")) && Objects.equals(subscription.get("subState"), "TAGGED_FOR_CANCEL"))
        {
            setInAppBillingStatus(subscription);
        } else if (Objects.equals(subscription.get("state"), "ACTIVE"))
        {
            subscription.put("status", LocalizationManager.getInstance()
                    .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
        } else
        {
            subscription.put("status", LocalizationManager.getInstance()
                    .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
        }
    }

    private void setInAppBillingStatus(HashMap subscription)
    {
        // With an end date, the text embeds the reformatted, localized date. Without one, it only
        // says the subscription is tagged for cancellation, worded by whether its state is ACTIVE.
        if (Objects.nonNull(subscription.get("endDate")))
        {
            String endDate = Utils.parseLocalizedDate(Utils.formatDate((String) subscription.get("endDate")));
            if (Objects.equals(subscription.get("state"), "ACTIVE"))
            {
                subscription.put("status", String.format(LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active_will_be_canceled_on_end_date), endDate));
            } else
            {
                subscription.put("status", String.format(LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive_will_be_canceled_on_end_date), endDate));
            }
        } else
        {
            if (Objects.equals(subscription.get("state"), "ACTIVE"))
            {
                subscription.put("status", LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active_tagged_for_cancellation));
            } else
            {
                subscription.put("status", LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive_tagged_for_cancellation));
            }
        }
    }
}
