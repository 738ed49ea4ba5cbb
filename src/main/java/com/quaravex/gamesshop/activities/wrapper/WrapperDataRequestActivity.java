/*
 * Returns the user's subscription data to the app that started this activity for a result, but
 * only when one of that app's signing certificates has a hash code from a fixed set. onCreate runs
 * the caller check, and a match leads to sendResult, which calls the subscription endpoint. A 401
 * or 403 on a mobile network, with autologin enabled and the user not signed in, makes
 * performAutoLogin fetch new tokens and run sendResult once more with autologinHappened true. Each
 * path ends in sendEvent, which sets the activity result and finishes.
 */
package com.quaravex.gamesshop.activities.wrapper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.quaravex.gamesshop.managers.GamesAnalyticsManager;
import com.quaravex.gamesshop.managers.GamesSettingsManager;
import com.quaravex.gamesshop.managers.GamesUserManager;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.Utils;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * This activity retrieves the user's subscriptions and provides the result back to the calling wrapper app.
 * No login forms are shown here; the only login possible is autologin. If autologin could not be performed
 * either, the activity finishes with RESULT_CANCELED and no data.
 */

public class WrapperDataRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs each time onCreate is called, so the result is set and the activity finished before
        // any UI matters.
        provideTheData();
    }

    /**
     * getCallingPackage is only non-null when the activity was started for a result, so a plain
     * start gets RESULT_CANCELED at once.
     */
    private void provideTheData() {
        //checking signature of the caller!
        //only callers signed with one of the known keys get the data
        if(getCallingPackage() == null) {
            sendEvent(RESULT_CANCELED, null);
            return;
        }
        // A NameNotFoundException is only logged, and control falls through to the RESULT_CANCELED
        // at the end.
        try {
            Signature[] signatures = getSignatureUsingPackageName(getCallingPackage());
            if (signatures != null && signatures.length != 0) {
                // The first certificate whose hash code is in the list starts the data request,
                // and the return keeps the cancel below from also running.
                for (Signature signature : signatures) {
                    if (
                             signature.hashCode() == 2129226040
                            || signature.hashCode() == -1437377281
                            || signature.hashCode() == 1759171720
                            || signature.hashCode() == -988694674
                            || signature.hashCode() == 388643446
                            || signature.hashCode() == -1692423727
                            ) {
                        // false means no autologin has been tried yet, which allows exactly one
                        // autologin retry later.
                        sendResult(false);
                        return;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sendEvent(RESULT_CANCELED, null);
    }

    /**
     * Data is attached only for RESULT_OK with non-null data: "result" gets the access token as
     * read at send time, so after an autologin it is the refreshed one, and "extraData" gets the
     * response's toString. Canceled results carry an empty intent.
     */
    private void sendEvent(int event, @Nullable Object data) {
        Intent returnIntent = new Intent();
        if(event == RESULT_OK && data != null) {
            returnIntent.putExtra("result", GamesSettingsManager.getInstance().accessToken.value());
            returnIntent.putExtra("extraData", data.toString());
        }
        setResult(event, returnIntent);
        finish();
    }

    private void sendResult(boolean autologinHappened) {
        String lcmMethodName = GamesUserManager.getInstance().getSubscriptionCallMethodName();
        List<String> contentTypes = GamesUserManager.getInstance().getSubscriptionCallContentTypes();
        APIManager.getInstance().performCall("lcm", lcmMethodName, (call, headers, response, error, statusCode) -> {
            // Success also needs a stored access token, because sendEvent puts that token under
            // "result".
            if ((statusCode == HttpURLConnection.HTTP_OK) && (response != null) && (GamesSettingsManager.getInstance().accessToken.value() != null)) {
                sendEvent(RESULT_OK, response);
            } else {
                // Example: the first call returns 401 and autologin succeeds, so sendResult(true)
                // runs; if that second call also returns 401, autologinHappened is true and the
                // caller gets RESULT_CANCELED, so there is never a second autologin.
                if (((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (statusCode == HttpURLConnection.HTTP_FORBIDDEN)) &&
                        Utils.isOnMobileNetwork() && GamesSettingsManager.getInstance().autoLoginEnabled() &&
                        ((GamesSettingsManager.getInstance().signedIn.value() == null) ||
                       !GamesSettingsManager.getInstance().signedIn.value())) {

                        if (!autologinHappened) {
                            performAutoLogin();
                            return;
                        }
                    }
                    sendEvent(RESULT_CANCELED, null);
                }
            }
            , contentTypes, NitroApplication.getInstance().getSettingsManager().getLocale().toString());
    }

    /**
     * Sends the current access token with "APP". Only a 200 whose JSON has both accessToken and
     * refreshToken stores the tokens and retries; any other reply is tracked as a failure and
     * cancels.
     */
    private void performAutoLogin() {
        APIManager.getInstance().performCall("lcm", "autologin", (call, headers, response, error, statusCode) -> {
            // The cast runs before the null check, but a null response casts to null and is then
            // rejected by the response check.
            JsonObject json = (JsonObject) response;
            if (statusCode == HttpURLConnection.HTTP_OK && response != null
                    && Utils.containsKey(json, "accessToken") && Utils.containsKey(json, "refreshToken")) {
                GamesAnalyticsManager.getInstance().trackPageEvent("Event Login", "Auto Login Success");
                GamesSettingsManager.getInstance().updateAuthorizationTokens(
                        json.get("accessToken").getAsString(),
                        json.get("refreshToken").getAsString());
                sendResult(true);
            } else {
                GamesAnalyticsManager.getInstance().trackPageEvent("Event Login", "Auto Login Failed Login LCM Refresh Token");
                sendEvent(RESULT_CANCELED, null);
            }
        }, GamesSettingsManager.getInstance().accessToken.value(), "APP");
    }

    /**
     * Returns null for an empty name, which provideTheData treats the same as no matching
     * certificate.
     */
    private Signature[] getSignatureUsingPackageName(String packageName) throws PackageManager.NameNotFoundException {
        if(TextUtils.isEmpty(packageName))
            return null;
        PackageInfo info = getPackageManager().getPackageInfo( String.valueOf(this.getCallingPackage()), PackageManager.GET_SIGNATURES);
        return info.signatures;
    }
}
