package com.quaravex.gamesshop.managers;

import androidx.annotation.NonNull;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.LoggerManager;

/**
 * Login callback of the "login and refresh" click: it ends the progress shown for the click once
 * the login is over, and after a successful login it reloads the current screen.
 */
public interface ProgressUIController extends UserManager.LoginCallback {

    /**
     * Called once the login succeeded or failed.
     */
    void onProgressFinished();

    @Override
    default void onLoginSucceeded(@NonNull String userToken, @NonNull String refreshToken) {
        UserManager.LoginCallback.super.onLoginSucceeded(userToken, refreshToken);
        onProgressFinished();
        RenderableActivity currentActivity = NitroApplication.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.refreshWithURL(true);
        }
    }

    @Override
    default void onLoginFailed(String error) {
        LoggerManager.debug("Failed to login: %s", error);
        onProgressFinished();
    }
}
