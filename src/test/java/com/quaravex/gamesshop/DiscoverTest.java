/*
 * Robolectric tests that launch the app through the host Device against the BackendServer, then
 * check both what the user sees and which requests reach the server. They cover the splash's
 * update offer, root check and preferences migration, the retry view of a screen that failed to
 * load, search with its history and suggestions, and the links and in-app clicks of the account
 * page. Tests set up server or device state, launch, and wait for a screen with Device.waitFor
 * before acting, because the app loads asynchronously. The SystemSearchManager shadow, registered
 * through @Config, lets suggestions() and suggestionIntent() reach the app's searchable provider
 * the way the platform's search UI would.
 */
package com.quaravex.gamesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.nitro.templates.CustomWebView;
import com.quaravex.nitro.templates.RenderableCategoryDetailsActivity;
import com.quaravex.nitro.templates.RenderableSearchResultsActivity;

import backend.BackendServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The splash's own checks (app update offer, root check, preferences migration), the
 * failed view inside screens, search and its suggestions and links, web content
 * and app://, popup://, action:// clicks.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp", shadows = DiscoverTest.SystemSearchManager.class)
public class DiscoverTest {

    /**
     * Target of the update link; the test checks that the browser intent carries exactly this URL.
     */
    private static final String UPDATE_PAGE = "https://games.example/update";

    // ------------------------------------------------------------------ app update offer

    @Test
    public void updateLinkOpensTheBrowserAndClosesTheApp() throws Exception {
        // With these arguments the offer is the optional one: its title is "Update available" and
        // it has a Cancel button, unlike the forced offer below.
        BackendServer.current().setLatestVersion(333, 300, "link", UPDATE_PAGE);
        Device device = Device.launch();
        // The offer is a dialog over the splash, so the wait ends as soon as any dialog shows.
        device.waitFor("the update offer", () -> device.dialog() != null);

        assertEquals(Arrays.asList("Update available", "A new version of the app is available", "Cancel", "OK"), device.dialogTexts());
        device.click("OK");

        // OK hands the URL out as an intent recorded in externalIntents, and the app then
        // finishes: no activity is left, and only the splash was ever shown.
        assertEquals(UPDATE_PAGE, device.externalIntents.get(0).getData().toString());
        assertNull(device.current());
        assertEquals(Collections.singletonList("SplashActivity"), device.screens);
    }

    @Test
    public void forcedUpdateFromTheStoreFallsBackToTheBrowserWithoutAStoreApp() throws Exception {
        // appStore as the target with no link makes OK look for a store app first; the browser
        // then gets the store's web page for the app's own package.
        BackendServer.current().setLatestVersion(333, 333, "appStore", null);
        // checkActivities(true) makes the shadow fail intents that no installed activity resolves,
        // so the store intent finds nothing and only the browser installed next can take the
        // fallback.
        Application app = RuntimeEnvironment.getApplication();
        // the device has a browser and no store app
        shadowOf(app).checkActivities(true);
        installBrowser();
        Device device = Device.launch();
        device.waitFor("the update offer", () -> device.dialog() != null);

        assertEquals(Arrays.asList("Update required", "Please update the app to continue", "Cancel", "OK"), device.dialogTexts());
        // A forced update cannot be dismissed with back; only its buttons end it.
        assertFalse(shadowOf(device.dialog()).isCancelable());
        device.click("OK");

        assertEquals("http://play.google.com/store/apps/details?id=com.quaravex.gamesshop", device.externalIntents.get(0).getData().toString());
        assertNull(device.current());
    }

    @Test
    public void declinedForcedUpdateClosesTheApp() throws Exception {
        // Forced offer again, this time declined.
        BackendServer.current().setLatestVersion(333, 333, "link", UPDATE_PAGE);
        Device device = Device.launch();
        device.waitFor("the update offer", () -> device.dialog() != null);

        device.click("Cancel");

        // Cancel on a forced update closes the app before the device registers: the device request
        // never reaches the server.
        assertNull(device.current());
        assertEquals(Collections.singletonList("SplashActivity"), device.screens);
        assertFalse(BackendServer.requestLog().contains("GET /gatewayGames/v1/api/device"));
    }

    // ------------------------------------------------------------------ root check

