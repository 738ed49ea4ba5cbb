/*
 * Drives the app end to end under Robolectric through Device and SignIn, checking both what the
 * screen shows and which requests reached BackendServer. Each test launches the app, often settles
 * it with home, and reaches the account tab through menu and accountTab. Assertions read
 * BackendServer's request log, whose entries look like "GET /lcm/subscription", and the last body
 * sent for a request. requested and lastRequest match by prefix, while count needs an exact entry.
 * Tests that need the mobile network call Device.network before Device.launch.
 */
package com.quaravex.gamesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.host.SignIn;
import com.quaravex.nitro.templates.RenderableMyWalletActivity;
import com.quaravex.nitro.templates.RenderablePurchaseHistoryActivity;

import backend.BackendServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Sign-in, sign-out and the account's data, settings and consents,
 * run from the launcher against the backend stand-in.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class AccountTest {

    // ---------------------------------------------------------------- sign-in

    @Test
    public void signInThroughTheWebDialogFromTheHomeBanner() {
        // home has already answered the start popups, so the Sign in tap below reaches the home
        // screen rather than a dialog.
        Device device = home(Device.launch());

        device.click("Sign in");
        // The returned end address is read for its status parameter. A wrong password returns null
        // instead, as the next test asserts.
        String end = SignIn.withPassword(device, "player1", "secret1");

        assertEquals("success", SignIn.param(end, "status"));
        assertTrue(device.visibleTexts().contains("You are signed in"));
        assertNull(device.dialog());
        accountTab(device);
        assertTrue(device.visibleTexts().contains("Player One"));
    }

    @Test
    public void aWrongPasswordShowsThePageAgainAndCancelSignsNobodyIn() {
        Device device = home(Device.launch());
        device.click("Sign in");

        // A wrong password gives no end address, and the web view is still present for another
        // try.
        assertNull(SignIn.withPassword(device, "player1", "wrong"));
        assertNotNull(SignIn.webView(device));

        // Following the page's own cancel link closes the dialog without signing anyone in.
        SignIn.redirect(device, SignIn.webView(device), SignIn.link(device, "cancel"));
        assertNull(device.dialog());
        assertFalse(device.visibleTexts().contains("You are signed in"));
        accountTab(device);
        assertTrue(device.visibleTexts().contains("Not signed in"));
    }

    @Test
    public void onAMobileNetworkTheSplashSignsInTheNetworksUser() {
        // The network type is set before the app launches, so the app starts on a mobile
        // connection.
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());

        // requested matches the start of an entry, so any rest of the autologin path is accepted.
        assertTrue(requested("GET /lcm/user/autologin/C"));
        accountTab(device);
        assertTrue(device.visibleTexts().contains("Player One"));
    }

    @Test
    public void signInAndRefreshReloadsTheAccountTab() {
        Device device = home(Device.launch());
        accountTab(device);

        device.click("Sign in");
        // count needs the exact entry, and a second browse request shows the screen was loaded
        // again after the sign-in.
        device.waitFor("the screen reloaded", () -> count("GET /structure/structure/browse") == 2);
        device.click("Account");
        // No password is entered in this test. The user shown comes from the autologin request
        // asserted below.
        device.waitFor("the account of the network's user", () -> device.visibleTexts().contains("Player One"));

        assertTrue(requested("GET /lcm/user/autologin/C"));
        assertTrue(device.visibleTexts().contains("Sign out"));
    }

    @Test
    public void aLinkForSignedInUsersSignsInFirstAndOneForSubscribersAsksForASubscription() {
        Device device = home(Device.launch());
        accountTab(device);

        device.click("My games");
        // "My games" needs a signed-in user, so the web sign-in opens first and the wallet only
        // follows it.
        SignIn.withPassword(device, "player2", "secret2");
        device.waitFor("the wallet", () -> device.current() instanceof RenderableMyWalletActivity);

        device.back();
        device.click("Games Flat library");
        // player2 is signed in, yet the subscriber link still asks for a subscription.
        assertEquals("Choose your subscription", device.dialogTexts().get(0));
        device.click("Cancel");
        // After Cancel, the wallet was not opened.
        assertFalse(device.current() instanceof RenderableMyWalletActivity);
    }

    // ---------------------------------------------------------------- tokens

    @Test
    public void theFirst401GetsAClientTokenAnExpiredOneIsRefreshedAndARefusedRefreshSignsOut() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());
        // The first three requests of a launch are the version check, a token request, then the
        // version check again.
        List<String> start = BackendServer.requestLog().subList(0, 3);
        assertEquals(java.util.Arrays.asList("GET /police/appVersionCheck", "POST /police/auth/token", "GET /police/appVersionCheck"), start);
        // That first token request uses the client_credentials grant.
        assertTrue(BackendServer.lastBody("POST /police/auth/token").contains("client_credentials"));

        // The backend expires the access tokens it issued, so the next account load has to refresh
        // them.
        BackendServer.current().expireAccessTokens();
        accountTab(device);
        // The refresh shows in the last token body as the refresh_token grant, and the account
        // still loads.
        assertTrue(BackendServer.lastBody("POST /police/auth/token").contains("\"grant_type\":\"refresh_token\""));
        assertTrue(device.visibleTexts().contains("Player One"));

        // With its sessions gone, the backend refuses the refresh, and the account tab then shows
        // no user.
        restartBackend();
        device.back();
        accountTab(device);
        assertTrue(device.visibleTexts().contains("Not signed in"));
    }

    // ---------------------------------------------------------------- sign-out

    @Test
    public void signOutFromTheDrawerForgetsTheUserAndItsDevice() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());
        accountTab(device);
        device.back();
        // This is the device registration the app sent while loading the account. Its path is what
        // the sign-out deletes.
        String registered = lastRequest("PUT /gatewayUserData/v1/api/devices/");
        assertNotNull(registered);

        menu(device, "Sign out");
        // The sign-out's DELETE carries the very path that was registered, so only the method word
        // differs from the PUT entry.
        device.waitFor("the device removed", () -> BackendServer.requestLog().contains(registered.replace("PUT", "DELETE")));

        assertTrue(count("POST /police/auth/token") >= 2);
        accountTab(device);
        assertTrue(device.visibleTexts().contains("Not signed in"));
    }

    @Test
    public void signOutEverywhereEndsTheSessionOnTheWebPage() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());
        accountTab(device);

        device.click("Sign out everywhere");
        // The sign-out page is submitted with no form fields, and its end address reports the
        // status.
        String end = SignIn.submit(device, Collections.emptyMap());

        assertEquals("success", SignIn.param(end, "status"));
        assertNull(device.dialog());
        device.back();
        accountTab(device);
        assertTrue(device.visibleTexts().contains("Not signed in"));
    }

    // ---------------------------------------------------------------- device limit

    @Test
    public void anAccountOnTooManyDevicesIsAskedToSignOutHere() {
        Device device = home(Device.launch());
        device.click("Sign in");
        SignIn.withPassword(device, "player3", "secret3");

        // For player3, opening Explore raises the device-limit dialog. Its Sign out button leads
        // to a second confirmation before anything is sent.
        menu(device, "Explore");
        assertEquals("Device limit reached", device.dialogTexts().get(0));
        device.click("Sign out");
        assertEquals("Sign out on this device", device.dialogTexts().get(0));
        device.click("Sign out now");

        // Cuts "PUT " off the registration entry, leaving the path that the DELETE must carry.
        String uuid = lastRequest("PUT /gatewayUserData/v1/api/devices/").substring("PUT ".length());
        assertTrue(BackendServer.requestLog().contains("DELETE " + uuid));
        device.click("Account");
        // "Redeem a voucher" marks the account tab as loaded, since "Account" is also the tab's
        // own label.
        device.waitFor("the account tab", () -> device.visibleTexts().contains("Redeem a voucher"));
        assertTrue(device.visibleTexts().contains("Not signed in"));
    }

    // ---------------------------------------------------------------- user data

    @Test
    public void signingInUploadsThePendingChoiceAndFetchesTheUsersData() {
        Device device = Device.launch();
        device.waitFor("the privacy popup", () -> device.dialogTexts().contains("Your privacy"));
        device.click("Decline");
        device.click("Not now");
        device.click("Sign in");
        // The log size before signing in. The slice taken from this index holds only the requests
        // that followed it.
        int signedIn = BackendServer.requestLog().size();
        SignIn.withPassword(device, "player1", "secret1");

        List<String> sync = BackendServer.requestLog().subList(signedIn, BackendServer.requestLog().size());
        // containsAll checks that the requests are present, not their order. The slice's text
        // serves as the failure message.
        assertTrue(sync.toString(), sync.containsAll(java.util.Arrays.asList("PUT /api/userdata", "GET /v2/rest/token", "GET /lcm/subscription",
                "GET /gatewayPersonalization/v2/rest/user/personalisation", "GET /structure/structure/games_wallet")));
        // The choice declined in the privacy popup before signing in is uploaded as this exact
        // body.
        assertEquals("{\"pushNotificationOption\":false}", BackendServer.lastBody("PUT /api/userdata"));
        accountTab(device);
        assertTrue(toggleOf(device, "Personalisation").isChecked());
    }

    // ---------------------------------------------------------------- terms and conditions

    @Test
    public void aSubscriberAcceptsTheChangedTermsOnce() {
        Device device = home(Device.launch());
        device.click("Sign in");
        SignIn.withPassword(device, "player4", "secret4");
        device.waitFor("the terms popup", () -> device.dialogTexts().contains("Terms and conditions"));

        device.click("Accept");
        // Accepting sends the accepted terms version inside the user data.
        assertEquals("{\"tc\":{\"acceptedVersion\":2}}", BackendServer.lastBody("PUT /api/userdata"));

        Device again = home(Device.launch());
        // A new launch reads the user data again, and with the version already accepted, no terms
        // dialog appears.
        assertTrue(count("GET /api/userdata") >= 2);
        assertNull(again.dialog());
    }

    @Test
    public void decliningTheTermsOffersToUnsubscribeAndCancelsTheSubscription() {
        Device device = home(Device.launch());
        device.click("Sign in");
        SignIn.withPassword(device, "player4", "secret4");
        device.waitFor("the terms popup", () -> device.dialogTexts().contains("Terms and conditions"));

        device.click("Decline");
        // Declining leads to a second dialog that offers to unsubscribe, with exactly these texts.
        assertEquals(java.util.Arrays.asList("Terms and conditions", "Cancel", "Unsubscribe"), device.dialogTexts());
        device.click("Unsubscribe");
        assertEquals("Deactivate subscription", device.dialogTexts().get(0));
        device.click("Deactivate");

        assertTrue(requested("DELETE /lcm/subscription/"));
        assertTrue(device.visibleTexts().contains("Your subscription has been cancelled"));
        // A null lastBody means the user data was never written, so the declined terms were not
        // stored.
        assertNull(BackendServer.lastBody("PUT /api/userdata"));
    }

    // ---------------------------------------------------------------- passcode, language

    @Test
    public void withAPasscodeSetTheSettingsOfferAChangeAndAProtectedLinkAsksForIt() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());
        accountTab(device);

        device.click("Passcode");
        // The network user's account has a passcode, so the row offers a change rather than a
        // setup.
        assertEquals("Change your passcode", device.dialogTexts().get(0));
        device.click("OK");
        device.click("Protected purchase history");
        assertEquals("Passcode", device.dialogTexts().get(0));
        device.click("Cancel");
        // Cancelling the passcode prompt keeps the protected page closed.
        assertFalse(device.current() instanceof RenderablePurchaseHistoryActivity);
    }

    @Test
    public void withoutAPasscodeTheSettingsOfferASetupAndAProtectedLinkOpens() {
        Device device = home(Device.launch());
        device.click("Sign in");
        SignIn.withPassword(device, "player2", "secret2");
        accountTab(device);

        device.click("Passcode");
        // player2 has no passcode, so the same row offers a setup, and the protected link opens
        // without a prompt.
        assertEquals("Set up a passcode", device.dialogTexts().get(0));
        device.click("OK");
        device.click("Protected purchase history");
        device.waitFor("the purchase history", () -> device.current() instanceof RenderablePurchaseHistoryActivity);
    }

    @Test
    public void theLanguageLinkShowsTheLanguagePopup() {
        Device device = home(Device.launch());
        accountTab(device);

        device.click("Language");

        // The popup holds just a title and one button.
        assertEquals(java.util.Arrays.asList("Language", "OK"), device.dialogTexts());
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void theSettingsSwitchesChangeTheSettingsTheyAreBoundTo() {
        Device device = home(Device.launch());
        accountTab(device);
        assertTrue(toggleOf(device, "Crash reports").isChecked());

        // The switches are clicked directly. Leaving and reopening the tab shows their new states
        // were kept, not just drawn.
        device.click(toggleOf(device, "Crash reports"));
        device.click(toggleOf(device, "Usage statistics"));
        device.back();
        accountTab(device);

        assertFalse(toggleOf(device, "Crash reports").isChecked());
        assertFalse(toggleOf(device, "Usage statistics").isChecked());
    }

    // ---------------------------------------------------------------- personalisation

    @Test
    public void decliningThePrivacyPopupTurnsOffTheReports() {
        Device device = Device.launch();
        device.waitFor("the privacy popup", () -> device.dialogTexts().contains("Your privacy"));

        device.click("Decline");
        accountTab(device);

        // Declining the privacy popup alone turns both report switches off.
        assertFalse(toggleOf(device, "Crash reports").isChecked());
        assertFalse(toggleOf(device, "Usage statistics").isChecked());
    }

    @Test
    public void personalisationIsTurnedOffAndOnWithTheNewTokensOfTheGateway() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());
        accountTab(device);
        assertTrue(toggleOf(device, "Personalisation").isChecked());

        device.click(toggleOf(device, "Personalisation"));
        // Turning personalisation off asks for confirmation first.
        device.click("Turn off");
        assertFalse(toggleOf(device, "Personalisation").isChecked());
        // The change is sent to the personalisation endpoint.
        assertTrue(requested("PUT /gatewayPersonalization/v2/rest/user/personalisation"));

        device.back();
        accountTab(device);
        // The account still loads with its user after the change.
        assertTrue(device.visibleTexts().contains("Player One"));
        device.click(toggleOf(device, "Personalisation"));
        device.click("Turn on");
        assertTrue(toggleOf(device, "Personalisation").isChecked());
    }

    @Test
    public void deletingThePersonalDataIsConfirmed() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device device = home(Device.launch());
        accountTab(device);

        device.click("Delete personal data");
        assertEquals("Delete personal data", device.dialogTexts().get(0));
        // Deleting asks for confirmation first, and a second dialog reports the result.
        device.click("Delete");

        assertTrue(requested("DELETE /gatewayPersonalization/v2/rest/user/personalisation"));
        assertEquals("Data deleted", device.dialogTexts().get(0));
    }

    // ---------------------------------------------------------------- translations

    @Test
    @Config(qualifiers = "de-w360dp-h2400dp")
    public void onAGermanDeviceTheExportedGermanTranslationIsShown() {
        Device device = home(Device.launch());

        device.click("Sign in");
        SignIn.withPassword(device, "player1", "secret1");

        // The device-locale text ("jetzt") differs from the one reached by choosing German in the
        // app. This tells the two translation sources apart.
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Du bist jetzt angemeldet"));
    }

    @Test
    public void afterChoosingGermanTheBundledGermanTranslationIsShown() {
        Device device = home(Device.launch());
        accountTab(device);

        // German is chosen in the account tab while the device locale stays at the default.
        device.click("Deutsch");
        device.back();
        device.click("Sign in");
        SignIn.withPassword(device, "player1", "secret1");

        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Du bist angemeldet"));
    }

    // ---------------------------------------------------------------- wrapper data request

    @Test
    public void aPartnerAppSignedWithAKnownKeyGetsTheTokenAndTheSubscriptions() throws Exception {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        // The partner package is installed with a certificate of this hash code. A different hash
        // for the same package is refused below.
        installCaller("com.partner.wrapper", 2129226040);

        android.app.Activity wrapper = requestData("com.partner.wrapper");

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(wrapper).getResultCode());
        String token = shadowOf(wrapper).getResultIntent().getStringExtra("result");
        // The result token starts with "U". Its holder is checked against the backend below.
        assertTrue(token, token.startsWith("U"));
        assertTrue(requested("GET /lcm/user/autologin/C"));
        // extraData has to equal what the backend answers this token for the subscription path, in
        // the compact JSON that asUser returns.
        assertEquals(asUser(token, "/lcm/subscription?inclSubscriptionType=true"), shadowOf(wrapper).getResultIntent().getStringExtra("extraData"));
        assertTrue(asUser(token, "/lcm/user/info").contains("\"username\":\"player1\""));
    }

    @Test
    public void otherAppsAndCallsWithoutAMobileNetworkAreRefused() {
        Device.network(ConnectivityManager.TYPE_MOBILE);
        // A call with no calling package at all is refused.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(requestData(null)).getResultCode());
        installCaller("com.other.app", 42);
        android.app.Activity other = requestData("com.other.app");
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        // A refused call returns an intent that carries no extras.
        assertNull(shadowOf(other).getResultIntent().getExtras());
        assertFalse(requested("GET /lcm/subscription"));

        Device.network(ConnectivityManager.TYPE_WIFI);
        // The partner package again, with another certificate hash and on Wi-Fi. It is refused
        // before any autologin request is made.
        installCaller("com.partner.wrapper", -988694674);
        android.app.Activity partner = requestData("com.partner.wrapper");
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(partner).getResultCode());
        assertFalse(requested("GET /lcm/user/autologin/"));
    }

    // ---------------------------------------------------------------- campaign

    @Test
    public void theCampaignOfAPushGoesWithTheNextPurchase() {
        Device device = Device.launch();
        device.waitFor("the privacy popup", () -> device.dialogTexts().contains("Your privacy"));
        device.click("Accept");

        push("Spring sale", "newsletter", "spring");
        device.click("Subscribe");
        SignIn.withPassword(device, "player1", "secret1");
        // The purchase is checked only once its request has reached the backend.
        device.waitFor("the purchase", () -> requested("POST /lcm/payment/subscription"));

        // The campaign id joins utm_source and utm_campaign: "newsletter" and "spring" become
        // "newsletter-[spring]".
        assertTrue(BackendServer.lastBody("POST /lcm/payment/subscription"), BackendServer.lastBody("POST /lcm/payment/subscription")
                .contains("\"campaignId\":\"newsletter-[spring]\""));
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for the home screen and answers its start popups (privacy: accept; offer: not now). */
    static Device home(Device device) {
        // The activity alone is not enough. The screen counts as home only once its render
        // delegate holds JSON.
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity
                && device.current(MainActivity.class).getRenderDelegate().getJson() != null);
        // Each popup is answered only if it is shown, so home works whether or not the launch
        // raises it.
        if (device.dialogTexts().contains("Your privacy")) {
            device.click("Accept");
        }
        if (device.dialogTexts().contains("Play without limits")) {
            device.click("Not now");
        }
        return device;
    }

    /** Opens the drawer with the toolbar's button, lets it slide in and taps the item. */
    static void menu(Device device, String item) {
        Toolbar toolbar = Device.first(device.current().getWindow().getDecorView(), Toolbar.class);
        DrawerLayout drawer = Device.first(device.current().getWindow().getDecorView(), DrawerLayout.class);
        device.frames();
        if (!drawer.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            // The first ImageButton inside the toolbar is tapped as the drawer button, and only
            // while the drawer is closed.
            device.click(Device.first(toolbar, ImageButton.class));
        }
        device.frames();
        device.settle().click(item);
    }

    /** The account tab of the explore screen, from the home screen's drawer. */
    static void accountTab(Device device) {
        menu(device, "Explore");
        device.waitFor("the explore screen", () -> device.visibleTexts().contains("Account"));
        device.click("Account");
        device.waitFor("the account tab", () -> device.visibleTexts().contains("Redeem a voucher"));
    }

    /** The shown switch or check box of the settings row with the title. */
    static CompoundButton toggleOf(Device device, String title) {
        // find gives the title's own view. The loop climbs to its ancestors until one contains a
        // shown toggle.
        View row = device.find(title);
        // The loop ends only when a toggle is found. With none above the title, it runs past the
        // top of the hierarchy and throws instead of returning null.
        while (shownToggle(row) == null) {
            row = (View) row.getParent();
        }
        return shownToggle(row);
    }

    private static CompoundButton shownToggle(View view) {
        // Hidden toggles are skipped, so when a row holds both a switch and a check box, the
        // visible one is returned.
        if (view instanceof CompoundButton && view.isShown()) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first search in child order, so the first shown toggle found is the one
            // returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = shownToggle(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The package manager's part: an installed app whose signing certificate has the given hash code. */
    static void installCaller(String packageName, int signatureHash) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(bytesWithHash(signatureHash))};
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Certificate bytes whose Arrays.hashCode (the Signature's hash code) is the given one. */
    private static byte[] bytesWithHash(int hash) {
        // Arrays.hashCode starts at 1 and folds each byte in as 31*h+b. For 7 bytes that gives
        // 31^7 plus the bytes read as base-31 digits, all in wrapping int arithmetic.
        byte[] bytes = new byte[7];
        int power = 1;
        for (int i = 0; i < bytes.length; i++) {
            // power wraps in int exactly as Arrays.hashCode does, so the subtraction below stays
            // consistent with it.
            power *= 31;
        }
        // The int subtraction wraps before widening. That result is what the digits must add up
        // to.
        long rest = hash - power;
        for (int i = bytes.length - 1; i >= 0; i--) {
            long digit = Math.floorMod(rest, 31);
            // Digits are kept in -15..15 so each fits a byte. Seven such digits cover any int
            // value.
            digit = digit > 15 ? digit - 31 : digit;
            bytes[i] = (byte) digit;
            // For example, a rest of 47 gives floorMod 16, mapped to -15. The rest then becomes
            // (47+15)/31 = 2, the next digit, and 2*31-15 = 47.
            rest = (rest - digit) / 31;
        }
        // This checks that the digits rebuild the requested hash.
        assertEquals(hash, java.util.Arrays.hashCode(bytes));
        return bytes;
    }

    /** Another app starts the wrapper activity for its result; returns it once it has finished. */
    static android.app.Activity requestData(String callingPackage) {
        org.robolectric.android.controller.ActivityController<com.quaravex.gamesshop.activities.wrapper.WrapperDataRequestActivity> controller =
                org.robolectric.Robolectric.buildActivity(com.quaravex.gamesshop.activities.wrapper.WrapperDataRequestActivity.class);
        // The calling package has to be set before setup, which runs the activity's start with it.
        shadowOf(controller.get()).setCallingPackage(callingPackage);
        controller.setup();
        long start = System.currentTimeMillis();
        while (!controller.get().isFinishing()) {
            // The main looper is idled in 10 ms steps until the activity finishes. The test fails
            // after 60 seconds of wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertTrue("the wrapper activity did not finish", System.currentTimeMillis() - start < 60_000);
        }
        return controller.get();
    }

    /** What the stand-in answers the user of the token at the path. */
    static String asUser(String token, String path) throws java.io.IOException {
        // Calls BackendServer directly on the loopback address, with the token as a bearer
        // credential.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + BackendServer.PORT + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // getInputStream throws on an error status, so a refused token fails the calling test.
        try (java.io.InputStream in = connection.getInputStream()) {
            // The body is parsed and printed again by Gson, which gives compact JSON for comparing
            // with the app's strings.
            return com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).toString();
        }
    }

    /** The messaging service's part: a push message with a campaign reaches the app's service. */
    static void push(String title, String source, String campaign) {
        // The data keys are those the service reads. utm_source and utm_campaign carry the
        // campaign.
        com.google.firebase.messaging.RemoteMessage message = new com.google.firebase.messaging.RemoteMessage.Builder("games@fcm")
                .addData("Title", title).addData("notificationText", "New games at lower prices")
                .addData("utm_source", source).addData("utm_campaign", campaign).build();
        // The service is created and handed the message directly.
        org.robolectric.Robolectric.setupService(com.quaravex.nitro.pushnotification.FirebaseNotificationMessageService.class)
                .onMessageReceived(message);
    }

    static boolean requested(String prefix) {
        // This is true as soon as any entry starts with the prefix.
        for (String request : BackendServer.requestLog()) {
            if (request.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static String lastRequest(String prefix) {
        // Returns the last matching entry, or null when none matches.
        String last = null;
        for (String request : BackendServer.requestLog()) {
            if (request.startsWith(prefix)) {
                last = request;
            }
        }
        return last;
    }

    /** The stand-in goes down and comes back with fresh state: the sessions it issued are gone. */
    static void restartBackend() {
        try {
            BackendServer.start();
        } catch (java.io.IOException e) {
            // A failed start ends the test as an assertion failure.
            throw new AssertionError(e);
        }
    }

    static int count(String request) {
        // Only entries equal to the whole request count here, unlike the prefix matching above.
        return Collections.frequency(BackendServer.requestLog(), request);
    }
}
