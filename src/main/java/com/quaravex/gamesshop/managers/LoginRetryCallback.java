/*
 * Login callback that resumes a game action which needed the user to be signed in. It stores the
 * context, view, data and click callback from the original click. After a successful login it
 * replays the click through the manager with those same values. On failure it only logs and
 * notifies the click callback.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

class LoginRetryCallback implements UserManager.LoginCallback {
    private final GamesApplicationManager manager;
    private final Context context;
    private final View view;
    private final HashMap data;
    private final Library.ClickCallback clickCallback;

    LoginRetryCallback(GamesApplicationManager manager, Context context, View view, HashMap data, Library.ClickCallback clickCallback) {
        this.manager = manager;
        this.context = context;
        this.view = view;
        this.data = data;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onLoginSucceeded(@NonNull String userName, @NonNull String password) {
        // The default success handling runs first, so the replay happens once the login has been
        // processed.
        UserManager.LoginCallback.super.onLoginSucceeded(userName, password);
        // Passes the original arguments unchanged, so the action continues as if the user had just
        // clicked it while signed in.
        manager.gameActionButtonClick(context, view, data, clickCallback);
    }

    @Override
    public void onLoginFailed(String message) {
        LoggerManager.debug("Failed to login: %s", message);
        Utils.notifyClickCallback(clickCallback);
    }
}
