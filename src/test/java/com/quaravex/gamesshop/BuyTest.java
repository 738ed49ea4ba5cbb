package com.quaravex.gamesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.host.SignIn;

import backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game action button (sign-in first, expired subscription), the payment options,
 * single purchase with spending control and what follows it, getting a game through a
 * subscription and purchase-and-consume, the subscription upgrade. (The Play in-app
 * subscription is off here: AppConfig's enableInAppBilling is false; PlayBillingTest covers it.)
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class BuyTest {

    @Test
    public void signedOutGameButtonSignsInFirstThenGoesOnWithThePurchase() throws Exception {
        Device device = start();
        tap(device, "Not now");
        openGame(device, "Block Builder");
        tapAction(device);

        // in-app billing is off (AppConfig): the button asks for the sign-in page, then the tap goes on as the user's
        SignIn.withPassword(device, "player1", "secret1");
        assertEquals(Arrays.asList("Spending limit", "Buy now", "Set limit"), device.dialogTexts().subList(0, 3));
        assertTrue(BackendServer.requestLog().contains("GET /gatewayGames/v1/api/purchase/option/1002"));
    }

    @Test
    public void pricedGameIsOfferedSpendingControlThenDeclinedUnpaidAndDeliveredPaid() throws Exception {
        Device device = signedIn();
        openGame(device, "Block Builder");
        tapAction(device);
        assertEquals(Arrays.asList("Spending limit", "Buy now", "Set limit"), device.dialogTexts().subList(0, 3));
        device.click("Buy now");

        assertTrue(device.visibleTexts().contains("Something went wrong on the server, please try again later"));
        assertTrue(BackendServer.requestLog().containsAll(Arrays.asList("POST /lcm/payment/article", "PUT /api/userdata")));
        assertEquals("€2.99", actionText(device));

        BackendServer.current().setBillingPaid(true);
        tapAction(device);
        device.click("Buy now");
        assertTrue(device.visibleTexts().contains("Thank you for your purchase"));
        assertTrue(BackendServer.requestLog().contains("POST /gatewayGames/v1/api/delivery/article"));
    }

    @Test
    public void purchasesBlockedByTheLimitAreConfirmedOnThePaymentPage() throws Exception {
        Device device = signedIn();
        openGame(device, "Block Builder");
        tapAction(device);
        device.click("Set limit");
        web(device, "dailyLimit", "0", "monthlyLimit", "");
        assertEquals("Purchases blocked", device.dialogTexts().get(0));
        device.click("Confirm purchase");
        // back on the payment page ends the pending purchase; the button starts it again
        top().onBackPressed();
        device.settle();
        assertFalse(device.visibleTexts().toString(), device.visibleTexts().contains("Pending"));
        assertEquals("€2.99", actionText(device));
        tapAction(device);
        device.click("Confirm purchase");
        web(device);
        assertTrue(device.visibleTexts().contains("Something went wrong on the server, please try again later"));

        BackendServer.current().setBillingPaid(true);
        tapAction(device);
        device.click("Confirm purchase");
        web(device);
        assertTrue(BackendServer.requestLog().containsAll(Arrays.asList("POST /lcm/web/payment/article/dialog", "POST /gatewayGames/v1/api/delivery/article")));
    }

    @Test
    public void dailyLimitPopupChangesTheLimitAndTheMonthlyLimitStopsThePurchase() throws Exception {
        Device device = signedIn();
        openGame(device, "Block Builder");
        tapAction(device);
        device.click("Set limit");
        web(device, "dailyLimit", "1.00", "monthlyLimit", "");
        assertEquals("Daily limit reached", device.dialogTexts().get(0));
        link(device, "link://popup?clickUrl=app://GamesUserManager.showSpendingLimitView");
        web(device, "dailyLimit", "", "monthlyLimit", "1.00");

        assertEquals("Monthly limit reached", device.dialogTexts().get(0));
        device.click("OK");
        assertEquals(2, Collections.frequency(BackendServer.requestLog(), "POST /lcm/payment/article"));
        assertEquals("€2.99", actionText(device));
    }

    @Test
    public void flatSubscriberGetsAFlatGameThroughTheSubscription() throws Exception {
        Device device = start();
        BackendServer.current().setBillingPaid(true);
        tap(device, "Subscribe");
        web(device, "username", "player1", "password", "secret1");
        assertEquals("Subscription active", device.dialogTexts().get(0));
        device.click("OK");

        openGame(device, "Turbo Street");
        assertEquals("Install", actionText(device));
        tapAction(device);
        assertEquals("Installing games", device.dialogTexts().get(0));
        device.click("OK");
        assertTrue(BackendServer.requestLog().containsAll(Arrays.asList("POST /lcm/subscription/consumption", "POST /gatewayGames/v1/api/delivery/article")));
    }

    @Test
    public void threePackCreditsRunOutThenTheUpgradeIsOffered() throws Exception {
        Device device = signedIn();
        BackendServer.current().setBillingPaid(true);
        menu(device, "My subscriptions");
        device.click("Subscribe");
        device.click("Subscribe");
        assertEquals("Already subscribed", device.dialogTexts().get(0));
        device.click("OK");
        device.back();
        for (String game : new String[] {"Dungeon Dash", "Turbo Street", "Robot Arena"}) {
            openGame(device, game);
            assertEquals(game, "1 credits", actionText(device));
            tapAction(device);
            if (device.dialog() != null) {
                device.click("OK");
            }
            if (!game.equals("Turbo Street")) {
                device.back();
            }
        }
        assertEquals(3, Collections.frequency(BackendServer.requestLog(), "POST /lcm/subscription/consumption"));

        openGame(device, "Desert Drift");
        BackendServer.current().setBillingPaid(false);
        tapAction(device);
        assertEquals("Upgrade your subscription", device.dialogTexts().get(0));
        device.click("Upgrade");
        assertTrue(device.visibleTexts().contains("Something went wrong on the server, please try again later"));

        BackendServer.current().setBillingPaid(true);
        tapAction(device);
        device.click("Upgrade");
        assertEquals(2, BackendServer.requestLog().stream().filter(r -> r.matches("POST /lcm/subscription/\\d+/upgrade")).count());
        // in-app billing is off: the tap goes on with the upgraded subscription's options (this game is sold only)
        assertEquals("Spending limit", device.dialogTexts().get(0));
    }

    @Test
    public void expiredSubscriptionOffersToSubscribeAgain() throws Exception {
        Device device = start();
        BackendServer.current().setBillingPaid(true);
        tap(device, "Subscribe");
        web(device, "username", "player1", "password", "secret1");
        device.click("OK");
        openGame(device, "Sky Chess");
        tapAction(device);
        assertTrue(BackendServer.requestLog().contains("POST /gatewayGames/v1/api/delivery/online/article"));
        device.back();

        // the month ends unpaid: the subscription lapses, the game stays in the wallet
        BackendServer.current().setBillingPaid(false);
        BackendServer.current().endSubscriptionPeriods();
        openGame(device, "Sky Chess");
        tapAction(device);
        assertEquals(Arrays.asList("Subscription ended", "Cancel", "Subscribe"), device.dialogTexts());
        device.click("Subscribe");
        assertEquals("Subscription failed", device.dialogTexts().get(0));
        assertEquals(2, Collections.frequency(BackendServer.requestLog(), "POST /lcm/payment/subscription"));
    }

    @Test
    public void pausedSubscriptionCheckAnswersTheButtonOfAGameNotAvailableUnderTheSubscription() throws Exception {
        BackendServer.current().setClientConfig("showPausedSubscriptionDialog", "true");
        Device device = signedIn();
        openGame(device, "Color Lines");
        assertTrue("not yet released, yet the button answers", device.current().findViewById(R.id.actionButton).isEnabled());
        tapAction(device);

        assertEquals(Arrays.asList("Subscription failed", "Close"), device.dialogTexts());
        assertTrue(message(), message().contains("Your subscription is not active"));
        assertFalse(BackendServer.requestLog().toString(), BackendServer.requestLog().stream().anyMatch(r -> r.startsWith("POST /lcm/payment/") || r.endsWith("/consumption")));
    }

    @Test
    public void paymentOptionsOfferTheGameAndAPackThatIsBoughtAndUsedAtOnce() throws Exception {
        Device device = signedIn();
        openGame(device, "Turbo Street");
        tapAction(device);
        List<String> options = device.dialogTexts();
        assertEquals(Arrays.asList("Payment options", "Turbo Street"), options.subList(0, 2));
        assertTrue(options.toString(), options.containsAll(Arrays.asList("Games 3-Pack", "Games Flat")));

        // the first row (the 3-Pack) is bought and used for this game at once (purchaseFlow SUBSCRIPTION_CONSUMPTION)
        tap(device, "Subscribe");
        assertTrue(device.visibleTexts().contains("Your subscription is not active"));
        assertEquals("Install", actionText(device));

        BackendServer.current().setBillingPaid(true);
        tapAction(device);
        tap(device, "Subscribe");
        assertEquals(Arrays.asList("Subscription active", "OK"), device.dialogTexts());
        device.click("OK");
        assertTrue(BackendServer.requestLog().containsAll(Arrays.asList("POST /lcm/subscription/consumption", "POST /gatewayGames/v1/api/delivery/article")));
    }

    // ---------------------------------------------------------------- the host's part and the user's steps

    /** Launches the app to the home screen and declines the privacy popup; the promo popup stays. */
    static Device start() {
        Device device = Device.launch();
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(device));
        device.click("Decline");
        return device;
    }

    /**
     * The dialog on top: the latest shown that still shows. Device.dialog() is the latest one only, so
     * it misses a popup under a dismissed one (the promo popup under the privacy popup, the voucher
     * popup under its loading dialog).
     */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The message of the dialog on top (a page in its message WebView). */
    static String message() {
        return shadowOf((WebView) top().findViewById(R.id.web_view_message)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the text in the dialog on top, a button first where the title says the same. */
    static void tap(Device device, String button) {
        for (boolean clickable : new boolean[] {true, false}) {
            for (TextView text : findAll(top().getWindow().getDecorView(), TextView.class)) {
                if (button.equals(String.valueOf(text.getText()).trim()) && (text.isClickable() || !clickable)) {
                    device.click(text);
                    return;
                }
            }
        }
        throw new AssertionError("the dialog on top shows no " + button);
    }

    /** Home, promo popup closed, signed in as player1 through the sign-in page. */
    static Device signedIn() throws Exception {
        Device device = start();
        tap(device, "Not now");
        device.click("Sign in");
        web(device, "username", "player1", "password", "secret1");
        return device;
    }

    static void openGame(Device device, String title) {
        device.click(title);
        device.waitFor("the game details of " + title, () -> device.current() instanceof RenderableGamesDetailsActivity
                && device.current().findViewById(R.id.actionButton) != null && device.current().findViewById(R.id.actionButton).isShown());
    }

    static void tapAction(Device device) {
        device.click(device.current().findViewById(R.id.actionButton));
    }

    static String actionText(Device device) {
        return String.valueOf(((TextView) device.current().findViewById(R.id.actionButton)).getText());
    }

    /** Opens the navigation drawer with its button and taps the item; the frames the drawer slides in are drawn here. */
    static void menu(Device device, String item) {
        Toolbar toolbar = device.current().findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) device.current().findViewById(R.id.dynamic_navigation_view).getParent();
        for (int i = 0; i < toolbar.getChildCount() && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                device.click(toolbar.getChildAt(i));
            }
        }
        frames(drawer);
        device.settle().click(item);
        frames(drawer);
    }

    /** The frames in which the drawer slides (Robolectric draws none, so nothing scrolls it). */
    private static void frames(DrawerLayout drawer) {
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The user's part on the stand-in page in the dialog on top: its form is sent with the given fields (name, value...). */
    static void web(Device device, String... fields) {
        Map<String, String> typed = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            typed.put(fields[i], fields[i + 1]);
        }
        assertNotNull("the page answers with a redirect", SignIn.submit(device, typed));
    }

    /** The user scrolls the lists of the screen to their ends. */
    static void scrollDown(Device device) {
        for (RecyclerView list : findAll(device.current().getWindow().getDecorView(), RecyclerView.class)) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
        device.settle();
    }

    /** The user taps the link in the message of the top dialog; the page's script hands its href to the bridge (Robolectric runs no script). */
    static void link(Device device, String href) throws Exception {
        Object bridge = shadowOf((WebView) top().findViewById(R.id.web_view_message)).getJavascriptInterface("mDelegate");
        java.lang.reflect.Method onAnyClick = bridge.getClass().getMethod("onAnyClick", String.class, String.class);
        onAnyClick.setAccessible(true);
        onAnyClick.invoke(bridge, "link", href);
        device.settle();
    }

    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
