/*
 * Robolectric tests that start the app against the local BackendServer and drive it through Device
 * clicks, simulated time and simulated pushes. They check what the app shows and what the server
 * receives. Each test begins at home(), answers or inspects the start popups through tapInDialog
 * and dialogTitles, then acts and asserts. Those assertions read the server's request log and
 * bodies, the analytics events it collected, the shadow notification and alarm managers, and the
 * intents Device records as sent out of the app. passTime is the one way time moves forward: it
 * advances the device clock and fires due alarms by hand, and waitForEvent relies on it to flush
 * the analytics queue.
 */
package com.quaravex.gamesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.host.SignIn;
import com.quaravex.nitro.pushnotification.FirebaseNotificationMessageService;
import com.quaravex.nitro.templates.RenderableCategoryDetailsActivity;
import com.quaravex.nitro.templates.RenderableEditTextMaterial;
import com.quaravex.nitro.templates.RenderableRecyclerView;
import com.quaravex.nitro.tutorial.TutorialDialogFragment;

import backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Engagement jobs from the start of the app against the backend stand-in: push notifications
 * and the push opt-in, the server-configured popups, analytics, the
 * tutorial, the newsletter, rating a game and the app, sharing, the
 * e-mail contact, and the trailers screen with its favourites and video player.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class EngageTest {

    /**
     * Base address of the test backend on the loopback interface; pushes use it for image URLs so
     * the app fetches pictures from the same server the tests inspect.
     */
    private static final String HOST = "http://127.0.0.1:" + BackendServer.PORT;
    /**
     * Id under which the tests look up the notification a push posts; every push is checked at
     * this id, so an earlier one must be cancelled before waiting for the next.
     */
    private static final int PUSH_NOTIFICATION_ID = 102;
    /**
     * Id under which the reminder posted by the promo alarm is looked up.
     */
    private static final int REMINDER_NOTIFICATION_ID = 1;
    /**
     * The app's classes that read the wall clock for popups and reminders: Robolectric lets them
     * see the device clock, which the tests let run on, only when it instruments them.
     */
    private static final String POPUP_CLOCK = "com.quaravex.nitro.managers.UserManager";
    private static final String REMINDER_CLOCK = "com.quaravex.nitro.tools.Utils";

    // ------------------------------------------------------------------ popups

    @Test
    @Config(instrumentedPackages = {POPUP_CLOCK, REMINDER_CLOCK})
    public void promoPopupShowsTwiceADayApartAndRemindsWhenDismissed() throws Exception {
        // Two start popups are open at launch, and dialogTitles lists the top one first, so the
        // promo lies above the privacy popup.
        Device device = home();
        assertEquals(Arrays.asList("Your privacy", "Play without limits"), dialogTitles());
        // Accepting with the checkbox left as it is sends the opt-in event that the next line
        // waits for.
        tapInDialog(device, "Accept");
        // the privacy popup's handler applies its statistics checkbox, left ticked
        waitForEvent(device, e -> "Opt-In for Data Sharing".equals(prop(e, "Page Title")));
        // This first dismissal of the promo is the one that schedules a reminder.
        tapInDialog(device, "Not now");

        // dismissing the first showing schedules a reminder a day later
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is pending after the dismissal, and it has not yet posted anything.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Absent until the alarm fires, which only passTime does here.
        assertNull(notifications().getNotification(REMINDER_NOTIFICATION_ID));

        // started again an hour later: too early for the next showing, and the privacy popup was answered
        passTime(device, Duration.ofHours(1));
        device = home();
        // An empty list also proves the privacy popup is not asked again once answered.
        assertEquals(Collections.emptyList(), dialogTitles());

        // a day after the first showing the alarm fires and the reminder is shown
        passTime(device, Duration.ofHours(23).plusMinutes(1));
        Notification reminder = notifications().getNotification(REMINDER_NOTIFICATION_ID);
        assertNotNull("the reminder notification", reminder);
        // The notification's title and text arrive as CharSequence extras; String.valueOf turns
        // them into plain strings for comparison.
        assertEquals("Still thinking about it?", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Play every game of the Games Flat for 4,99 EUR a month.", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // tapping it starts the app, which shows the popup a second time; dismissing that one is final
        reminder.contentIntent.send();
        Device afterTap = device;
        // The launch from the intent runs asynchronously, so the wait covers both the rendered
        // home screen and a popup having opened.
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(afterTap) && !dialogTitles().isEmpty());
        assertEquals(Arrays.asList("Play without limits"), dialogTitles());
        tapInDialog(device, "Not now");
        // The second dismissal cancels the reminder cycle, leaving no alarm scheduled.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Well over a day later a relaunch still shows nothing, so the second showing was the
        // last.
        passTime(device, Duration.ofHours(25));
        device = home();
        assertEquals(Collections.emptyList(), dialogTitles());
    }

    // ------------------------------------------------------------------ analytics, with the privacy popup's handler

    @Test
    public void trackedEventsReachTheAnalyticsServiceOnlyWhileTheUserAllows() throws Exception {
        Device device = home();
        // the privacy popup's handler applies its statistics checkbox, unticked
        device.click(find(openDialogs().get(openDialogs().size() - 1).getWindow().getDecorView(), CompoundButton.class));
        tapInDialog(device, "Accept");
        // Closes the promo so that the game list underneath can be clicked.
        tapInDialog(device, "Not now");
        device.click("Galaxy Raiders");
        device.back();
        // Waiting for the opt-out event also flushes the queue, so the checks below see every
        // event sent so far.
        waitForEvent(device, e -> "Opt-Out for Data Sharing".equals(prop(e, "Page Title")));
        // The launch event is tracked even though the user opted out.
        assertTrue(hasEvent(e -> "First App Launch ".equals(prop(e, "Page Title"))));
        // The visit to Galaxy Raiders made while opted out produced no article event.
        assertFalse(hasEvent(e -> "Article Detail".equals(prop(e, "Page Category"))));

        // allowed again in the settings
        openAccountTab(device);
        // The settings row reflects the opt-out chosen in the popup.
        CompoundButton statistics = toggleOf(device, "Usage statistics");
        assertFalse(statistics.isChecked());
        device.click(statistics);
        device.back();
        device.click("Turbo Street");
        device.back();
        // Only this second game visit, made after opting in again, produces an article event.
        JsonObject event = waitForEvent(device, e -> "Article Detail".equals(prop(e, "Page Category")));
        assertEquals("Turbo Street", prop(event, "Article Name"));
        // Each event carries the analytics token configured for the app.
        assertEquals("games-analytics-token", prop(event, "token"));
        assertTrue(hasEvent(e -> "Opt-In for Data Sharing".equals(prop(e, "Page Title"))));
    }

    // ------------------------------------------------------------------ push

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushOpensTheScreenOfItsContentType() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");

        // a game, with a picture and a campaign
        push("Title", "New in the shop", "notificationText", "Try <b>Galaxy Raiders</b>", "contentType", "game", "content", "1001",
                "imgUrl", HOST + "/images/push-galaxy_256x128.png", "utm_source", "newsletter", "utm_campaign", "spring");
        Notification n = pushNotification(device);
        assertEquals("New in the shop", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The bold tag in the text is dropped, leaving plain text.
        assertEquals("Try Galaxy Raiders", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The picture is fetched from the test server's image path and attached as the big-picture
        // extra.
        assertNotNull("the big picture", n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // tapNotification waits for the app to settle, so current() is already the opened screen.
        tapNotification(device, n);
        assertTrue(device.current() instanceof RenderableGamesDetailsActivity);
        assertTrue(device.visibleTexts().contains("Galaxy Raiders"));
        // events tracked from now on carry the campaign
        JsonObject details = waitForEvent(device, e -> "Article Detail".equals(prop(e, "Page Category")));
        assertEquals("newsletter", prop(details, "Campaign Source"));
        assertEquals("spring", prop(details, "Campaign Name"));

        // a category: its id, the notification title as the screen's title
        push("Title", "Puzzle & Strategy", "notificationText", "New puzzles", "contentType", "category", "content", "2");
        tapNotification(device, pushNotification(device));
        assertTrue(device.current() instanceof RenderableCategoryDetailsActivity);
        assertTrue(device.visibleTexts().contains("Block Builder"));

        // a genre
        push("Title", "Racing week", "notificationText", "Fast games", "contentType", "genre", "content", "racing");
        tapNotification(device, pushNotification(device));
        assertTrue(device.visibleTexts().contains("Turbo Street"));

        // a deep link to a game
        push("Title", "Word of the day", "notificationText", "Play now", "contentType", "url", "content", "https://games.example/game?id=1004");
        tapNotification(device, pushNotification(device));
        assertTrue(device.current() instanceof RenderableGamesDetailsActivity);
        assertTrue(device.visibleTexts().contains("Word Quest"));

        // a popup, shown on the home screen; any other type opens the home screen
        push("Title", "Installing", "notificationText", "How it works", "contentType", "popup", "content", "howToInstallGuidePopup");
        tapNotification(device, pushNotification(device));
        assertTrue(device.current() instanceof MainActivity);
        assertEquals(Arrays.asList("Installing games"), dialogTitles());
        // The user leaves home before the last push, so the final check proves the unknown type
        // brings the home screen back.
        tapInDialog(device, "OK");
        device.click("Galaxy Raiders");
        // No content at all is given for this type.
        push("Title", "News", "notificationText", "See what is new", "contentType", "highlights");
        tapNotification(device, pushNotification(device));
        assertTrue(device.current() instanceof MainActivity);
    }

    @Test
    public void aPushWithoutTextOrWithAColourWithoutHashIsShown() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");

        // No notificationText key at all, yet the notification is still posted with its title.
        push("Title", "Weekend sale", "contentType", "game", "content", "1001");
        assertEquals("Weekend sale", String.valueOf(pushNotification(device).extras.getCharSequence(Notification.EXTRA_TITLE)));
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PUSH_NOTIFICATION_ID);
        // The colour is given without a leading hash and must not prevent the notification from
        // being posted.
        push("Title", "Racing week", "notificationText", "Fast games", "color", "FF8800", "contentType", "genre", "content", "racing");
        assertEquals("Racing week", String.valueOf(pushNotification(device).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    // ------------------------------------------------------------------ push opt-in / opt-out

    @Test
    public void pushOptOutAndOptInAreStoredForTheUserAndGateThePushes() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");

        // signed out the gateway refuses to store the choice, and the setting stays off
        openAccountTab(device);
        CompoundButton notifications = toggleOf(device, "Notifications");
        assertFalse(notifications.isChecked());
        device.click(notifications);
        // While signed out the choice is still sent, and the body shows the requested value.
        assertTrue(BackendServer.requestBodies().contains("PUT /gatewayUserData/v1/api/userdata/pushNotificationOption {\"value\":\"true\"}"));
        // The toggle is looked up again because the row is redrawn; it falls back to off when the
        // server refuses to store the choice.
        assertFalse(toggleOf(device, "Notifications").isChecked());
        device.back();

        device.click("Sign in");
        SignIn.withPassword(device, "player2", "secret2");
        // the stored choice is fetched after signing in: none yet, so the client configuration's default (on)
        assertTrue(BackendServer.requestLog().contains("GET /gatewayUserData/v1/api/userdata/pushNotificationOption"));
        openAccountTab(device);
        assertTrue(toggleOf(device, "Notifications").isChecked());

        device.click(toggleOf(device, "Notifications"));
        // Turning the setting off asks for confirmation first, while turning it on later does not.
        assertEquals(Arrays.asList("Notifications"), dialogTitles());
        tapInDialog(device, "Turn off");
        // The confirmation is what sends false to the gateway.
        assertEquals("false", storedUserValue("pushNotificationOption"));
        assertFalse(toggleOf(device, "Notifications").isChecked());
        push("Title", "Dropped", "notificationText", "Not shown", "contentType", "game", "content", "1001");
        // A missing notification cannot be waited for, so the test lets the app settle and then
        // checks it is absent.
        device.settle();
        assertNull(notifications().getNotification(PUSH_NOTIFICATION_ID));

        // Turning the setting back on applies at once and stores true.
        device.click(toggleOf(device, "Notifications"));
        assertEquals("true", storedUserValue("pushNotificationOption"));
        assertTrue(toggleOf(device, "Notifications").isChecked());
        push("Title", "Shown", "notificationText", "Back on", "contentType", "game", "content", "1001");
        assertEquals("Shown", String.valueOf(pushNotification(device).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void pushOptInBannerShowsAfterTwoGamesAndStoresTheChoice() throws Exception {
        // Makes the opt-in banner part of the home screen for this run through the client
        // configuration the server hands out.
        BackendServer.current().setClientConfig("pushNotificationsOptInFromSubscription", "true");
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        device.click("Sign in");
        SignIn.withPassword(device, "player2", "secret2");
        // closing the subscription banner leaves the hidden opt-in banner its full height
        device.click("Later");
        // Runs the frames so layout heights are final before the banner is measured.
        device.frames();
        // The opt-in banner is still hidden because no game has been opened yet.
        assertFalse(device.visibleTexts().contains("Never miss a game"));

        device.click("Galaxy Raiders");
        device.back();
        device.click("Turbo Street");
        device.back();
        // The banner appears after the second game visit, and the frames give it its laid-out
        // height.
        device.frames();
        View banner = (View) device.find("Never miss a game").getParent();
        // The banner must be taller than its button's bottom edge, so the button is not clipped;
        // the height goes into the failure message.
        assertTrue("the opt-in banner is " + banner.getHeight() + " px high", banner.getHeight() > device.find("Turn on").getBottom());
        device.click("Turn on");
        assertEquals("true", storedUserValue("pushNotificationOption"));
        // One tap sends exactly one request, and the banner then goes away.
        assertEquals(1, count("PUT /gatewayUserData/v1/api/userdata/pushNotificationOption"));
        assertFalse(device.visibleTexts().contains("Never miss a game"));

        // subscribing asks for notifications too
        device.click(Device.findText((View) device.find("Games Flat").getParent(), "Subscribe"));
        tapInDialog(device, "Subscribe");
        // The subscription confirmation sends the push choice a second time, again as true.
        assertEquals(2, count("PUT /gatewayUserData/v1/api/userdata/pushNotificationOption"));
        assertEquals("true", storedUserValue("pushNotificationOption"));
    }

    // ------------------------------------------------------------------ tutorial

    @Test
    public void tutorialPointsAtTheCarouselOnceAfterThePromoPopup() throws Exception {
        Device device = home();
        // while the start popups show, the tutorial stays off
        assertNull(tutorial(device));
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        // Closing them is not enough on its own; the user has to touch the list first.
        assertNull(tutorial(device));

        // A slow drag without a fling is what brings the tutorial up.
        drag(device, homeList(device));
        TutorialDialogFragment tutorial = tutorial(device);
        assertNotNull("the tutorial", tutorial);
        // The tips appear in a popup window anchored at the view, so they are read from
        // Robolectric's latest popup window.
        View tip = Device.findText(shadowOf(app()).getLatestPopupWindow().getContentView(), "Swipe to see more featured games");
        assertNotNull("the tip at the carousel", tip);
        // the second page points at the carousel's category button
        tutorial.getDialog().findViewById(R.id.tutorial_next_button).performClick();
        device.settle();
        assertNotNull(Device.findText(shadowOf(app()).getLatestPopupWindow().getContentView(), "Tap here to open the whole category"));
        tutorial.getDialog().findViewById(R.id.tutorial_close_button).performClick();
        device.settle();
        // Closing removes the fragment, so the lookup by tag finds nothing.
        assertNull(tutorial(device));

        drag(device, homeList(device));
        // Dragging again brings no tutorial, because the first one was completed.
        assertNull("shown once", tutorial(device));
    }

    // ------------------------------------------------------------------ newsletter

    @Test
    public void newsletterSignUpChecksTheFormAndSendsTheAddress() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        openAccountTab(device);
        // The form views are fetched once; the same instances are then used for all three
        // submissions.
        RenderableEditTextMaterial form = find(device.current().getWindow().getDecorView(), RenderableEditTextMaterial.class);
        TextInputLayout addressLayout = form.findViewById(R.id.etLayout);
        EditText address = addressLayout.getEditText();
        View submit = form.findViewById(R.id.btnSubmit);
        CompoundButton terms = form.findViewById(R.id.cbTerms);

        // An address without a dotted domain fails validation.
        address.setText("player@games");
        // With the terms unchecked as well, one submit shows both errors and sends nothing.
        device.click(submit);
        assertEquals("Please accept the terms.", ((TextView) form.findViewById(R.id.tvErrorCheckbox)).getText().toString());
        assertEquals("Please enter a valid e-mail address.", String.valueOf(addressLayout.getError()));
        assertFalse(BackendServer.requestLog().contains("POST /newsletter"));

        device.click(terms);
        address.setText("player@games.example");
        // Stopping the server makes the request fail, and the failure is reported in a dialog.
        BackendServer.stop();
        device.click(submit);
        assertTrue(dialogMessage().contains("The subscription failed."));
        tapInDialog(device, "Close");

        // After a restart the same form submits again without being re-entered.
        BackendServer.start();
        device.click(submit);
        assertTrue(dialogMessage().contains("You are subscribed to the newsletter."));
        String sent = lastBody("POST /newsletter");
        JsonObject body = JsonParser.parseString(sent).getAsJsonObject();
        assertEquals("player@games.example", body.get("address").getAsString());
        // The body names the screen the sign-up came from as its source.
        assertEquals("account", body.getAsJsonObject("extraParams").get("sourceDescription").getAsString());
        tapInDialog(device, "Close");
        // Closing the success dialog leaves the user on the main activity.
        assertTrue(device.current() instanceof MainActivity);
    }

    // ------------------------------------------------------------------ share, e-mail

    @Test
    public void shareAGameReportsTheChosenAppAndShareTheApp() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        device.click("Galaxy Raiders");
        // Device records outgoing intents instead of starting them, so the chooser can be
        // inspected.
        device.click(device.current().findViewById(R.id.share));
        Intent chooser = last(device.externalIntents);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play Galaxy Raiders in the Games Shop: https://games.example/game?id=1001", share.getStringExtra(Intent.EXTRA_TEXT));

        // the user picks an app in the chooser, which reports it to the app
        android.content.IntentSender sender = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        sender.sendIntent(app(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.chat", "com.example.chat.Share")), null, null);
        device.settle();
        // The package of the chosen component becomes part of the event's page title.
        JsonObject event = waitForEvent(device, e -> "Click Share To com.example.chat".equals(prop(e, "Page Title")));
        assertEquals("Galaxy Raiders", prop(event, "Article Name"));
        device.back();

        openAccountTab(device);
        device.click("Share the app");
        chooser = last(device.externalIntents);
        assertEquals("Share this game", chooser.getStringExtra(Intent.EXTRA_TITLE));
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the store page of this app's own package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app().getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactUsWritesAnEmailToTheSupport() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        openAccountTab(device);
        device.click("Contact us");
        Intent chooser = last(device.externalIntents);
        assertEquals("Send e-mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:support@games.example"), email.getData());
        assertEquals("Games Shop feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello Games Shop team,", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------ rate a game, rate the app

    @Test
    public void aGameIsRatedOnceItIsInTheWallet() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        device.click("Galaxy Raiders");
        // Signed out, the rating bar is shown but disabled, with a prompt to sign in.
        assertTrue(device.visibleTexts().contains("Sign in to rate this game"));
        assertFalse(((RatingBar) device.current().findViewById(R.id.userRatingBar)).isEnabled());
        device.back();

        device.click("Sign in");
        SignIn.withPassword(device, "player2", "secret2");
        device.click("Galaxy Raiders");
        // Signed in but not owning the game still leaves rating disabled.
        assertTrue(device.visibleTexts().contains("Get this game to rate it"));
        assertFalse(((RatingBar) device.current().findViewById(R.id.userRatingBar)).isEnabled());
        // The action button buys the game after the confirmation dialog, which puts it in the
        // wallet.
        device.click(device.current().findViewById(R.id.actionButton));
        tapInDialog(device, "Buy now");
        device.back();

        // Reopening the game loads the screen again in the owned state.
        device.click("Galaxy Raiders");
        assertTrue(device.visibleTexts().contains("Rate this game"));
        RatingBar stars = device.current().findViewById(R.id.userRatingBar);
        View submit = device.current().findViewById(R.id.userRatingSubmitButton);
        // Submit stays disabled until some stars are chosen.
        assertFalse(submit.isEnabled());
        // A tap at 70 % of the bar's width selects 4 stars, as the next line asserts.
        touch(device, stars, 0.7f);
        assertEquals(4, (int) stars.getRating());
        device.click(submit);
        // The rating is sent as a PUT whose body holds the article id and the score.
        JsonObject rating = JsonParser.parseString(lastBody("PUT /gatewayGames/v1/api/rating")).getAsJsonObject();
        assertEquals("1001", rating.get("articleId").getAsString());
        assertEquals(4, rating.get("score").getAsInt());
        assertTrue(device.visibleTexts().contains("You have rated this game"));
        // After rating, submit is disabled again and the screen says the game is rated.
        assertFalse(submit.isEnabled());
    }

    @Test
    public void rateTheAppPopupFollowsThreePlaysAndOpensTheStore() throws Exception {
        Device device = threePlaysOfAnOnlineGame();
        assertEquals(3, plays(device));
        // The popup does not open right after the third play; it waits for a delay, which the ten
        // seconds cover.
        assertEquals(Collections.emptyList(), dialogTitles());
        passTime(device, Duration.ofSeconds(10));
        assertEquals(Arrays.asList("Do you like the Games Shop?"), dialogTitles());

        tapInDialog(device, "Rate");
        // Rate opens the store page through a market: URI for the app's package.
        assertEquals(Uri.parse("market://details?id=com.quaravex.gamesshop"), last(device.externalIntents).getData());
        // rated: further plays ask no more
        device.click(device.current().findViewById(R.id.actionButton));
        passTime(device, Duration.ofSeconds(10));
        assertEquals(4, plays(device));
        assertEquals(Collections.emptyList(), dialogTitles());
    }

    @Test
    public void rateTheAppPopupDismissedWaitsForTenMorePlays() throws Exception {
        Device device = threePlaysOfAnOnlineGame();
        passTime(device, Duration.ofSeconds(10));
        tapInDialog(device, "Later");

        // Plays 4 to 12 each pass the ten-second delay, and none of them brings the popup back.
        for (int play = 4; play <= 12; play++) {
            device.click(device.current().findViewById(R.id.actionButton));
            passTime(device, Duration.ofSeconds(10));
            assertEquals(play, plays(device));
            assertEquals("play " + play, Collections.emptyList(), dialogTitles());
        }
        // The 13th play, ten plays after the third, brings the popup back.
        device.click(device.current().findViewById(R.id.actionButton));
        passTime(device, Duration.ofSeconds(10));
        assertEquals(Arrays.asList("Do you like the Games Shop?"), dialogTitles());
    }

    // ------------------------------------------------------------------ favourites and video

    @Test
    public void trailersHaveAPlayerAndFavouritesKeptInTheLibrary() throws Exception {
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        View trailers = device.find("Trailers");
        // Opens the whole Trailers section through the More button next to its title.
        device.click(Device.findText((View) trailers.getParent(), "More"));
        assertTrue(device.visibleTexts().contains("Dungeon Dash - trailer"));
        PlayerView player = find(device.current().getWindow().getDecorView(), PlayerView.class);
        // The player is attached but idle; nothing plays until the user starts it.
        assertEquals(Player.STATE_IDLE, player.getPlayer().getPlaybackState());

        // favouriting asks to sign in first, then keeps the trailer in the user's library
        View cell = (View) device.find("Dungeon Dash - trailer").getParent();
        CompoundButton favourite = cell.findViewById(R.id.favourite);
        // A trailer the signed-in user had favourited before is still unchecked while the user is
        // signed out.
        CompoundButton earlier = ((View) device.find("Robot Arena - trailer").getParent()).findViewById(R.id.favourite);
        assertFalse(earlier.isChecked());
        // The favourite tap starts the sign-in that the next line completes.
        device.click(favourite);
        SignIn.withPassword(device, "player2", "secret2");
        // After signing in, the pending favourite is sent as a library PUT with the game's article
        // id.
        assertTrue(BackendServer.requestBodies().contains("PUT /api/mylibrary {\"articleId\":\"1005\",\"contentType\":\"GAME\"}"));
        assertTrue(favourite.isChecked());
        // the favourites the user kept before are listed after signing in
        assertTrue(earlier.isChecked());

        device.click(favourite);
        // Removal is a DELETE addressed by article id.
        assertTrue(BackendServer.requestLog().contains("DELETE /api/mylibrary/1005"));
        assertFalse(favourite.isChecked());
    }

    // ------------------------------------------------------------------ the host's part

    private static android.app.Application app() {
        // Robolectric's application object; every system service in these tests is taken from it.
        return RuntimeEnvironment.getApplication();
    }

    private static Device home() {
        // Starts the app fresh; tests that call home() again get a new launch with the state the
        // app has kept.
        Device device = Device.launch();
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(device));
        return device;
    }

    /** Lets time pass on the device; the alarms due meanwhile fire, as AlarmManager does. */
    private static void passTime(Device device, Duration time) {
        // Moves the device clock forward by the duration from its current uptime, so app code that
        // reads the clock sees the time as having passed.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + time.toMillis());
        // Lets the app react to the new time before the alarms are checked.
        device.settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Works on a copy, so the loop is not disturbed if firing an alarm, or the app's receiver,
        // changes the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // the device's wall clock, as the app reads it, is SystemClock's
            if (alarm.triggerAtTime <= SystemClock.uptimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        // Settles again so whatever the fired alarms posted, such as notifications, is done.
        device.settle();
    }

    /** A message from the messaging service, handed to the app's service on a worker thread as the library does. */
    private static void push(String... keyValues) throws InterruptedException {
        Bundle message = new Bundle();
        // Keys and values come in pairs, so the arguments must have an even count or the last key
        // has no value to read.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putString(keyValues[i], keyValues[i + 1]);
        }
        // A new service instance per push, created as the system would before delivering a
        // message.
        FirebaseNotificationMessageService service = Robolectric.buildService(FirebaseNotificationMessageService.class).create().get();
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)), "firebase-messaging");
        worker.start();
        // Joining makes push return only after onMessageReceived has returned; anything the app
        // finishes later is waited for by pushNotification.
        worker.join();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification pushNotification(Device device) {
        // The notification may be posted after push returns, so this waits until it exists at the
        // push id.
        device.waitFor("the push notification", () -> notifications().getNotification(PUSH_NOTIFICATION_ID) != null);
        return notifications().getNotification(PUSH_NOTIFICATION_ID);
    }

    /** The user taps the notification: the system sends its content intent and clears it. */
    private static void tapNotification(Device device, Notification notification) throws Exception {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PUSH_NOTIFICATION_ID);
        // Sending the content intent runs what the tap would start; settle lets the opened screen
        // finish starting.
        notification.contentIntent.send();
        device.settle();
    }

    /** A browser on the device, which opens web links (online games). */
    private static void installBrowser() {
        // Registers a package with an activity that answers VIEW intents for http and https links,
        // so links the app opens resolve to an app instead of failing.
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        packages.installPackage(browser);
        ComponentName activity = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(activity);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packages.addIntentFilterForActivity(activity, links);
    }

    /**
     * Signed in, Word Quest played three times: the online game opens in the browser, each opening is a
     * play; the third asks to rate the app, after its delay.
     */
    private static Device threePlaysOfAnOnlineGame() {
        // Installs the browser before launch, so the game's web link can be opened.
        installBrowser();
        Device device = home();
        tapInDialog(device, "Accept");
        tapInDialog(device, "Not now");
        device.click("Sign in");
        SignIn.withPassword(device, "player2", "secret2");
        // Opens Word Quest; its action button either buys the game or opens it in the browser.
        device.click("Word Quest");
        // A buy takes one click and every later click is a play, so six clicks are plenty; the
        // bound also ends the loop if plays stop being counted.
        for (int i = 0; i < 6 && plays(device) < 3; i++) {
            device.click(device.current().findViewById(R.id.actionButton));
            // The first click on a game not yet owned asks for confirmation instead of opening it.
            if (dialogTexts().contains("Buy now")) {
                tapInDialog(device, "Buy now");
            }
        }
        return device;
    }

    /** The online game openings the browser got. */
    private static int plays(Device device) {
        int plays = 0;
        for (Intent intent : device.externalIntents) {
            // A play is a recorded VIEW intent whose data path starts with /play/; other outgoing
            // intents, such as the store link, are skipped.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getPath().startsWith("/play/")) {
                plays++;
            }
        }
        return plays;
    }

    /** A tap on the view at the fraction of its width. */
    private static void touch(Device device, View view, float x) {
        // Both events share a down time, and the up comes 50 ms after the down, as a short tap.
        long now = SystemClock.uptimeMillis();
        // For example, a bar 500 px wide with x of 0.7 is touched at 350 px, halfway down its
        // height.
        float left = view.getWidth() * x;
        float top = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, left, top, 0));
        device.settle();
    }

    /** The value the user data gateway last received for the key. */
    private static String storedUserValue(String key) {
        // Reads the body of the last PUT for the key and returns its value field as a string; it
        // fails if no such request was made.
        String body = lastBody("PUT /gatewayUserData/v1/api/userdata/" + key);
        return JsonParser.parseString(body).getAsJsonObject().get("value").getAsString();
    }

    private static int count(String request) {
        // Counts exact matches of method and path in the request log, in the same form as the log
        // entries.
        return Collections.frequency(BackendServer.requestLog(), request);
    }

    private static String lastBody(String request) {
        // Asserts the server received the request, using its text as the failure message.
        String body = BackendServer.lastBody(request);
        assertNotNull(request, body);
        return body;
    }

    /** Opens the account tab of the explore screen from the home screen's drawer. */
    private static void openAccountTab(Device device) {
        // Opens the drawer through the toolbar's navigation ImageButton only when it is closed, so
        // calling this with the drawer already open skips that click.
        DrawerLayout drawer = find(device.current().getWindow().getDecorView(), DrawerLayout.class);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            device.click(find(find(drawer, Toolbar.class), ImageButton.class));
            // Runs the frames so the drawer's contents are laid out and clickable.
            device.frames();
        }
        device.click("Explore");
        device.click("Account");
    }

    /** The switch of the settings row with the title. */
    private static CompoundButton toggleOf(Device device, String title) {
        // Climbs from the title text to its ancestors until one contains a shown CompoundButton,
        // which is the switch of that row.
        View row = device.find(title);
        while (find(row, CompoundButton.class) == null) {
            row = (View) row.getParent();
        }
        return find(row, CompoundButton.class);
    }

    private static RecyclerView homeList(Device device) {
        // The home list is the inner RecyclerView of the app's RenderableRecyclerView, found by
        // id.
        RenderableRecyclerView list = find(device.current().getWindow().getDecorView(), RenderableRecyclerView.class);
        return list.findViewById(R.id.recycleView);
    }

    /** A slow drag of the finger down the list, let go without a fling. */
    private static void drag(Device device, RecyclerView list) {
        // Events share one down time, as a single gesture does.
        long start = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        // For a list 1200 px high the finger lands at y 400 and moves 10 px every 50 ms, ending at
        // 500 after ten moves.
        int y = list.getHeight() / 3;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 50, MotionEvent.ACTION_MOVE, x, y + i * 10, 0));
        }
        // The last move came at 500 ms; the finger lifts 100 ms later at the same point, which
        // keeps the speed too low for a fling.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 600, MotionEvent.ACTION_UP, x, y + 100, 0));
        device.settle();
    }

    private static TutorialDialogFragment tutorial(Device device) {
        // Looks up the fragment by its tag; the current activity must be a MainActivity or the
        // cast fails, and null means no tutorial is showing.
        return (TutorialDialogFragment) ((MainActivity) device.current()).getSupportFragmentManager().findFragmentByTag("tutorialDialog");
    }

    // ------------------------------------------------------------------ analytics events at the stand-in

    /** Lets a minute pass so the analytics client sends its queue, then the first event that matches. */
    private static JsonObject waitForEvent(Device device, Predicate<JsonObject> which) {
        // Sixty-one seconds pass just over a minute, so the analytics client's timer is due and
        // the queued events reach the server.
        passTime(device, Duration.ofSeconds(61));
        device.waitFor("the analytics event", () -> hasEvent(which));
        // Returns the first matching event in the order the server received them.
        for (JsonObject event : events()) {
            if (which.test(event)) {
                return event;
            }
        }
        throw new AssertionError();
    }

    private static boolean hasEvent(Predicate<JsonObject> which) {
        for (JsonObject event : events()) {
            if (which.test(event)) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonObject> events() {
        List<JsonObject> events = new ArrayList<>();
        // Each event the server received is a JSON string and is parsed into an object.
        for (String event : BackendServer.current().analyticsEvents()) {
            events.add(JsonParser.parseString(event).getAsJsonObject());
        }
        return events;
    }

    private static String prop(JsonObject event, String name) {
        JsonObject properties = event.getAsJsonObject("properties");
        // Null when the property is missing or JSON null, so predicates that call equals on a
        // literal never throw.
        return properties.has(name) && !properties.get(name).isJsonNull() ? properties.get(name).getAsString() : null;
    }

    // ------------------------------------------------------------------ views and dialogs

    private static List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        // The shadow list can include dialogs that were closed, so only those still showing are
        // kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                open.add(dialog);
            }
        }
        return open;
    }

    /** The titles of the open popups, the top one first. */
    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : openDialogs()) {
            // Only dialogs with a shown title view count, so dialogs without one are left out.
            TextView title = dialog.findViewById(R.id.text_view_title);
            if (title != null && title.isShown()) {
                // Inserting at the front reverses the shown order, so the most recently shown
                // dialog comes first.
                titles.add(0, title.getText().toString());
            }
        }
        return titles;
    }

    /** The message of the top open popup (a web view). */
    private static String dialogMessage() {
        List<Dialog> open = openDialogs();
        // The top dialog is the last one in the open list; its message is what was last loaded
        // into its web view.
        WebView message = open.get(open.size() - 1).findViewById(R.id.web_view_message);
        return shadowOf(message).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : openDialogs()) {
            // Collects every text in every open dialog; tapInDialog uses it for its failure
            // message and the play loop to spot the purchase confirmation.
            Device.collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Taps the text in the top-most open dialog that shows it. */
    private static void tapInDialog(Device device, String text) {
        List<Dialog> open = openDialogs();
        // Searches from the last shown dialog down, so a text present in several dialogs is tapped
        // in the top one.
        for (int i = open.size() - 1; i >= 0; i--) {
            View view = Device.findText(open.get(i).getWindow().getDecorView(), text);
            if (view != null) {
                device.click(view);
                return;
            }
        }
        // Fails the test, listing every text visible in the open dialogs.
        fail("no open dialog shows \"" + text + "\"; dialogs show " + dialogTexts());
    }

    /** The first shown view of the type, depth first. */
    private static <T extends View> T find(View view, Class<T> type) {
        // A view that is not shown is skipped together with its whole subtree, so hidden matches
        // are never returned.
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched in index order and the first match is returned.
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T last(List<T> list) {
        // Fails with an assertion instead of an index error when nothing was recorded.
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }
}
