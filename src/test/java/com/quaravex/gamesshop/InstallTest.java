package com.quaravex.gamesshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.templates.DynamicGamesAction;

import backend.BackendServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J29 download and install of an owned native game, J36 play, J37 uninstall, J38 the package
 * receiver, J39 the reconciliation at start and J2 the app's own update, from the launcher on.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class InstallTest {

    private static final String GALAXY_RAIDERS = "com.example.games.galaxyraiders";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Test
    public void aFreeGameDownloadsInstallsThroughTheSystemInstallerAndPlays() throws Exception {
        Device device = signedIn();
        DynamicGamesAction action = openGame(device, "Galaxy Raiders");
        assertEquals("Free", button(action));

        getFree(device, action);
        Intent installer = device.externalIntents.get(device.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("com.quaravex.gamesshop.provider", installer.getData().getAuthority());
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1001.apk");
        assertArrayEquals(served(delivered()), Files.readAllBytes(apk.toPath()));

        systemInstaller(device, installer, Activity.RESULT_OK, GALAXY_RAIDERS);
        assertEquals("Play", button(action));
        assertTrue(device.find("Uninstall").isShown());

        device.click(action.mActionButton);
        device.click("OK"); // the how-to-install guide, once
        Intent launched = device.externalIntents.get(device.externalIntents.size() - 1);
        assertEquals(GALAXY_RAIDERS, launched.getComponent().getPackageName());
    }

    // ---------------------------------------------------------------- the user's and the host's parts

    /** The app from its launcher, the privacy popup declined, the user signed in on the LCM page. */
    static Device signedIn() throws Exception {
        Device device = Device.launch();
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity
                && device.current(MainActivity.class).getRenderDelegate().getJson() != null);
        if (device.dialog() != null) {
            device.click("Decline");
        }
        device.click("Sign in");
        device.waitFor("the sign-in page", () -> device.dialog() != null && webView(device.dialog().getWindow().getDecorView()) != null
                && shadowOf(webView(device.dialog().getWindow().getDecorView())).getLastLoadedUrl() != null);
        WebView web = webView(device.dialog().getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        Matcher token = Pattern.compile("name=\"access_token\" value=\"([^\"]*)\"").matcher(fetch(url));
        assertTrue(token.find());
        HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url.replaceAll("\\?.*", "")))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("access_token=" + token.group(1) + "&username=player1&password=secret1")).build(),
                HttpResponse.BodyHandlers.ofString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer.headers().firstValue("Location").get());
        device.waitFor("signed in", () -> Boolean.TRUE.equals(com.quaravex.nitro.NitroApplication.getInstance().getSettingsManager().signedIn.value()));
        return device;
    }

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
        return device.current().findViewById(R.id.game_action_view);
    }

    static String button(DynamicGamesAction action) {
        return action.mActionButton.isShown() ? action.mActionButton.getText().toString() : null;
    }

    /** Taps "Free" and buys without a spending limit, then lets the app run until it asks to install. */
    static void getFree(Device device, DynamicGamesAction action) {
        device.click(action.mActionButton);
        if (device.dialog() != null) {
            device.click("Buy now");
        }
        device.waitFor("the installer", () -> !device.externalIntents.isEmpty()
                && Intent.ACTION_INSTALL_PACKAGE.equals(device.externalIntents.get(device.externalIntents.size() - 1).getAction()));
    }

    /**
     * The system installer's part: it answers the app's request with the result; on success the
     * package is there (with a launcher activity) and the system sends PACKAGE_ADDED.
     */
    static void systemInstaller(Device device, Intent request, int result, String packageName) {
        if (result == Activity.RESULT_OK) {
            addPackage(packageName, 0);
        }
        shadowOf(device.current()).receiveResult(request, result, null);
        if (result == Activity.RESULT_OK) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        }
        device.settle();
    }

    static void addPackage(String packageName, int flags) {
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
    }

    /** The URL of the last delivery the stand-in made (its file name). */
    static String delivered() {
        String last = null;
        for (String request : BackendServer.requestLog()) {
            if (request.startsWith("GET /files/")) {
                last = request.substring(4).replaceAll(" .*", "");
            }
        }
        return "http://127.0.0.1:" + BackendServer.PORT + last;
    }

    static byte[] served(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    static String fetch(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
