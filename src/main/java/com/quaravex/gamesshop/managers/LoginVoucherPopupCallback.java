/*
 * Login callback that opens the voucher popup only after subscriptions have been refetched
 * following login. It registers a one-time observer, keyed by the manager, on the fetch-finished
 * property. When the property reports an update, the observer shows the popup with vertical
 * buttons and then removes itself. Login failure logs the message and notifies the click callback.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.EnumSet;
import java.util.HashMap;

class LoginVoucherPopupCallback implements UserManager.LoginCallback {
    private final GamesApplicationManager manager;
    private final Context context;
    private final Library.ClickCallback clickCallback;

    LoginVoucherPopupCallback(GamesApplicationManager manager, Context context, Library.ClickCallback clickCallback) {
        this.manager = manager;
        this.context = context;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onLoginSucceeded(@NonNull String userName, @NonNull String password) {
        UserManager.LoginCallback.super.onLoginSucceeded(userName, password);

        // Listens only for UPDATED notifications, so the popup waits for the subscription fetch
        // that follows login instead of showing at once.
        NitroApplication.getInstance().getSettingsManager().fetchSubscriptionsFinished.observe(manager, EnumSet.of(Property.NotificationFlag.UPDATED), flag -> {
            // Passes an empty data map, so the popup gets no article details.
            manager.showVoucherPopup(context, new HashMap<>(), NitroDialog.ButtonOrientation.VERTICAL, clickCallback);
            // Unregisters inside the handler so later subscription updates do not open the popup
            // again.
            NitroApplication.getInstance().getSettingsManager().fetchSubscriptionsFinished.removeObserver(manager);
        });
    }

    @Override
    public void onLoginFailed(String message) {
        LoggerManager.debug("Failed to login: %s", message);
        Utils.notifyClickCallback(clickCallback);
    }
}
