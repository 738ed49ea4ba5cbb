/*
 * Robolectric tests, run under AppRunner on a 360dp-wide, 2400dp-tall screen, that launch the app
 * through Device and check the screens it records in device.screens. One test covers a normal
 * start that reaches MainActivity showing the catalog's categories and games. Another starts with
 * BackendServer stopped, lands on NetworkErrorActivity, and then starts again from the splash
 * after "Try again". A third stops and restarts the splash before it hands over to home.
 * homeRendered is the wait condition these tests share, and BrowseTest.home also uses it.
 */
package com.quaravex.gamesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.activities.NetworkErrorActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;

import backend.BackendServer;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The app start, and its failure path: the network error screen and its retry. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class AppStartTest {

    @Test
    public void homeShowsTheCatalogCategoriesAndGames() throws Exception {
        Device device = Device.launch();
        device.waitFor("the home screen", () -> homeRendered(device));

        assertEquals(Arrays.asList("SplashActivity", "MainActivity"), device.screens);
        List<String> texts = device.visibleTexts();
        // Expected texts are read from stubs/backend/catalog.json rather than written into the
        // test. For each category, its title and at least one game whose categoryId equals the
        // category's id must be visible.
        JsonObject catalog = JsonParser.parseReader(new FileReader("stubs/backend/catalog.json")).getAsJsonObject();
        for (JsonElement category : catalog.getAsJsonArray("categories")) {
            String title = category.getAsJsonObject().get("title").getAsString();
            assertTrue(title + " in " + texts, texts.contains(title));
            boolean oneOfItsGames = false;
            for (JsonElement game : catalog.getAsJsonArray("games")) {
                JsonObject g = game.getAsJsonObject();
                // The |= keeps the flag true once any game of this category has been found among
                // the visible texts.
                oneOfItsGames |= g.get("categoryId").equals(category.getAsJsonObject().get("id")) && texts.contains(g.get("title").getAsString());
            }
            assertTrue("a game of " + title + " in " + texts, oneOfItsGames);
        }
    }

    @Test
    public void withoutTheBackendTheErrorScreenShowsAndTryAgainStartsOver() throws Exception {
        // The server is down before launch, so the splash's loading fails. It is started again
        // only after the error screen is up, so that the retry can succeed.
        BackendServer.stop();
        Device device = Device.launch();
        device.waitFor("the network error screen", () -> device.current() instanceof NetworkErrorActivity);

        BackendServer.start();
        device.click(device.find("Try again"));
        device.waitFor("the home screen", () -> homeRendered(device));

        // "Try again" starts over from the splash, which is why SplashActivity appears twice in
        // the sequence.
        assertEquals(Arrays.asList("SplashActivity", "NetworkErrorActivity", "SplashActivity", "MainActivity"), device.screens);
    }

    @Test
    public void theSplashGoesOnToHomeWhenTheUserComesBackFromAnotherApp() throws Exception {
        Device device = Device.launch();
        Activity splash = device.current();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The pause and stop calls imitate the user leaving for another app while the splash is
        // showing. Idling the main looper for 2 seconds then lets the splash's delayed work come
        // due while it is stopped.
        instrumentation.callActivityOnPause(splash);
        instrumentation.callActivityOnStop(splash);
        device.settle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Restarting and resuming the same splash must still lead on to MainActivity, and only
        // once, as the screen list checks.
        instrumentation.callActivityOnRestart(splash);
        instrumentation.callActivityOnStart(splash);
        instrumentation.callActivityOnResume(splash);
        device.waitFor("the home screen", () -> homeRendered(device));
        assertEquals(Arrays.asList("SplashActivity", "MainActivity"), device.screens);
    }

    /**
     * Home counts as rendered only when MainActivity is current and its render delegate holds
     * JSON, so callers wait for the loaded content and not just for the activity.
     */
    static boolean homeRendered(Device device) {
        return device.current() instanceof MainActivity
                && device.current(MainActivity.class).getRenderDelegate().getJson() != null;
    }
}
