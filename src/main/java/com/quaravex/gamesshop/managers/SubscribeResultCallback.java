/*
 * Subscribe callback that completes an article purchase. On success it shows the guide or the
 * activation popup, and that popup consumes the subscription using the id this callback receives.
 * Failure, login failure and cancellation first mark the click callback finished. They then show
 * the matching dialog or cancel the article's PURCHASING state.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;

import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

class SubscribeResultCallback implements UserManager.SubscribeCallback {
    private final GamesApplicationManager manager;
    private final HashMap articleData;
    private final Context context;
    private final Library.ClickCallback clickCallback;

    SubscribeResultCallback(GamesApplicationManager manager, Context context, HashMap articleData, Library.ClickCallback clickCallback) {
        this.manager = manager;
        this.context = context;
        this.articleData = articleData;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onSubscribeSucceeded(String subscriptionId, final String action) {
        // Consumes using the subscriptionId passed in, rather than the shared purchaseIdentifier.
        // It does not check contentType first.
        UserManager.ActivationPopupClickCallback callback = () -> manager.consumeSubscription(context, articleData, new SubscriptionIdMap(subscriptionId), clickCallback);
        Boolean wasShown = GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value();
        // The guide popup shows only when the config flag is on and the guide has not been shown.
        // Example: flag "true" with wasShown true gives false, so the activation popup appears.
        Boolean showUnknownSourcesPopups = Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showUnknownSourcesPopups", "false")) && (wasShown == null || !wasShown);
        if (showUnknownSourcesPopups)
            NitroApplication.getInstance().getUserManager().showSubscriptionActivatedGuidePopup(context, callback);
        else
            NitroApplication.getInstance().getUserManager().showActivationPopup(context, callback);
    }

    @Override
    public void onSubscribeFailed(String errorMessage) {
        // Every failure path calls isFinished first, so clickCallback must be non-null.
        clickCallback.isFinished();
        manager.showSubscriptionFailedDialog(context, errorMessage);
    }

    @Override
    public void onLoginFailed(String message) {
        clickCallback.isFinished();
        manager.showLoginFailedDialog(message, context);
    }

    @Override
    public void onCancelled() {
        clickCallback.isFinished();
        // Cancelling rolls the article back out of the PURCHASING state, so it is no longer shown
        // as being bought.
        Library.getStateManager().cancelOperation(articleData, ArticleState.PURCHASING);
    }
}