    @Test
    public void rootedDeviceGetsADialogThatClosesTheApp() {
        // RootBeer counts an installed root manager app as root
        PackageInfo rootManager = new PackageInfo();
        // Installing a package under this name is the only root sign set up, and it is enough for
        // the check to flag the device.
        rootManager.packageName = "eu.chainfire.supersu";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rootManager);
        Device device = Device.launch();
        device.waitFor("the root dialog", () -> device.dialog() != null);

        assertEquals(Arrays.asList("Games Shop cannot run on this device", "This device is rooted", "Close"), device.dialogTexts());
        assertFalse(shadowOf(device.dialog()).isCancelable());
        device.click("Close");

        assertNull(device.current());
        // The app closes without the version check request ever reaching the server.
        assertFalse(BackendServer.requestLog().contains("GET /police/appVersionCheck"));
    }

    // ------------------------------------------------------------------ preferences migration

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void preferencesOfTheOldAppAreMigratedAtStart() throws Exception {
        // the old app left its default preferences on the device; the app's process starts after
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.quaravex.gamesshop-dataDir").resolve("shared_prefs");
        // The XML uses the SharedPreferences file format under the package's default preferences
        // name, so the app can load it as the old app's preferences.
        Files.createDirectories(prefs);
        Files.write(prefs.resolve("com.quaravex.gamesshop_preferences.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <boolean name=\"receive_push_notifications\" value=\"true\" />\n"
                + "    <boolean name=\"send_crash_reports\" value=\"false\" />\n</map>\n").getBytes(StandardCharsets.UTF_8));
        Device device = Device.launch();
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(device));

        // After start the values sit in SETTINGS as strings: the old booleans become "true" and
        // "false", sendAnalyticsReports has no old key yet reads "true", and only the push option
        // is queued in pendingChanges.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        assertEquals("true", settings.getString("pushNotificationOption", null));
        assertEquals("false", settings.getString("sendCrashReports", null));
        assertEquals("true", settings.getString("sendAnalyticsReports", null));
        assertEquals("{\"pushNotificationOption\":true}", settings.getString("pendingChanges", null));
    }

    // ------------------------------------------------------------------ failed view inside a screen

    @Test
    public void screenThatFailedToLoadOffersTryAgain() throws Exception {
        Device device = home();
        // With the server paused the category screen's load fails, so the screen shows its failed
        // view in place of games.
        BackendServer.pause();
        device.click("More");
        device.waitFor("the failed view", () -> device.current() instanceof RenderableCategoryDetailsActivity
                && device.visibleTexts().contains("Try again"));
        assertTrue(device.visibleTexts().contains("No connection to the server, please check your network"));

        // Resuming before Try again lets the retry load the category, after which the failed view
        // goes away.
        BackendServer.resume();
        device.click("Try again");
        device.waitFor("the category's games", () -> device.visibleTexts().contains("Galaxy Raiders"));

        assertFalse(device.visibleTexts().contains("Try again"));
    }

    // ------------------------------------------------------------------ search

    @Test
    public void searchFromTheSearchViewListsTheMatchingGamesAndKeepsTheQuery() throws Exception {
        // A signed-in user, so searches are posted to the search history endpoint.
        Device device = InstallTest.signedIn();
        openSearch(device);
        search(device, "chess");

        List<String> texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.contains("Sky Chess"));
        assertFalse(texts.toString(), texts.contains("Word Quest"));
        // Two history posts match the two entries, ONLINE_GAME and chess, that the local table
        // gets; waitFor is used because the table may fill after the screen settles.
        assertEquals(2, Collections.frequency(BackendServer.requestLog(), "POST /gatewayUserData/v1/api/search/history"));
        device.waitFor("the recent queries", () -> recentQueries().containsAll(Arrays.asList("ONLINE_GAME", "chess")));
    }

    @Test
    public void searchWithoutResultsShowsAllGamesAndSavesNoHistoryForAGuest() throws Exception {
        // A guest: no sign-in, so nothing is posted to the history endpoint although a search
        // runs.
        Device device = home();
        openSearch(device);
        search(device, "zzz");

        // A query matching nothing still lists games: Galaxy Raiders, which has nothing of zzz in
        // its title, is shown.
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Galaxy Raiders"));
        assertFalse(BackendServer.requestLog().contains("POST /gatewayUserData/v1/api/search/history"));
    }

    // ------------------------------------------------------------------ search suggestions

    @Test
    public void suggestionsListTheHistoryThenTheGamesAndOpenTheChosenGame() throws Exception {
        Device device = InstallTest.signedIn();
        openSearch(device);
        search(device, "word");

        // Rows hold the provider's columns in cursor order; index 1 is the text, so the history
        // entry word comes first and the game Word Quest second, with 1004 at index 0.
        List<List<String>> rows = suggestions("wo");
        assertEquals("word", rows.get(0).get(1));
        assertEquals(Arrays.asList("1004", "Word Quest", "Brainy Bits"), rows.get(1).subList(0, 3));
        // Exactly two rows for wo: one history entry and one matching game.
        assertEquals(2, rows.size());
        // the recent search, tapped from the home screen, opens the search screen on it
        device.back();
        // Rows are turned into the intents the search UI would send and delivered from the home
        // screen; the history row reruns the search, the game row opens the game's details.
        device.deliver(suggestionIntent(rows.get(0)));
        device.waitFor("the search for word", () -> device.current() instanceof RenderableSearchResultsActivity
                && device.visibleTexts().contains("Word Quest") && !device.visibleTexts().contains("Sky Chess"));
        device.deliver(suggestionIntent(rows.get(1)));
        device.waitFor("the game", () -> device.current() instanceof RenderableGamesDetailsActivity
                && device.visibleTexts().contains("Word Quest"));
    }

    @Test
    public void aGuestGetsGameSuggestionsFromTwoCharactersOn() throws Exception {
        Device device = home();

        // One character gives no rows at all; two give the single game match and no history row,
        // since a guest has none.
        assertTrue(suggestions("w").isEmpty());
        List<List<String>> rows = suggestions("wo");
        assertEquals(1, rows.size());
        assertEquals("Word Quest", rows.get(0).get(1));
        // No request may touch the user-data gateway, which holds the search history.
        for (String request : BackendServer.requestLog()) {
            assertFalse(request, request.contains("gatewayUserData"));
        }
    }

    // ------------------------------------------------------------------ links, web content, app://, popup://, action://

    @Test
    public void linksAndWebContentOfTheAccountPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on and no browser yet, the first Help tap fails to resolve, so
        // externalIntents stays empty.
        shadowOf(app).checkActivities(true);
        Device device = home();
        openAccount(device);

        // no browser on the device: the link opens nothing and the app goes on
        device.click("Help");
        assertTrue(device.externalIntents.isEmpty());
        installBrowser();
        // a second tap, a while later (a list takes one tap a second)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second tap resolves to the installed browser and is recorded as a view intent for
        // the help page.
        device.click("Help");
        assertEquals(Intent.ACTION_VIEW, device.externalIntents.get(0).getAction());
        assertEquals("https://games.example/help", device.externalIntents.get(0).getData().toString());

        // The about text is the data last loaded into the screen's first CustomWebView: a heading
        // with the app name, version name and version code, then the whole changelog asset read
        // from the source tree.
        String about = shadowOf(Device.first(device.current().getWindow().getDecorView(), CustomWebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(about, about.startsWith("<h3>Games Shop 2.0.0 (332)</h3>"));
        assertTrue(about, about.contains(new String(Files.readAllBytes(Paths.get("src/main/assets/changelog.txt")), StandardCharsets.UTF_8)));
    }

    @Test
    public void popupAppAndActionClicksRunInTheApp() throws Exception {
        Device device = home();
        device.click("Galaxy Raiders");
        device.waitFor("the game", () -> device.current() instanceof RenderableGamesDetailsActivity && device.visibleTexts().contains("Play"));
        // Play on this game opens the Installing games popup; OK closes it and back returns to the
        // home screen so the drawer can reach the account page.
        device.click("Play");
        device.waitFor("the popup", () -> device.dialogTexts().contains("Installing games"));
        device.click("OK");
        device.back();

        openAccount(device);
        device.click("Language");
        device.waitFor("the language popup", () -> device.dialogTexts().contains("Language"));
        device.click("OK");
        // The voucher item's click stays in the app and shows Coming soon on screen.
        device.click("What is a voucher?");
        assertTrue(device.visibleTexts().toString(), device.visibleTexts().contains("Coming soon"));
    }

    // ------------------------------------------------------------------ the host's part

    /**
     * The system's search manager reads an activity's searchable meta-data; Robolectric's answers
     * none. This one lets the platform's own SearchableInfo read it.
     */
    @Implements(SearchManager.class)
    public static class SystemSearchManager extends ShadowSearchManager {
        /**
         * Reads the activity's meta-data from the package manager and hands it to SearchableInfo's
         * hidden static getActivityMetaData through reflection; an activity the package manager
         * does not know gives null.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context context = RuntimeEnvironment.getApplication();
            try {
                ActivityInfo activity = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        from(Context.class, context), from(ActivityInfo.class, activity), from(int.class, 0));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Launches and waits for the home screen without declining any popup.
     */
    private static Device home() {
        Device device = Device.launch();
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(device));
        return device;
    }

    /** The "More" of the home's online games: a search for online games. */
    private static void openSearch(Device device) {
        // Walks up from the Play online title one parent at a time until a subtree holds a shown
        // More text, so the More found belongs to the online games section and not to another
        // section.
        View title = device.find("Play online");
        View more = null;
        for (View group = title; more == null; group = (View) group.getParent()) {
            List<View> found = new ArrayList<>();
            texts(group, "More", found);
            more = found.isEmpty() ? null : found.get(0);
        }
        device.click(more);
        device.waitFor("the search results", () -> device.current() instanceof RenderableSearchResultsActivity
                && device.visibleTexts().contains("Sky Chess"));
    }

    /** Types the query into the search view and presses the keyboard's search key. */
    private static void search(Device device, String query) {
        // search_src_text is the AppCompat SearchView's text field; IME_ACTION_SEARCH is what the
        // keyboard's search key sends, which submits the query, and settle lets the resulting load
        // finish.
        TextView field = device.current().findViewById(androidx.appcompat.R.id.search_src_text);
        field.requestFocus();
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        device.settle();
    }

    /** The queries kept in the recent-suggestions table of the app's provider (SearchRecentSuggestions). */
    private static List<String> recentQueries() {
        // Returns an empty list while the database file does not exist yet, so a waitFor can poll
        // before the provider creates it.
        Application app = RuntimeEnvironment.getApplication();
        List<String> queries = new ArrayList<>();
        if (!app.getDatabasePath("suggestions.db").exists()) {
            return queries;
        }
        // Opened read-only so polling never writes to the app's database; database and cursor both
        // close after the loop.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("suggestions.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT query FROM suggestions", null)) {
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(0));
            }
        }
        return queries;
    }

    /**
     * Resolves the search activity's searchable configuration through the SearchManager, which
     * answers through the SystemSearchManager shadow above.
     */
    private static SearchableInfo searchable() {
        Application app = RuntimeEnvironment.getApplication();
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        return searchManager.getSearchableInfo(new ComponentName(app, RenderableSearchResultsActivity.class));
    }

    /** The suggestion rows, asked for the way the system's search UI asks the searchable's provider. */
    private static List<List<String>> suggestions(String query) {
        // getSuggestions is hidden from the SDK and called by reflection; every column of each row
        // is copied as a string, so index positions follow the provider's projection, and a cursor
        // with no rows gives an empty list.
        SearchManager searchManager = (SearchManager) RuntimeEnvironment.getApplication().getSystemService(Context.SEARCH_SERVICE);
        List<List<String>> rows = new ArrayList<>();
        try (Cursor cursor = ReflectionHelpers.callInstanceMethod(searchManager, "getSuggestions",
                from(SearchableInfo.class, searchable()), from(String.class, query))) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The intent the search UI sends for a tapped suggestion row. */
    private static Intent suggestionIntent(List<String> row) {
        // Column 4 of a row becomes the intent action and column 5 the data extra, the positions
        // the provider's rows use; the target is the searchable's own search activity.
        return new Intent(row.get(4)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SearchManager.EXTRA_DATA_KEY, row.get(5))
                .setComponent(searchable().getSearchActivity());
    }

    /**
     * Registers an activity that answers ACTION_VIEW for http and https in the default category,
     * so web links resolve to it and are recorded as external intents.
     */
    private static void installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /** The account tab of the explore screen, reached through the drawer. */
    private static void openAccount(Device device) {
        // Each wait lets the next click find its text: Account only once the explore screen shows
        // it, Help only once the tab has rendered.
        BrowseTest.openFromDrawer(device, "Explore");
        device.waitFor("the explore screen", () -> device.visibleTexts().contains("Account"));
        device.click("Account");
        device.waitFor("the account tab", () -> device.visibleTexts().contains("Help"));
    }

    /**
     * Depth-first collection of shown TextViews whose trimmed text equals the given one; a hidden
     * view ends the walk for its whole subtree, so texts in hidden sections never match.
     */
    private static void texts(View view, String text, List<View> into) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text, into);
            }
        }
    }
}
