/*
 * Login callback that reloads the screen in the foreground once login succeeds. On failure it logs
 * the message and notifies the click callback, so the caller's click handling can finish.
 */
package com.quaravex.gamesshop.managers;

import androidx.annotation.NonNull;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

class LoginRefreshCallback implements UserManager.LoginCallback {
    private final GamesApplicationManager manager;
    private final Library.ClickCallback clickCallback;

    LoginRefreshCallback(GamesApplicationManager manager, Library.ClickCallback clickCallback) {
        this.manager = manager;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onLoginSucceeded(@NonNull String userName, @NonNull String password) {
        // Runs the interface's default success handling before the refresh.
        UserManager.LoginCallback.super.onLoginSucceeded(userName, password);
        RenderableActivity currentActivity = NitroApplication.getCurrentActivity();
        // If no activity is in the foreground, nothing is refreshed and the login result is simply
        // kept.
        if (currentActivity != null)
            currentActivity.refreshWithURL(true);
    }

    @Override
    public void onLoginFailed(String message) {
        LoggerManager.debug("Failed to login: %s", message);
        Utils.notifyClickCallback(clickCallback);
    }
}
