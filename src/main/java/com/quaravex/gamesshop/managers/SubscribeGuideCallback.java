/*
 * Subscribe callback that chooses which confirmation popup to show after a subscription succeeds.
 * Both popups share one callback. That callback consumes the subscription for the article when the
 * article has a contentType, and always posts a subscription-refresh event. The guide popup needs
 * the client-config flag to be on and the guide not yet shown, plus a per-call option in
 * finalData. Subscribe and login failures open the manager's failure dialogs.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

class SubscribeGuideCallback implements UserManager.SubscribeCallback {
    private final GamesApplicationManager manager;
    private final HashMap articleMap;
    private final Context context;
    private final Library.ClickCallback clickCallback;
    private final HashMap finalData;

    SubscribeGuideCallback(GamesApplicationManager manager, HashMap articleMap, Context context, Library.ClickCallback clickCallback, HashMap finalData) {
        this.manager = manager;
        this.articleMap = articleMap;
        this.context = context;
        this.clickCallback = clickCallback;
        this.finalData = finalData;
    }

    @Override
    public void onSubscribeSucceeded(String message, final String action) {
        // Runs once the user acts on whichever popup is shown. The consumed identifier is read
        // from the shared purchaseIdentifier at that moment.
        UserManager.ActivationPopupClickCallback callback = () -> {
            if (articleMap != null && articleMap.containsKey("contentType"))
                manager.consumeSubscription(context, articleMap, new SubscribeIdentifierMap(), clickCallback);
            EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
        };
        // A null value means the guide popup has never been recorded as shown.
        Boolean wasShown = GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value();
        // The config value is read as text with a "false" default, so a missing key turns the
        // guide off.
        Boolean showUnknownSourcesPopups = Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showUnknownSourcesPopups", "false"));
        // Example: with the flag on and wasShown null, a finalData without the key shows the
        // guide, the key set to true shows the guide, and the key set to false falls through to
        // the activation popup. If the key is present, its value must be a Boolean.
        if (showUnknownSourcesPopups && (wasShown == null || !wasShown) && !finalData.containsKey("showActivatedGuidePopupInMySubscriptions"))
            NitroApplication.getInstance().getUserManager().showSubscriptionActivatedGuidePopup(context, callback);
        else if (showUnknownSourcesPopups && (wasShown == null || !wasShown) && finalData.containsKey("showActivatedGuidePopupInMySubscriptions") && (Boolean) finalData.get("showActivatedGuidePopupInMySubscriptions"))
            NitroApplication.getInstance().getUserManager().showSubscriptionActivatedGuidePopup(context, callback);
        else
            NitroApplication.getInstance().getUserManager().showActivationPopup(context, callback);
    }

    @Override
    public void onSubscribeFailed(String errorMessage) {
        // The click callback is not notified here, only the failure dialog is shown.
        manager.showSubscriptionFailedDialog(context, errorMessage);
    }

    @Override
    public void onLoginFailed(String message) {
        // Login failure during subscribing shows the manager's login-failed dialog with the given
        // message.
        manager.showLoginFailedDialog(message, context);
    }
}
