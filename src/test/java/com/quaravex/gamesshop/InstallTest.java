/*
 * Robolectric tests that drive the games shop app from its launcher through sign-in, buying,
 * downloading, installing, playing and uninstalling games, and through the app's own update and
 * the start-up check of stored games against installed packages. Each test gets a Device from
 * signedIn or Device.launch, opens a game's details with openGame and acts through the action
 * button, dialogs and the system installer's result. Intents the app sends outside itself collect
 * in device.externalIntents, which tests read from the end or consume with remove(0). The
 * backend's request log is shared state: count tallies requests by prefix, and delivered recovers
 * the last file URL so served can fetch the same bytes to compare with what landed on disk.
 */
package com.quaravex.gamesshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.templates.DynamicGamesAction;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.orange.update.AppInstaller;
import com.orange.update.IPartnerAppInstallService;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.download.DownloadForegroundService;
import com.quaravex.nitro.services.KeepAliveService;

import backend.BackendServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Download and install of an owned native game, play, uninstall, the package
 * receiver, the reconciliation at start and the app's own update, from the launcher on.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class InstallTest {

    /**
     * The package the system installer reports as installed for Galaxy Raiders; the launch after
     * Play must target it, and start-up tests store and install it under this name.
     */
    private static final String GALAXY_RAIDERS = "com.example.games.galaxyraiders";
    /**
     * The package the app looks for as a partner installer; tests add it either with FLAG_SYSTEM
     * or without it to steer which install path the app takes.
     */
    private static final String PARTNER_INSTALLER = "com.orange.update";
    /**
     * A single client reaches the backend directly, outside the app, for served, fetch and the
     * sign-in form post.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Test
    public void aFreeGameDownloadsInstallsThroughTheSystemInstallerAndPlays() throws Exception {
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        assertEquals("Free", button(action));

        getFree(device, action);
        // The installer request is taken from the end of the list, because earlier external
        // intents may already be there.
        Intent installer = device.externalIntents.get(device.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The APK reaches the installer as a content URI of the app's provider, not as a file
        // path, which is why the authority is checked.
        assertEquals("com.quaravex.gamesshop.provider", installer.getData().getAuthority());
        // Downloads are written as the game's id plus .apk in the app's external files dir; 1001
        // is Galaxy Raiders' id, as the stored documents further down also show.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1001.apk");
        // Fetching the last delivered URL again and comparing byte for byte proves the whole file
        // arrived unchanged.
        assertArrayEquals(served(delivered()), Files.readAllBytes(apk.toPath()));

        // With RESULT_OK, systemInstaller adds the package and broadcasts PACKAGE_ADDED, and that
        // is what turns the button into Play.
        systemInstaller(device, installer, Activity.RESULT_OK, GALAXY_RAIDERS);
        assertEquals("Play", button(action));
        assertTrue(device.find("Uninstall").isShown());

        press(device, action);
        Intent launched = device.externalIntents.get(device.externalIntents.size() - 1);
        assertEquals(GALAXY_RAIDERS, launched.getComponent().getPackageName());
    }

    @Test
    public void aDownloadShowsItsProgressPausesAndResumesWithARange() throws Exception {
        // Slows the delivery so the download is still running while the test watches its progress
        // and pauses it.
        BackendServer.current().setDownloadRate(100);
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        // tap rather than device.click, because click waits for the app to rest and a running
        // download keeps it busy.
        tap(action.mActionButton);
        device.runUntil("the spending limit offer", () -> device.dialogTexts().contains("Buy now"));
        tap(device.find("Buy now"));
        ProgressBar bar = action.findViewById(R.id.downloadProgress);
        device.runUntil("progress", () -> bar.isShown() && bar.getProgress() > 0);
        // The foreground download service posts one notification under its fixed id; its actions
        // are Pause at index 0 and Cancel at index 1, an order the queue test relies on.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DownloadForegroundService.NOTIFICATION_FOREGROUND_SERVICE);
        assertEquals("Galaxy Raiders", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals("Pause", notification.actions[0].title.toString());
        assertEquals("Cancel", notification.actions[1].title.toString());

        // Tapping the progress bar pauses a running download; the second tap further down resumes
        // it.
        tap(bar);
        device.runUntil("the pause", () -> device.visibleTexts().contains("Download paused")).settle();
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1001.apk");
        // The partial file's length is the offset the resumed request must ask for: with 5000
        // bytes on disk the log must show "Range: bytes=5000-".
        long paused = apk.length();
        assertTrue(paused > 0);

        tap(bar);
        device.waitFor("the installer", () -> !device.externalIntents.isEmpty());
        assertTrue(BackendServer.requestLog().contains("GET " + delivered().replaceAll("^http://[^/]*", "") + " Range: bytes=" + paused + "-"));
        assertArrayEquals(served(delivered()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aSecondDownloadWaitsInTheQueueAndStartsWhenTheFirstIsCancelledFromTheNotification() throws Exception {
        // An even slower rate keeps the first download running long enough for a second one to be
        // queued behind it.
        BackendServer.current().setDownloadRate(40);
        Device device = signedIn();
        DynamicGamesAction galaxy = openGame(device, "Galaxy Raiders");
        tap(galaxy.mActionButton);
        device.runUntil("the spending limit offer", () -> device.dialogTexts().contains("Buy now"));
        tap(device.find("Buy now"));
        device.runUntil("the first download", () -> galaxy.findViewById(R.id.downloadProgress).isShown());

        tap(device.find("Bubble Pop"));
        // Bubble Pop's details open as a new activity, so the wait also requires the current
        // activity to differ from Galaxy Raiders' one.
        device.runUntil("Bubble Pop's details", () -> device.current() != galaxy.getContext()
                && ((DynamicGamesAction) device.current().findViewById(R.id.game_action_view)).mActionButton.isShown());
        DynamicGamesAction bubble = device.current().findViewById(R.id.game_action_view);
        tap(bubble.mActionButton);
        device.runUntil("the spending limit offer", () -> device.dialogTexts().contains("Buy now"));
        tap(device.find("Buy now"));
        device.runUntil("the second game queued", () -> bubble.findViewById(R.id.downloadProgress).isShown());
        // Only one delivery request so far: the second game waits in the queue instead of
        // downloading alongside the first.
        assertEquals(1, count("GET /files/"));

        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DownloadForegroundService.NOTIFICATION_FOREGROUND_SERVICE);
        // Sending the Cancel action's PendingIntent cancels the running download just as a tap in
        // the notification shade would.
        notification.actions[1].actionIntent.send();
        device.waitFor("the installer", () -> !device.externalIntents.isEmpty());
        // A second delivery request shows that cancelling the first started the queued game.
        assertEquals(2, count("GET /files/"));
        // The first download never reached the installer, so the only install request is Bubble
        // Pop's, whose file carries its id 1008.
        assertTrue(device.externalIntents.get(0).getData().getPath().endsWith("/1008.apk"));
        // Cancelling also deletes the partial file of the cancelled game.
        assertTrue(!new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1001.apk").exists());
    }

    @Test
    public void aCancelledOrFailedInstallIsOfferedAgain() throws Exception {
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        getFree(device, action);

        // remove(0) consumes the request, so get(0) below is the one sent by the retry;
        // RESULT_CANCELED adds no package, so the game stays installable.
        systemInstaller(device, device.externalIntents.remove(0), Activity.RESULT_CANCELED, GALAXY_RAIDERS);
        press(device, action);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, device.externalIntents.get(0).getAction());

        // RESULT_FIRST_USER is handled as a failure, distinct from a cancel, and the app says so
        // on screen.
        systemInstaller(device, device.externalIntents.remove(0), Activity.RESULT_FIRST_USER, GALAXY_RAIDERS);
        assertTrue(device.visibleTexts().contains("Installation failed"));
        press(device, action);
        systemInstaller(device, device.externalIntents.remove(0), Activity.RESULT_OK, GALAXY_RAIDERS);
        assertEquals("Play", button(action));
    }

    @Test
    public void thePartnerInstallerInstallsWhenItIsASystemAppWithTheSameSignature() throws Exception {
        // The app and the partner installer get the same signature; together with FLAG_SYSTEM on
        // the partner this is the case in which the app hands the file to the partner.
        Signature ours = new Signature("0123456789abcdef");
        // getInternalMutablePackageInfo returns the info the shadow package manager keeps, so
        // setting signatures on it changes what the app reads back.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{ours};
        addPackage(PARTNER_INSTALLER, ApplicationInfo.FLAG_SYSTEM).signatures = new Signature[]{ours};
        PartnerInstaller partner = new PartnerInstaller();
        // Any bind to that action and package now yields the in-process PartnerInstaller, as
        // though the partner app had answered.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.orange.update.action.INSTALL_PACKAGE").setPackage(PARTNER_INSTALLER),
                new ComponentName(PARTNER_INSTALLER, PARTNER_INSTALLER + ".InstallService"), partner);
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        device.click(action.mActionButton);
        device.click("Buy now");
        // The wait ends once installApp has read the whole file.
        device.waitFor("the partner installer", () -> partner.apk != null);

        // No external intent means the system installer was never asked.
        assertTrue(device.externalIntents.isEmpty());
        // The partner receives a URI under a separate provider authority, not the one the system
        // installer is given.
        assertEquals("com.quaravex.gamesshop.apps_orange.fileprovider", partner.uri.getAuthority());
        assertArrayEquals(served(delivered()), partner.apk);
        // The partner only reports success; the package appearing and the PACKAGE_ADDED broadcast
        // are what make the app show Play.
        addPackage(GALAXY_RAIDERS, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GALAXY_RAIDERS)));
        device.waitFor("the game installed", () -> "Play".equals(button(action)));
    }

    @Test
    public void withoutASystemPartnerInstallerTheSystemInstallerIsAsked() throws Exception {
        // Present but without FLAG_SYSTEM, so the app falls back to the system installer.
        addPackage(PARTNER_INSTALLER, 0);
        Device device = signedIn();
        getFree(device, openGame(device, "Galaxy Raiders"));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, device.externalIntents.get(0).getAction());
    }

    @Test
    public void anInstalledGameIsUninstalledThroughTheSystem() throws Exception {
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        getFree(device, action);
        systemInstaller(device, device.externalIntents.remove(0), Activity.RESULT_OK, GALAXY_RAIDERS);

        // Uninstalling goes out as ACTION_UNINSTALL_PACKAGE with a package: URI, and a cancelled
        // result leaves the game playable.
        device.click("Uninstall");
        Intent uninstall = device.externalIntents.remove(0);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + GALAXY_RAIDERS, uninstall.getDataString());
        shadowOf(device.current()).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        device.settle();
        assertEquals("Play", button(action));

        device.click("Uninstall");
        uninstall = device.externalIntents.remove(0);
        // The package is removed before the result and the broadcast arrive, so any check the app
        // makes on either finds it gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(GALAXY_RAIDERS);
        shadowOf(device.current()).receiveResult(uninstall, Activity.RESULT_OK, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GALAXY_RAIDERS)));
        device.settle();
        // After removal the owned game is offered again as Free and the Uninstall button is
        // hidden.
        assertTrue(!device.visibleTexts().contains("Uninstall"));
        assertEquals("Free", button(action));
    }

    @Test
    public void anOnlineGameOpensInACustomTabOrElseInTheBrowser() throws Exception {
        // A browser is made present: an activity that handles http VIEW intents and a service that
        // answers Custom Tabs connections.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.CustomTabs");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"), tabs, new BrowserTabs().onBind(null));
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Word Quest");
        device.click(action.mActionButton);
        device.click("Buy now");
        device.waitFor("the game opened", () -> !device.externalIntents.isEmpty());

        Intent tab = device.externalIntents.remove(0);
        assertEquals("com.example.browser", tab.getPackage());
        // The game opens at a play URL on the backend that carries a ticket; 1004 is Word Quest's
        // id.
        assertTrue(tab.getDataString().startsWith("http://127.0.0.1:" + BackendServer.PORT + "/play/1004?ticket="));
        // The tab intent names the app's KeepAliveService through the Custom Tabs keep-alive
        // extra.
        Intent keepAlive = tab.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE");
        assertEquals(KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        assertEquals("Play online", button(action));

        // Without the Custom Tabs service only the browser activity is left, so the app falls back
        // to a plain VIEW intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(tabs);
        device.click(action.mActionButton);
        // The purchase dialog may not come up a second time for a game already bought.
        if (device.dialog() != null) {
            device.click("Buy now");
        }
        Intent page = device.externalIntents.remove(0);
        // No target package means any browser may open the page, and it gets the same play URL as
        // before.
        assertEquals(null, page.getPackage());
        assertEquals(tab.getDataString(), page.getDataString());
    }

    @Test
    public void aDownloadFailsOnStorageThatCannotBeWrittenAndStartsAgain() throws Exception {
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        // Read-only external storage makes the download fail before anything is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        device.click(action.mActionButton);
        device.click("Buy now");
        device.waitFor("the failure", () -> device.dialogTexts().contains("The storage of this device cannot be written"));
        device.click("OK");
        assertTrue(device.visibleTexts().contains("Download failed"));

        // With writable storage restored, pressing again restarts the download without a second
        // purchase.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device.click(action.mActionButton);
        device.waitFor("the installer", () -> !device.externalIntents.isEmpty());
    }

    @Test
    public void anOfferedUpdateOfTheAppIsDownloadedAndInstalled() throws Exception {
        // The backend reports version 333 as the latest, so the launch check offers an update.
        BackendServer.current().setLatestVersion(333);
        Device device = Device.launch();
        device.waitFor("the update offer", () -> device.dialogTexts().contains("Update available"));
        device.click("OK");
        device.waitFor("the installer", () -> !device.externalIntents.isEmpty());

        Intent installer = device.externalIntents.remove(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "games-shop-update.apk");
        // The app's update is stored under a fixed file name and fetched from a fixed backend
        // path, not one based on a game id.
        assertArrayEquals(served("http://127.0.0.1:" + BackendServer.PORT + "/files/games-shop-update.apk"), Files.readAllBytes(apk.toPath()));
        // An OK result from the installer lets the app go on to its home screen.
        shadowOf(device.current()).receiveResult(installer, Activity.RESULT_OK, null);
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity);
    }

    @Test
    public void aDeclinedUpdateLetsTheAppStart() throws Exception {
        BackendServer.current().setLatestVersion(333);
        Device device = Device.launch();
        device.waitFor("the update offer", () -> device.dialogTexts().contains("Update available"));
        device.click("Cancel");
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity);
        // Declining downloads nothing, and each start-up request is made exactly once.
        assertEquals(0, count("GET /files/"));
        assertEquals(1, count("GET /gatewayGames/v1/api/device"));
        assertEquals(1, count("GET /lcm/subscription/type/purchasable"));
    }

    @Test
    public void anUpdateOfAnUnknownKindReportsTheFailureAndLetsTheAppStart() throws Exception {
        // The update is of a kind the app does not handle, so accepting it must end in the failure
        // dialogs instead of an install.
        BackendServer.current().setLatestVersion(333, 0, "sideload", "http://127.0.0.1:" + BackendServer.PORT + "/files/games-shop-update.apk");
        Device device = Device.launch();
        device.waitFor("the update offer", () -> device.dialogTexts().contains("Update available"));
        device.click("OK");
        device.waitFor("the update failure", () -> device.dialogTexts().contains("The update could not be downloaded"));
        assertTrue(device.dialogTexts().contains("Update failed"));
        device.click("OK");
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity);
        assertTrue(device.externalIntents.isEmpty());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void storedGamesAreCheckedAgainstTheInstalledPackagesAtStart() throws Exception {
        // an earlier use left Galaxy Raiders installed and Bubble Pop bought; since then the first
        // was uninstalled and the second installed while the app's process was not running
        storedFromAnEarlierUse(stored("1001", GALAXY_RAIDERS, GameArticleState.PLAYABLE),
                stored("1008", "com.example.games.bubblepop", ArticleState.PURCHASED));
        // Packages go in before the lazily loaded application is created, so the start-up check
        // already sees them.
        installedBeforeStart("com.example.games.bubblepop");
        Device device = BrowseTest.home();

        DynamicGamesAction galaxy = openGame(device, "Galaxy Raiders");
        // Stored as playable but its package is gone, so it is offered again as Free, with no
        // Uninstall button.
        assertEquals("Free", button(galaxy));
        assertFalse(device.visibleTexts().contains("Uninstall"));
        // Stored as bought and its package is present, so it shows Play.
        assertEquals("Play", button(openGame(device, "Bubble Pop")));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void anotherGameUninstalledLeavesThisGamesUninstallButton() throws Exception {
        storedFromAnEarlierUse(stored("1001", GALAXY_RAIDERS, GameArticleState.PLAYABLE),
                stored("1008", "com.example.games.bubblepop", GameArticleState.PLAYABLE));
        installedBeforeStart(GALAXY_RAIDERS);
        installedBeforeStart("com.example.games.bubblepop");
        Device device = BrowseTest.home();
        DynamicGamesAction galaxy = openGame(device, "Galaxy Raiders");
        assertTrue(device.find("Uninstall").isShown());

        // Removing another game's package and broadcasting it must not touch the state of the game
        // shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.games.bubblepop");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.games.bubblepop")));
        device.settle();
        assertTrue(device.find("Uninstall").isShown());
        assertEquals("Play", button(galaxy));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aPendingRequestAndAnUnfinishedInstallAreOfferedAgainAtStart() throws Exception {
        // the process ended while the app waited for Block Builder's delivery and for the system
        // installer of Turbo Street, whose package never arrived
        storedFromAnEarlierUse(stored("1002", "com.example.games.blockbuilder", ArticleState.DOWNLOADING | ArticleState.PENDING),
                stored("1003", "com.example.games.turbostreet", GameArticleState.INSTALLING));
        Device device = BrowseTest.home();

        // A request left pending when the process ended is cleared at start, so the button works
        // again and "Pending" is gone.
        DynamicGamesAction block = openGame(device, "Block Builder");
        assertTrue(block.mActionButton.isEnabled());
        assertFalse(device.visibleTexts().contains("Pending"));
        device.back();
        // An install whose package never arrived is also offered again.
        assertTrue(openGame(device, "Turbo Street").mActionButton.isEnabled());
    }

    // ---------------------------------------------------------------- the user's and the host's parts

    /** A tap that doesn't wait for the app to rest (a download may be running). */
    static void tap(View view) {
        // Walks up to the nearest clickable ancestor, because the view handed in, such as a label
        // inside the button, may not handle clicks; it stops at a view whose parent is not a View.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The app from its launcher, the privacy popup declined, the user signed in on the LCM page. */
    static Device signedIn() throws Exception {
        Device device = Device.launch();
        // The wait also requires the render delegate's JSON, so the home screen's content has
        // loaded before the popup or Sign in is looked for.
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity
                && device.current(MainActivity.class).getRenderDelegate().getJson() != null);
        // The privacy popup may not be shown, so it is declined only when present.
        if (device.dialog() != null) {
            device.click("Decline");
        }
        device.click("Sign in");
        // The sign-in page is a WebView inside a dialog; the wait lasts until that WebView has
        // loaded a URL.
        device.waitFor("the sign-in page", () -> device.dialog() != null && webView(device.dialog().getWindow().getDecorView()) != null
                && shadowOf(webView(device.dialog().getWindow().getDecorView())).getLastLoadedUrl() != null);
        WebView web = webView(device.dialog().getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is fetched directly and the form's hidden access_token is taken from it by the
        // regular expression.
        Matcher token = Pattern.compile("name=\"access_token\" value=\"([^\"]*)\"").matcher(fetch(url));
        assertTrue(token.find());
        // The form is posted to the page URL stripped of its query string, and the answer's
        // Location header is the redirect a browser would follow.
        HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url.replaceAll("\\?.*", "")))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("access_token=" + token.group(1) + "&username=player1&password=secret1")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Passing that redirect to the app's WebViewClient, as though the WebView were about to
        // load it, completes sign-in inside the app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer.headers().firstValue("Location").get());
        // Boolean.TRUE.equals also copes with a value that is still null.
        device.waitFor("signed in", () -> Boolean.TRUE.equals(com.quaravex.nitro.NitroApplication.getInstance().getSettingsManager().signedIn.value()));
        return device;
    }

    /**
     * Depth-first search for the first WebView in a view tree, returning null when there is none;
     * a view that is not a ViewGroup never enters the loop.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the game on the current screen and waits for its details with the action button. */
    static DynamicGamesAction openGame(Device device, String title) {
        device.click(title);
        device.waitFor(title + "'s details", () -> device.current() instanceof RenderableGamesDetailsActivity
                && ((DynamicGamesAction) device.current().findViewById(R.id.game_action_view)).mActionButton.isShown());
        // The details screen's action view, whose button the callers press and read.
        return device.current().findViewById(R.id.game_action_view);
    }

    /** Taps the action button; the how-to-install guide, shown once before an owned game's first action, is confirmed. */
    static void press(Device device, DynamicGamesAction action) {
        device.click(action.mActionButton);
        // The install guide is shown only once, so it is confirmed only when it appears.
        if (device.dialogTexts().contains("Installing games")) {
            device.click("OK");
        }
    }

    static String button(DynamicGamesAction action) {
        // Returns null while the button is hidden, so a hidden button is never mistaken for one
        // with some text.
        return action.mActionButton.isShown() ? action.mActionButton.getText().toString() : null;
    }

    /** Taps "Free" and buys without a spending limit, then lets the app run until it asks to install. */
    static void getFree(Device device, DynamicGamesAction action) {
        device.click(action.mActionButton);
        // The purchase dialog appears only for some games, so Buy now is tapped only when it is
        // there.
        if (device.dialog() != null) {
            device.click("Buy now");
        }
        // The last intent must be an install request, because earlier external intents may already
        // be in the list.
        device.waitFor("the installer", () -> !device.externalIntents.isEmpty()
                && Intent.ACTION_INSTALL_PACKAGE.equals(device.externalIntents.get(device.externalIntents.size() - 1).getAction()));
    }

    /**
     * The system installer's part: it answers the app's request with the result; on success the
     * package is there (with a launcher activity) and the system sends PACKAGE_ADDED.
     */
    static void systemInstaller(Device device, Intent request, int result, String packageName) {
        // The package is added before the result is delivered, so the app already finds it
        // installed when it handles the result.
        if (result == Activity.RESULT_OK) {
            addPackage(packageName, 0);
        }
        shadowOf(device.current()).receiveResult(request, result, null);
        if (result == Activity.RESULT_OK) {
            // PACKAGE_ADDED is broadcast only on success, after the result.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        }
        // settle lets the app handle the result and the broadcast before the caller asserts.
        device.settle();
    }

    /** The partner installer's service (another app): it reads the file the app hands it and reports the install done. */
    static final class PartnerInstaller extends IPartnerAppInstallService.Stub {
        /**
         * Both fields are volatile so that values written in installApp are seen by the test's
         * waitFor; uri is written before apk, so once apk is non-null uri is set too.
         */
        volatile Uri uri;
        volatile byte[] apk;

        @Override
        public int getVersion() {
            // Version reported to the app when it asks which partner service version it is talking
            // to.
            return 1;
        }

        @Override
        public int installApp(Uri uri) {
            // Reads through the content resolver, so the URI the app hands over must be readable;
            // any exception, including a null stream, is answered with ERROR_FILE_READ_FAILED.
            try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                this.uri = uri;
                apk = in.readAllBytes();
                return AppInstaller.INSTALL_SUCCEEDED;
            } catch (Exception e) {
                return AppInstaller.ERROR_FILE_READ_FAILED;
            }
        }
    }

    /** The browser's Custom Tabs service (another app), as far as the app's connection uses it. */
    static final class BrowserTabs extends CustomTabsService {
        /**
         * Answers with fixed values: warmup, newSession and mayLaunchUrl succeed, and every other
         * call is refused or returns null.
         */
        @Override
        protected boolean warmup(long flags) {
            return true;
        }

        @Override
        protected boolean newSession(CustomTabsSessionToken session) {
            return true;
        }

        @Override
        protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            return true;
        }

        @Override
        protected Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
            return false;
        }

        @Override
        protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) {
            return false;
        }

        @Override
        protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
            return RESULT_FAILURE_DISALLOWED;
        }

        @Override
        protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
            return false;
        }

        @Override
        protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
            return false;
        }
    }

    static long count(String prefix) {
        // Counts log entries that start with the prefix; with "GET /files/" every delivery request
        // is counted, a resumed Range request included.
        return BackendServer.requestLog().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * The app's database as an earlier use left it on the device, written before the app's process
     * starts: the couchbase stand-in's file games.cblite2.json (R.string.app_database_name) in the
     * app's files dir, the documents by id.
     */
    static void storedFromAnEarlierUse(String... documents) throws Exception {
        // The package's data dir in Robolectric's temp directory, created before the application
        // exists, so the app finds the file when it starts.
        Path files = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.quaravex.gamesshop-dataDir").resolve("files");
        Files.createDirectories(files);
        // The documents are joined into one JSON object keyed by id, e.g.
        // {"1001":{...},"1008":{...}}.
        Files.write(files.resolve("games.cblite2.json"), ("{" + String.join(",", documents) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** A stored game document, with the fields the start's check reads. */
    static String stored(String id, String appIdentifier, int articleState) {
        // stored("1001", pkg, s) gives
        // "1001":{"id":"1001","contentType":"GAME","appIdentifier":pkg,"articleState":s}; s may
        // combine flags with |, as DOWNLOADING | PENDING does.
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"contentType\":\"GAME\",\"appIdentifier\":\"" + appIdentifier
                + "\",\"articleState\":" + articleState + "}";
    }

    /**
     * A package already on the device when the app's process starts. The shadow package manager's
     * tables are shared by all its instances, so one made here fills them without asking for the
     * application (which, lazily loaded, would be created by that).
     */
    static void installedBeforeStart(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A new ShadowApplicationPackageManager writes to the shared tables, so this never asks
        // for the application.
        new ShadowApplicationPackageManager().installPackage(info);
    }

    /**
     * Installs a package with the given ApplicationInfo flags and gives it a launcher activity, so
     * the app can launch it on Play.
     */
    static PackageInfo addPackage(String packageName, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Returns the package manager's own stored info, so a caller setting signatures on it
        // changes what the app reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
    }

    /** The URL of the last delivery the stand-in made (its file name). */
    static String delivered() {
        String last = null;
        for (String request : BackendServer.requestLog()) {
            if (request.startsWith("GET /files/")) {
                // substring(4) drops "GET " and the regular expression drops everything from the
                // first space, so "GET /files/x.apk Range: bytes=5000-" becomes "/files/x.apk".
                last = request.substring(4).replaceAll(" .*", "");
            }
        }
        return "http://127.0.0.1:" + BackendServer.PORT + last;
    }

    static byte[] served(String url) throws Exception {
        // Returns the response body as bytes without looking at the status code.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    static String fetch(String url) throws Exception {
        // Returns the response body as text, as signedIn uses it to read the sign-in page.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
