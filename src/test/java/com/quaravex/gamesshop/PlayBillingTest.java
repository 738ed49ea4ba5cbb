/*
 * Tests the paid subscription bought through Google Play on a Robolectric device, with in-app
 * billing switched on by InAppBillingApp. Each test first sets shared state on
 * BackendServer.current() and PlayStore, then drives the screens, and checks visible texts,
 * dialogs, the backend's request log and the last request bodies. Play and the shop are each
 * flipped from refusing to paying between attempts, so the outcome of each Subscribe tap depends
 * on the flags set before it. The helpers place a Play purchase outside the app and press
 * Subscribe within the row of one subscription type.
 */
package com.quaravex.gamesshop;

import static com.quaravex.gamesshop.BuyTest.actionText;
import static com.quaravex.gamesshop.BuyTest.menu;
import static com.quaravex.gamesshop.BuyTest.message;
import static com.quaravex.gamesshop.BuyTest.openGame;
import static com.quaravex.gamesshop.BuyTest.signedIn;
import static com.quaravex.gamesshop.BuyTest.start;
import static com.quaravex.gamesshop.BuyTest.tap;
import static com.quaravex.gamesshop.BuyTest.tapAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonElement;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.host.SignIn;

import backend.BackendServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Google Play in-app subscription: bought in Play from My subscriptions or a game's button,
 * verified with the shop, managed in Play, and restored at the start.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp", application = PlayBillingTest.InAppBillingApp.class)
public class PlayBillingTest {

    /** The app with AppConfig's enableInAppBilling turned on by test code before the app reads it. */
    public static class InAppBillingApp extends MainApplication {
        @Override
        public void onCreate() {
            // Every environment object under "API" in the local config gets the flag, so the
            // environment the app picks does not matter.
            for (Map.Entry<String, JsonElement> environment : getSettingsManager().getLocalAppConfig().getAsJsonObject("API").entrySet()) {
                environment.getValue().getAsJsonObject().addProperty("enableInAppBilling", true);
            }
            // The parent runs last so the flag is already in the config when the app reads it
            // during start-up.
            super.onCreate();
        }
    }

    @Test
    public void theFlatRateIsBoughtInPlayVerifiedAndManagedInPlay() throws Exception {
        // Type 201, bought here as Games Flat, is given payment_platform in_app so that its
        // purchase runs through Play.
        BackendServer.current().setSubscriptionTypeAttribute("201", "payment_platform", "in_app");
        Device device = signedIn();
        menu(device, "My subscriptions");

        // Play answers unpaid: nothing reaches the shop
        subscribe(device, "Games Flat");
        device.waitFor("the failure message", () -> device.visibleTexts().contains("Purchase failed"));
        // Play did not take the payment, so the app never asked the shop to verify it.
        assertFalse(BackendServer.requestLog().contains("POST /lcm/subscription/verify"));

        // Play takes the payment, the shop refuses to verify it: nothing is subscribed either
        PlayStore.setPaid(true);
        subscribe(device, "Games Flat");
        device.waitFor("the refusal", () -> device.dialog() != null && device.dialogTexts().contains("Subscription failed"));
        assertTrue(message().contains("The subscription could not be completed"));
        device.click("Close");

        // Only now do both Play and the shop accept, so this third attempt is the first that
        // activates the subscription.
        BackendServer.current().setBillingPaid(true);
        subscribe(device, "Games Flat");
        device.waitFor("the subscription", () -> device.visibleTexts().contains("Active"));
        // The verify body must carry a Play order id: "GPA." followed only by hex digits and
        // hyphens.
        assertTrue(BackendServer.lastBody("POST /lcm/subscription/verify").matches(".*\"orderId\":\"GPA\\.[-0-9a-f]+\".*"));
        assertTrue(device.visibleTexts().contains("Manage subscription"));

        device.click("Manage subscription");
        tap(device, "Manage");
        // The newest external intent is the one that Manage just sent out of the app.
        Intent play = device.externalIntents.get(device.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The link names the Play product games_flat_monthly and the app's package, so Play opens
        // that subscription.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=games_flat_monthly&package=com.quaravex.gamesshop",
                play.getDataString());
    }

