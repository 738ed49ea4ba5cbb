/*
 * Adds games-shop settings to the shared settings manager. It lazily creates one shared instance,
 * loads the game-details navigation layout from a bundled JSON asset when constructed, and keeps a
 * persisted count of wallet items. The wallet count drives the empty-wallet check. That check,
 * together with the inherited sign-in, subscription and device-id values, is sent as extra headers
 * on each request built through buildHeaders.
 */
package com.quaravex.gamesshop.managers;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.quaravex.gamesshop.R;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.model.NavigationConfiguration;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import okhttp3.Request;

public class GamesSettingsManager extends SettingsManager {
    private static GamesSettingsManager sInstance;
    public static final String USE_VOUCHER_SUBSCRIPTION_FLOW = "useVoucherSubscriptionFlow";
    private JsonArray gameDetailsNavigationConfiguration;
    public final Property<Integer> walletItemsCount = new Property<>("walletItemsCount", null, true);
    public final Property<Boolean> showPromoPopup = new Property<>("promoPopup", null, true);

    /**
     * Synchronized, so concurrent first calls still create and share a single instance.
     */
    public static synchronized GamesSettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new GamesSettingsManager();
        }
        return sInstance;
    }

    public GamesSettingsManager() {
        // The asset must hold a top-level JSON array, because any other value fails this cast
        // during construction.
        gameDetailsNavigationConfiguration = (JsonArray) Utils.readAssetFile("GameDetailsNavigationConfiguration.json", true);
    }

    @Nullable
    public String getGamesGatewayKey() {
        return getGatewayKey("gatewayGames");
    }

    /**
     * Each call wraps the same loaded array in a fresh NavigationConfiguration.
     */
    public NavigationConfiguration getGameDetailsNavigationConfiguration() {
        return new NavigationConfiguration(gameDetailsNavigationConfiguration);
    }

    public boolean isWalletEmpty() {
        // A count that was never set (null) counts as empty, the same as zero.
        return walletItemsCount.value() == null || walletItemsCount.value() == 0;
    }

    public void updateWallet() {
        // Adds one item per call, so null becomes 1 and 3 becomes 4.
        walletItemsCount.setValue(walletItemsCount.value() != null ? walletItemsCount.value() + 1 : 1);
    }

    @Override
    public void buildHeaders(Request.Builder builder, Request request){
        super.buildHeaders(builder, request);
        // Booleans are sent as text, so the server sees "true" or "false" rather than a typed
        // value.
        builder.header("loggedIn", String.valueOf(signedIn.value()));
        builder.header("subscribed", String.valueOf(subscribed.value()));
        builder.header("walletEmpty", String.valueOf(isWalletEmpty()));
        builder.header("X-Mm-UserAgent", getUserAgent());
        // TextUtils.isEmpty treats null as empty, so this header is left out until a device id is
        // known.
        if(!TextUtils.isEmpty(deviceId.value())){
            builder.header("x-device-id-browsing", String.valueOf(deviceId.value()));
        }
    }

    @Override
    public String getAppName(){
        return getApplicationContext().getString(R.string.app_name);
    }

    @Override
    public String getDatabaseName(){
        return getApplicationContext().getString(R.string.app_database_name);
    }
}
