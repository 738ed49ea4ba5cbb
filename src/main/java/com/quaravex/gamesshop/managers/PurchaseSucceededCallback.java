/*
 * Purchase callback. After a successful purchase it shows the activation popup, and when that
 * popup's callback runs it finishes the purchase flow. The flow consumes the subscription only
 * when result data exists and the article has a contentType, shows a success message, and asks
 * listeners to refresh subscriptions.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;

import com.quaravex.gamesshop.R;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.OperationCallback;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

class PurchaseSucceededCallback implements OperationCallback {
    private final GamesApplicationManager manager;
    private final HashMap articleData;
    private final Context context;
    private final Library.ClickCallback clickCallback;

    PurchaseSucceededCallback(GamesApplicationManager manager, HashMap articleData, Context context, Library.ClickCallback clickCallback) {
        this.manager = manager;
        this.articleData = articleData;
        this.context = context;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onSucceeded(HashMap<String, Object> data) {
        NitroApplication.getInstance().getUserManager().showActivationPopup(NitroApplication.getCurrentActivity(), () -> {
            // The result data must be non-null and the stored article data must carry contentType
            // before any consumption happens.
            if (data != null && articleData.containsKey("contentType")) {
                // The purchase result data, not articleData, is passed as the item to consume. The
                // identifier map reads purchaseIdentifier only when this callback runs.
                manager.consumeSubscription(context, data, new PurchaseSucceededIdentifierMap(), clickCallback);
                ApplicationManager.showMessage(R.string.purchaseSuccess_dialog_description, R.color.top_snack_bar_success);
            }
            // Posted even when consumption is skipped, so subscription lists refresh after every
            // successful purchase.
            EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
        });
    }
}