    @Test
    public void aSignedOutUsersOnlineGameIsBoughtWithThePlaySubscriptionAfterSigningIn() throws Exception {
        BackendServer.current().setSubscriptionTypeAttribute("201", "payment_platform", "in_app");
        // All three flags are set before start(), so the purchase goes through as soon as the user
        // has signed in.
        BackendServer.current().setBillingPaid(true);
        PlayStore.setPaid(true);
        Device device = start();
        tap(device, "Not now");
        openGame(device, "Sky Chess");
        tapAction(device);

        SignIn.withPassword(device, "player1", "secret1");
        // The consumption request is sent only after a successful purchase, so waiting for it
        // covers verification too.
        device.waitFor("the game", () -> BackendServer.requestLog().contains("POST /lcm/subscription/consumption"));
        assertTrue(BackendServer.lastBody("POST /lcm/subscription/verify").contains("\"subscriptionTypeId\":\"201\""));
        device.waitFor("the game to play", () -> "Play online".equals(actionText(device)));
    }

    @Test
    public void aProductPlayDoesNotSellOrSellsInAnotherCurrencyIsNotBought() throws Exception {
        BackendServer.current().setSubscriptionTypeAttribute("201", "payment_platform", "in_app");
        // Type 201 points to a Play product that, as the expected message shows, Play does not
        // offer.
        BackendServer.current().setSubscriptionTypeAttribute("201", "GOOGLE_SUBSCRIPTION_ID", "games_flat_yearly");
        BackendServer.current().setSubscriptionTypeAttribute("202", "payment_platform", "in_app");
        PlayStore.setPaid(true);
        Device device = signedIn();
        menu(device, "My subscriptions");

        subscribe(device, "Games Flat");
        device.waitFor("the message", () -> device.visibleTexts().stream().anyMatch(t -> t.startsWith("In-app subscriptions are not available in")));

        // Play sells the 3-Pack in USD, the shop in EUR
        subscribe(device, "Games 3-Pack");
        // No text marks the end of this flow, so the test lets the device settle before reading
        // the message.
        device.settle();
        // The message is also the assertion text, so a failure shows what was actually displayed.
        assertTrue(message(), message().contains("Your subscription was bought in another country"));
        assertFalse(BackendServer.requestLog().contains("POST /lcm/subscription/verify"));
    }

    @Test
    public void aPlayPurchaseOnTheDeviceIsRestoredAtTheNextStartForAnAccountWithoutSubscription() throws Exception {
        BackendServer.current().setSubscriptionTypeAttribute("201", "payment_platform", "in_app");
        BackendServer.current().setBillingPaid(true);
        Device device = signedIn();
        // Play is set to pay only after sign-in, and the purchase is made outside the app, so the
        // shop is not told about it yet.
        PlayStore.setPaid(true);
        boughtInPlayBefore("games_flat_monthly");
        assertFalse(BackendServer.requestLog().contains("POST /lcm/subscription/verify"));

        // the user opens the app again from the launcher
        Application app = RuntimeEnvironment.getApplication();
        // Delivering the launcher intent acts as a fresh start, which runs the restore of the Play
        // purchase.
        device.deliver(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        device.waitFor("the verification", () -> BackendServer.requestLog().contains("POST /lcm/subscription/verify"));
        // The order id must come before subscriptionTypeId 201 in the body, which ties the Play
        // order to the shop's type.
        assertTrue(BackendServer.lastBody("POST /lcm/subscription/verify").matches(".*\"orderId\":\"GPA\\..*\"subscriptionTypeId\":\"201\".*"));
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(device));
        menu(device, "My subscriptions");
        assertTrue(device.visibleTexts().containsAll(Arrays.asList("Games Flat", "Active")));
    }

    /** The user bought the product in Play on this device before (with an earlier install of the app). */
    private static void boughtInPlayBefore(String sku) throws Exception {
        // A separate client with a listener that ignores results places the purchase without going
        // through any of the app's code.
        BillingClient play = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        play.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Idling the main looper lets the connection set-up finish before the billing flow is
        // launched.
        shadowOf(Looper.getMainLooper()).idle();
        // The product details are built from minimal JSON with only the product id and the type
        // "subs", and no activity is passed.
        play.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\"}")).build());
        // A second idle lets the purchase finish before the caller checks the request log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void subscribe(Device device, String type) {
        // The search goes from the type's label up to its parent row, so the Subscribe clicked is
        // the one for that type and not for another row.
        device.click(Device.findText((View) device.find(type).getParent(), "Subscribe"));
    }
}
