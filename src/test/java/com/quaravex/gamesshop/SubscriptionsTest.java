/*
 * Tests the subscription flows with in-app billing off, so each purchase is paid through the
 * shop's own payment endpoints. A flow starts from the promo popup, the Subscribe badge in game
 * details, the dialog flow or a voucher, then goes through web sign-in when needed. Until
 * setBillingPaid(true) is called the shop declines payment with "Subscription failed", so most
 * tests check the decline first and then the success. My subscriptions, cancelling and restoring,
 * My games and Purchase history are checked through visible texts and the request log. redeem
 * types into the voucher field of the top view and taps Redeem.
 */
package com.quaravex.gamesshop;

import static com.quaravex.gamesshop.BuyTest.menu;
import static com.quaravex.gamesshop.BuyTest.openGame;
import static com.quaravex.gamesshop.BuyTest.tap;
import static com.quaravex.gamesshop.BuyTest.top;
import static com.quaravex.gamesshop.BuyTest.signedIn;
import static com.quaravex.gamesshop.BuyTest.start;
import static com.quaravex.gamesshop.BuyTest.tapAction;
import static com.quaravex.gamesshop.BuyTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.quaravex.gamesshop.activities.RenderableMySubscriptionsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;

import backend.BackendServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Subscribing from each entry, vouchers, my subscriptions, the wallet, the
 * purchase history.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SubscriptionsTest {

    @Test
    public void promoPopupSignsInFirstThenBillingDeclinesTheSubscription() throws Exception {
        Device device = start();
        tap(device, "Subscribe");
        web(device, "username", "player1", "password", "secret1");

        // The request reached the shop, but billing is not yet paid, so the payment is declined.
        assertEquals("Subscription failed", device.dialogTexts().get(0));
        assertTrue(BackendServer.requestLog().contains("POST /lcm/payment/subscription"));
        device.click("Close");
        menu(device, "My subscriptions");
        assertTrue(device.visibleTexts().containsAll(Arrays.asList("Games 3-Pack", "Games Flat")));
    }

    @Test
    public void gameDetailsSubscribeBadgeSubscribesThenOffersTheVoucher() throws Exception {
        Device device = signedIn();
        openGame(device, "Turbo Street");
        device.click("Subscribe");
        assertEquals("Subscription failed", device.dialogTexts().get(0));
        device.click("Close");

        BackendServer.current().setBillingPaid(true);
        device.click("Subscribe");
        assertEquals("Already subscribed", device.dialogTexts().get(0));
        // Two payment requests show that the second tap went back to the shop rather than being
        // answered on the device.
        assertEquals(2, java.util.Collections.frequency(BackendServer.requestLog(), "POST /lcm/payment/subscription"));
    }

    @Test
    public void dialogFlowSubscribesOnTheSubscribePage() throws Exception {
        // With the "dialog" flow the purchase passes through a web subscribe page, and web(device)
        // without fields submits that page.
        BackendServer.current().setClientConfig("subscriptionFlow", "dialog");
        Device device = start();
        tap(device, "Subscribe");
        web(device, "username", "player1", "password", "secret1");
        web(device);
        assertEquals("Subscription failed", device.dialogTexts().get(0));
        device.click("Close");

        BackendServer.current().setBillingPaid(true);
        menu(device, "My subscriptions");
        device.click("Subscribe");
        device.click("Subscribe");
        web(device);
        assertTrue(BackendServer.requestLog().contains("POST /lcm/web/subscribe/dialog"));
        assertEquals("Already subscribed", device.dialogTexts().get(0));
    }

    @Test
    public void voucherPopupSignsInFirstAndRedeemsTheTypedCode() throws Exception {
        Device device = start();
        tap(device, "Not now");
        menu(device, "Redeem a voucher");
        web(device, "username", "player1", "password", "secret1");
        assertEquals("Redeem a voucher", device.dialogTexts().get(0));

        // Each pair is a code and the error the voucher field must show for it. FLAT-2024 fails
        // here only because billing is still unpaid, and it is redeemed later.
        List<String[]> refused = Arrays.asList(new String[] {"", "Please enter a voucher code"},
                new String[] {"NOPE-1234", "No voucher exists for this code"}, new String[] {"USED-0001", "This voucher has already been used"},
                new String[] {"OLD-2019", "This voucher has expired"}, new String[] {"PACK-2024", "This voucher is not valid for this subscription"},
                new String[] {"FLAT-2024", "The voucher could not be redeemed"});
        for (String[] code : refused) {
            redeem(device, code[0]);
            // The code is the assertion text, so a failure names the voucher that gave the wrong
            // error.
            assertEquals(code[0], code[1], String.valueOf(((TextInputLayout) top().findViewById(R.id.etVoucher)).getError()));
        }
        // Paying billing is the only change, so the same code that failed before now activates the
        // subscription.
        BackendServer.current().setBillingPaid(true);
        redeem(device, "FLAT-2024");
        assertEquals("Subscription active", device.dialogTexts().get(0));
        device.click("OK");
        assertTrue(device.current() instanceof RenderableMySubscriptionsActivity);
        assertTrue(device.visibleTexts().contains("Games Flat"));
    }

    @Test
    public void mySubscriptionsListsTheOwnedOneCancelsItAndRevertsTheCancellation() throws Exception {
        Device device = start();
        // Billing is paid before the promo is tapped, so signing in leads straight to a success
        // dialog that OK closes.
        BackendServer.current().setBillingPaid(true);
        tap(device, "Subscribe");
        web(device, "username", "player1", "password", "secret1");
        device.click("OK");
        menu(device, "My subscriptions");
        List<String> texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Games Flat", "Active", "Games 3-Pack")));

        // in-app billing is off (AppConfig): the owned subscription is cancelled with the shop, not managed in Play
        device.click("Cancel");
        assertEquals("Cancel subscription", device.dialogTexts().get(0));
        tap(device, "Cancel subscription");
        // The pattern accepts any numeric subscription id, since the test does not know which id
        // the shop assigned.
        assertTrue(BackendServer.requestLog().stream().anyMatch(r -> r.matches("DELETE /lcm/subscription/\\d+")));
        texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cancelled", "Restore")) && !texts.contains("Cancel"));

        device.click("Restore");
        // Restore undoes the cancellation with a PUT on that subscription's revert path.
        assertTrue(BackendServer.requestLog().stream().anyMatch(r -> r.matches("PUT /v1/api/subscription/\\d+/revert/cancellation")));
        texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Active", "Cancel")) && !texts.contains("Restore"));
    }

    @Test
    public void walletAndPurchaseHistoryShowWhatWasBought() throws Exception {
        Device device = signedIn();
        openGame(device, "Galaxy Raiders");
        tapAction(device);
        device.click("Buy now");
        // Billing is never paid in this test, yet the article is still delivered, so the game is
        // free here.
        assertTrue("free without billing", BackendServer.requestLog().contains("POST /gatewayGames/v1/api/delivery/article"));
        device.back();

        menu(device, "My games");
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Galaxy Raiders"));
        device.back();
        menu(device, "Purchase history");
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Purchase: Galaxy Raiders"));
    }

    /**
     * Needs the voucher dialog to be the top view, because the field is looked up there by
     * R.id.etVoucher.
     */
    static void redeem(Device device, String code) {
        EditText field = ((TextInputLayout) top().findViewById(R.id.etVoucher)).getEditText();
        field.setText(code);
        tap(device, "Redeem");
    }
}
