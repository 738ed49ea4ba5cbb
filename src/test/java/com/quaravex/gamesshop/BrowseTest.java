/*
 * Robolectric tests that drive the app as a user would, from launch through home, the drawer,
 * category and genre lists, game details, screenshots, developer and recommendation screens. They
 * check what is shown against stubs/backend/catalog.json and against BackendServer's request logs.
 * Each test begins with home(), and input goes through Device.click or through swipe and
 * tapCenter, which build MotionEvents and then let frames run. Screen content is read by walking
 * the view tree from the decor view: titlesIn collects cell titles by template name, and seen
 * crosses template names off a set, with templateOf deriving each name from the view's class.
 */
package com.quaravex.gamesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.gamesshop.activities.RenderableDeveloperDetailsActivity;
import com.quaravex.gamesshop.activities.RenderableGameScreenshotsActivity;
import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;
import com.quaravex.gamesshop.templates.JsObject;
import com.quaravex.gamesshop.templates.RenderableCategoryActivity;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableCategoryDetailsActivity;
import com.quaravex.nitro.templates.RenderableRecommendationDetailsActivity;

import backend.BackendServer;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Home and its navigation, paging, category and genre lists, game details,
 * screenshots, developer details, recommendations and offline rendering, each
 * reached from the launcher through the app's own screens and the stand-in's structures.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class BrowseTest {

    @Test
    public void homeShowsItsPartsAndTheDrawerOpensTheExploreTabs() throws Exception {
        Device device = home();
        List<String> texts = device.visibleTexts();
        for (String part : new String[]{"Sign in to see your games", "Featured", "Play without limits", "Racing games",
                "Trailers", "Play online", "Games Flat", "4.99 EUR / month"}) {
            assertTrue(part + " in " + texts, texts.contains(part));
        }
        for (JsonElement category : catalog().getAsJsonArray("categories")) {
            assertTrue(texts.contains(category.getAsJsonObject().get("title").getAsString()));
        }
        // the carousel's first item is the first featured game
        tapCenter(device, device.current().findViewById(com.quaravex.nitro.R.id.view_pager));
        // Tapping the carousel's center opens the item it currently shows, and the details
        // activity takes the game's title.
        assertEquals("Dungeon Dash", device.current(RenderableGamesDetailsActivity.class).getTitle());
        device.back();

        // a closed banner stays closed
        device.click("Later");
        // frames() lets the banner's removal lay out before the visible texts are read again.
        device.frames();
        assertFalse(device.visibleTexts().contains("Play without limits"));

        // signed out, the drawer offers to sign in and hides the signed-in items
        texts = openDrawer(device);
        assertTrue(texts.contains("Explore") && texts.contains("Sign in"));
        assertFalse(texts.contains("Sign out") || texts.contains("My games") || texts.contains("Purchase history"));
        // pick is used here instead of click because the drawer item's label need not be clickable
        // itself.
        pick(device, "Explore");
        assertTrue(device.current() instanceof RenderableActivity);
        texts = device.visibleTexts();
        assertTrue(texts.contains("Puzzle & Strategy") && texts.contains("Racing") && texts.contains("Account"));

        device.click("Online");
        texts = device.visibleTexts();
        assertTrue(texts.contains("All online games") && texts.contains("In the Games Flat"));
        // The online tab's cells must be exactly the catalog's ONLINE_GAME entries, in catalogue
        // order.
        assertEquals(gamesWhere("contentType", "ONLINE_GAME"), titlesIn(device, "renderable_cell_image_start"));
        device.click("In the Games Flat");
        // Clicking the second tab's title moves the pager to index 1.
        assertEquals(1, ((ViewPager) device.current().findViewById(com.quaravex.nitro.R.id.pager)).getCurrentItem());

        device.click("Account");
        texts = device.visibleTexts();
        assertTrue(texts.contains("Not signed in") && texts.contains("Notifications") && texts.contains("Redeem a voucher"));
        // Every tab visited must have fetched its own fragment. requestLog entries are matched as
        // method and path alone, while queryLog entries are matched together with their query
        // string.
        List<String> requests = BackendServer.requestLog();
        for (String tab : new String[]{"categories", "online", "online_all", "online_flat", "account"}) {
            assertTrue(tab, requests.contains("GET /structure/structure/games_browse/fragment/" + tab));
        }
    }

    @Test
    public void theCarouselLoadsItsNextItemsWhenSwiped() throws Exception {
        Device device = home();
        ViewPager carousel = device.current().findViewById(com.quaravex.nitro.R.id.view_pager);
        // Each swipe drags left by 80% of the carousel's width. Reaching item 2 must have
        // requested the featured fragment with offset=2, that is, the items from index 2 on.
        while (carousel.getCurrentItem() < 2) {
            swipe(device, carousel, -carousel.getWidth() * 0.8f, 0);
        }
        assertTrue(BackendServer.queryLog().stream().anyMatch(r -> r.startsWith("GET /structure/structure/games_home/fragment/featured?")
                && r.contains("offset=2")));
        int position = carousel.getCurrentItem();
        tapCenter(device, carousel);
        // The current position indexes the catalog's featured id array, so the opened details must
        // belong to the game with that id.
        JsonObject game = game(catalog().getAsJsonArray("featured").get(position).getAsLong());
        assertEquals(game.get("title").getAsString(), device.current(RenderableGamesDetailsActivity.class).getTitle());
    }

    @Test
    public void aListLoadsItsNextPageAtItsEnd() throws Exception {
        Device device = home();
        device.click("More");
        RecyclerView list = device.current(RenderableCategoryDetailsActivity.class).findViewById(com.quaravex.nitro.R.id.recycleView);
        // These are category 1's games in catalog order; the first page shows only the first four.
        List<String> games = gamesWhere("categoryId", "1");
        assertEquals(games.subList(0, 4), titlesIn(device, "renderable_cell_list_game"));

        // Swiping up 300 px reaches the list's end, which must request the next page for category
        // 1 with offset=4 and limit=4. After that, the adapter holds every game of the category.
        swipe(device, list, 0, -300);
        assertTrue(BackendServer.queryLog().toString(), BackendServer.queryLog().stream().anyMatch(r ->
                r.startsWith("GET /structure/structure/games_category_details/fragment/category_games?")
                        && r.contains("offset=4") && r.contains("limit=4") && r.contains("id=1")));
        assertEquals(games.size(), list.getAdapter().getItemCount());

        // all of the category is there: scrolling on shows its last game and asks for no further page
        int requests = BackendServer.requestLog().size();
        // The request count taken just before this second swipe shows that reaching the end after
        // the last page adds no request at all.
        swipe(device, list, 0, -300);
        assertEquals(requests, BackendServer.requestLog().size());
        assertTrue(titlesIn(device, "renderable_cell_list_game").contains(games.get(games.size() - 1)));
    }

    @Test
    public void categoriesAndGenresListTheirGames() throws Exception {
        Device device = home();
        openFromDrawer(device, "Explore");
        device.click("Puzzle & Strategy");
        assertTrue(device.current() instanceof RenderableCategoryDetailsActivity);
        List<String> texts = device.visibleTexts();
        assertTrue(texts.contains("Games that make you think"));
        assertEquals(gamesWhere("categoryId", "2").subList(0, 4), titlesIn(device, "renderable_cell_list_game"));
        device.back();

        device.click("Racing");
        assertEquals("Racing", device.current(RenderableCategoryDetailsActivity.class).getTitle());
        // Racing here is a genre list: grid cells holding every game whose genres include racing,
        // in catalogue order.
        assertEquals(gamesOfGenre("racing"), titlesIn(device, "renderable_cell_grid_game"));
        device.back();

        // a genre without games shows the empty view instead of a list
        device.click("Sports");
        texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.contains("No games yet") && texts.contains("Discover games"));
        assertTrue(titlesIn(device, "renderable_cell_grid_game").isEmpty());
        device.back();
        // The two backs return from the genre list through Explore to home.
        device.back();

        // the carousel's category button opens the category with its tabs
        device.click(device.current().getWindow().getDecorView().findViewWithTag("categoryButton"));
        assertTrue(device.current() instanceof RenderableCategoryActivity);
        assertTrue(BackendServer.queryLog().stream().anyMatch(r -> r.startsWith("GET /structure/structure/games_category?") && r.contains("id=1")));
        texts = device.visibleTexts();
        assertTrue(texts.contains("All") && texts.contains("Free") && texts.contains("Premium"));
        // Only containment is checked, so additional cells on the screen do not fail the test.
        assertTrue(titlesIn(device, "renderable_cell_list_game").containsAll(gamesWhere("categoryId", "1")));
        device.click("Free");
        assertEquals(1, ((ViewPager) device.current().findViewById(com.quaravex.nitro.R.id.pager)).getCurrentItem());
        device.back();

        // the genre of a game opens its genre list
        device.click("Galaxy Raiders");
        // Action is a genre label on Galaxy Raiders' details, and clicking it opens that genre's
        // grid.
        device.click("Action");
        assertEquals("Action", device.current(RenderableCategoryDetailsActivity.class).getTitle());
        assertEquals(gamesOfGenre("action"), titlesIn(device, "renderable_cell_grid_game"));
    }

    @Test
    public void gameDetailsShowTheArticleItsOptionsBadgesAndSections() throws Exception {
        Device device = home();
        device.click("Galaxy Raiders");
        RenderableGamesDetailsActivity details = device.current(RenderableGamesDetailsActivity.class);
        List<String> texts = device.visibleTexts();
        for (String text : new String[]{"Galaxy Raiders", "Pixel Forge Studio", "Action", "Age 6+", "Free", "No ads",
                "Season of the Raiders", "Good", "More by Pixel Forge Studio", "Dungeon Dash", "Bubble Pop",
                "You may also like", "Trailer"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // Opening the details must have fetched both the purchase options and the wallet article
        // for article 1001.
        assertTrue(BackendServer.requestLog().containsAll(List.of("GET /gatewayGames/v1/api/purchase/option/1001",
                "GET /gatewayGames/v1/api/wallet/walletarticle/article/1001")));

        // the long description opens and closes
        View description = details.findViewById(R.id.description);
        // The collapsed description is limited to 3 lines. Show more raises the limit, and Show
        // less sets it back to exactly 3.
        device.click("Show more");
        assertTrue(((android.widget.TextView) description).getMaxLines() > 3);
        device.click("Show less");
        assertEquals(3, ((android.widget.TextView) description).getMaxLines());

        // the marketing message is a page whose link calls the app through its JavaScript bridge
        WebView message = details.findViewById(R.id.gameDetails_marketing_message_description);
        ShadowWebView page = shadowOf(message);
        // The page's HTML is read from the shadow's last loadDataWithBaseURL call, since
        // Robolectric renders no web content.
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("New sector every week"));
        // The link's onAnyClick call is found by a regex, and its two quoted arguments are passed
        // straight to the JsObject registered as mDelegate, imitating a click in the page. The
        // resulting screen must be the Arcade genre list.
        Matcher call = Pattern.compile("mDelegate\\.onAnyClick\\('([^']*)', '([^']*)'\\)").matcher(html);
        assertTrue(call.find());
        ((JsObject) page.getJavascriptInterface("mDelegate")).onAnyClick(call.group(1), call.group(2));
        // settle() lets the navigation started through the bridge complete before the current
        // activity is read.
        device.settle();
        assertEquals("Arcade", device.current(RenderableCategoryDetailsActivity.class).getTitle());
        assertEquals(gamesOfGenre("arcade"), titlesIn(device, "renderable_cell_grid_game"));
    }

    @Test
    public void gameDetailsThatCannotBeLoadedOfferTheWayBack() throws Exception {
        Device device = home();
        // Stopping the server after home has loaded makes only the details request fail. The
        // expected result is an error dialog, then a "not available" page whose Back button
        // returns to MainActivity.
        BackendServer.stop();
        device.click("Galaxy Raiders");
        assertTrue(device.dialogTexts().contains("Something went wrong, please try again later"));
        device.click("OK");
        assertTrue(device.visibleTexts().contains("This item is not available"));
        device.click("Back");
        assertEquals("MainActivity", device.current().getClass().getSimpleName());
    }

    @Test
    public void aTappedScreenshotOpensTheScreenshotsPager() throws Exception {
        Device device = home();
        device.click("Galaxy Raiders");
        ViewGroup screenshots = device.current().findViewById(R.id.screenshots_view);
        assertEquals(2, screenshots.getChildCount());
        // Galaxy Raiders has two screenshots. Tapping the second opens the pager on it, hence "2 /
        // 2", and a rightward swipe of 80% of the width pages back to "1 / 2".
        device.click(screenshots.getChildAt(1));
        assertTrue(device.current() instanceof RenderableGameScreenshotsActivity);
        assertTrue(device.visibleTexts().contains("2 / 2"));
        ViewPager pager = device.current().findViewById(R.id.gameScreenshotsActivity_screenshotsPager);
        swipe(device, pager, pager.getWidth() * 0.8f, 0);
        assertTrue(device.visibleTexts().contains("1 / 2"));
    }

    @Test
    public void moreByTheDeveloperListsTheDevelopersGames() throws Exception {
        Device device = home();
        device.click("Galaxy Raiders");
        device.click(device.current().findViewById(R.id.moreByDeveloper_button));
        assertEquals("Pixel Forge Studio", device.current(RenderableDeveloperDetailsActivity.class).getTitle());
        // The developer list is requested by the game's article id, starting at offset 0. Its
        // titles must equal the catalog's pixelforge games in order.
        assertTrue(BackendServer.queryLog().stream().anyMatch(r -> r.startsWith("GET /structure/structure/games_developer?")
                && r.contains("articleId=1001") && r.contains("offset=0")));
        assertEquals(gamesWhere("developerId", "pixelforge"), titlesIn(device, "renderable_cell_list_game"));
    }

    @Test
    public void moreRecommendationsListGamesSharingTheGenres() throws Exception {
        Device device = home();
        device.click("Galaxy Raiders");
        device.click(device.current().findViewById(R.id.recommendation_button));
        assertEquals("Recommendations", device.current(RenderableRecommendationDetailsActivity.class).getTitle());
        List<String> shown = titlesIn(device, "renderable_cell_grid_game");
        // The list must not be empty, so the loop cannot pass without checking anything. Each
        // recommended game must have action or arcade among its genres.
        assertFalse(shown.isEmpty());
        for (String title : shown) {
            JsonObject game = gameTitled(title);
            assertTrue(title, game.getAsJsonArray("genres").contains(new com.google.gson.JsonPrimitive("action"))
                    || game.getAsJsonArray("genres").contains(new com.google.gson.JsonPrimitive("arcade")));
        }
    }

    @Test
    public void offlineTheExploreScreenRendersFromTheCachedConfig() throws Exception {
        Device device = home();
        ConnectivityManager connectivity = (ConnectivityManager) device.current().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the app see no connection. The request count
        // taken next limits the final check to requests made while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = BackendServer.requestLog().size();

        openFromDrawer(device, "Explore");
        List<String> texts = device.visibleTexts();
        assertTrue(texts.contains("Puzzle & Strategy") && texts.contains("Sports"));
        // offline only the offline tab can be chosen
        device.click("Online");
        // Offline, clicking the Online tab does not switch to it, so its list text never appears.
        assertFalse(device.visibleTexts().contains("All online games"));

        // a screen that is not in the cache stays empty, and nothing is asked of the server
        device.click("Action & Racing");
        assertTrue(device.current() instanceof RenderableCategoryDetailsActivity);
        assertTrue(titlesIn(device, "renderable_cell_list_game").isEmpty());
        // Any structure request made while offline fails the test; the only exception is a path
        // ending in /fragment/featured.
        assertTrue(BackendServer.requestLog().subList(before, BackendServer.requestLog().size()).stream()
                .noneMatch(r -> r.startsWith("GET /structure/structure/") && !r.endsWith("/fragment/featured")));
    }

    /**
     * Every template of TemplateDefinitions.json and AppTemplateDefinitions.json is inflated from
     * the stand-in's structures on the screens a signed-out user reaches, and shows its data. Left
     * out: the video templates (played by code), the payment dialog's own cell, the purchase
     * history's cell (signed in only) and the subscription types card (its list does not read).
     */
    @Test
    public void everyTemplateIsInflatedWithItsData() throws Exception {
        // missing starts as every key of both definition files and shrinks as seen() finds a shown
        // view of that template with data. The TreeSet keeps the failure message sorted.
        Set<String> missing = new TreeSet<>();
        for (String definitions : new String[]{"TemplateDefinitions.json", "AppTemplateDefinitions.json"}) {
            try (FileReader reader = new FileReader("src/main/assets/" + definitions)) {
                missing.addAll(JsonParser.parseReader(reader).getAsJsonObject().keySet());
            }
        }
        missing.removeAll(List.of("renderable_video_view", "renderable_cell_grid_video", "renderable_cell_action_button_right",
                "renderable_cell_purchase_item", "renderable_card_view", "renderable_cell_action_buttons"));
        Device device = home();
        seen(device, missing);
        openFromDrawer(device, "Explore");
        seen(device, missing);
        // The steps walk Explore's tabs and its Sports, Action & Racing and Racing lists, where
        // "back" stands for the back key, and finish on home. The screen is scanned after every
        // step.
        for (String step : new String[]{"Online", "Account", "Categories", "Sports", "back", "Action & Racing", "back", "Racing", "back", "back"}) {
            if (step.equals("back")) {
                device.back();
            } else {
                device.click(step);
            }
            seen(device, missing);
        }
        device.click(device.current().getWindow().getDecorView().findViewWithTag("categoryButton"));
        seen(device, missing);
        device.back();
        device.click("Galaxy Raiders");
        seen(device, missing);
        device.back();
        // My subscriptions is opened from the drawer while signed out, and its screen is scanned
        // last.
        openFromDrawer(device, "My subscriptions");
        seen(device, missing);
        assertTrue("not shown with data: " + missing, missing.isEmpty());
    }

    // ---------------------------------------------------------------- the user's and the host's part

    /** Starts the app and accepts the privacy popup of the first start. */
    static Device home() {
        // The wait uses the same condition as AppStartTest. The privacy dialog appears only on a
        // first start, so Accept is clicked only when its text is present.
        Device device = Device.launch();
        device.waitFor("the home screen", () -> AppStartTest.homeRendered(device));
        if (device.dialogTexts().contains("Accept")) {
            device.click("Accept");
        }
        return device;
    }

    /** Opens the navigation drawer with the toolbar's button and taps one of its items. */
    static void openFromDrawer(Device device, String item) {
        openDrawer(device);
        pick(device, item);
    }

    /** Opens the navigation drawer with the toolbar's button; the texts then shown. */
    static List<String> openDrawer(Device device) {
        // Every ImageButton child of the toolbar is clicked, which is how the navigation button is
        // reached without an id. frames() lets the drawer slide open before its texts are read.
        Toolbar toolbar = device.current().findViewById(com.quaravex.nitro.R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                device.click(toolbar.getChildAt(i));
            }
        }
        device.frames();
        return device.visibleTexts();
    }

    /** Taps an item of the open drawer; the drawer slides shut while the chosen screen starts. */
    static void pick(Device device, String item) {
        // find returns the view carrying the item's text, which may not handle clicks. The loop
        // climbs to the first clickable ancestor, and performClick is called on it directly
        // instead of through touch events.
        View entry = device.find(item);
        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        device.frames();
    }

    /** A finger moved over the view by (dx, dy), then lifted; the screen is drawn until it rests. */
    static void swipe(Device device, View view, float dx, float dy) {
        // Ten moves 20 ms apart spread the distance evenly. For a 400 px wide view and dx = -320,
        // each step adds -32 px, from the center x = 200 to -120. The up event at 220 ms lifts the
        // finger there.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        device.frames();
    }

    /** A tap in the middle of the view. */
    static void tapCenter(Device device, View view) {
        // Down and up at the same point 50 ms apart make a tap, not a drag. settle() then waits
        // for whatever the tap started.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        device.settle();
    }

    /** Crosses off the templates shown on the current screen with their data. */
    static void seen(Device device, Set<String> missing) {
        seen(device.current().getWindow().getDecorView(), missing);
    }

    /**
     * Hidden views and all views under them are skipped. A template is crossed off only when its
     * view also shows data, and children are scanned either way, so templates nested inside other
     * templates are found too.
     */
    private static void seen(View view, Set<String> missing) {
        if (!view.isShown()) {
            return;
        }
        String template = templateOf(view);
        if (missing.contains(template) && showsData(view)) {
            missing.remove(template);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seen(((ViewGroup) view).getChildAt(i), missing);
            }
        }
    }

    /** Text of its own (not the empty list's), a loaded page, or for the plain parts just its place on the screen. */
    private static boolean showsData(View view) {
        // A WebView counts once anything was loaded into it, either as data or by URL.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null || shadowOf((WebView) view).getLastLoadedUrl() != null;
        }
        if (view.getClass().getSimpleName().matches("RenderableSeparator|RenderableDummyView")) {
            // Separators and dummy views carry no text, so a laid-out height above zero is taken
            // as showing them.
            return view.getHeight() > 0;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        // Only the first "No data found" is removed, so the empty-list message alone does not
        // count as data.
        texts.remove("No data found");
        return !texts.isEmpty();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Texts are trimmed and blank ones are ignored. A WebView adds one "page" entry when
        // loaded, and its children are not walked.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((android.widget.TextView) view).getText().toString().trim());
        }
        if (view instanceof WebView) {
            if (showsData(view)) {
                texts.add("page");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The titles shown by the cells of a template on the current screen, in view order. */
    static List<String> titlesIn(Device device, String template) {
        List<String> titles = new ArrayList<>();
        collectTitles(device.current().getWindow().getDecorView(), template, titles);
        return titles;
    }

    private static void collectTitles(View view, String template, List<String> titles) {
        if (!view.isShown()) {
            return;
        }
        // Recursion stops at a matching cell, so a cell of the same template nested inside it is
        // not listed again. The title comes from the descendant tagged "title", read as a
        // TextView.
        if (template.equals(templateOf(view))) {
            View title = view.findViewWithTag("title");
            titles.add(String.valueOf(((android.widget.TextView) title).getText()));
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), template, titles);
            }
        }
    }

    /** The template name of a view's class (RenderableCellListGame: renderable_cell_list_game). */
    static String templateOf(View view) {
        // An underscore is inserted only where a lowercase letter is followed by an uppercase one,
        // then everything is lowercased. RenderableCellListGame becomes renderable_cell_list_game,
        // while consecutive capitals stay joined: ABCView gives abcview.
        return view.getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }

    // ---------------------------------------------------------------- the stand-in's catalogue

    static JsonObject catalog() throws IOException {
        // The catalog is parsed from disk on every call, and the reader is closed by
        // try-with-resources.
        try (FileReader reader = new FileReader("stubs/backend/catalog.json")) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * This is a linear search by numeric id. An unknown id throws an AssertionError, so the test
     * fails with the id in its message.
     */
    static JsonObject game(long id) throws IOException {
        for (JsonElement game : catalog().getAsJsonArray("games")) {
            if (game.getAsJsonObject().get("id").getAsLong() == id) {
                return game.getAsJsonObject();
            }
        }
        throw new AssertionError("no game " + id);
    }

    static JsonObject gameTitled(String title) throws IOException {
        for (JsonElement game : catalog().getAsJsonArray("games")) {
            if (game.getAsJsonObject().get("title").getAsString().equals(title)) {
                return game.getAsJsonObject();
            }
        }
        throw new AssertionError("no game " + title);
    }

    /** The titles of the catalogue's games whose field has the value, in catalogue order. */
    static List<String> gamesWhere(String field, String value) throws IOException {
        List<String> titles = new ArrayList<>();
        for (JsonElement game : catalog().getAsJsonArray("games")) {
            // getAsString turns a numeric field into its text, which is why categoryId is compared
            // with "1".
            if (game.getAsJsonObject().get(field).getAsString().equals(value)) {
                titles.add(game.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }

    static List<String> gamesOfGenre(String genre) throws IOException {
        List<String> titles = new ArrayList<>();
        for (JsonElement game : catalog().getAsJsonArray("games")) {
            // Membership is tested with JsonArray.contains and a JsonPrimitive, so the genre must
            // be stored as exactly the same string.
            if (game.getAsJsonObject().getAsJsonArray("genres").contains(new com.google.gson.JsonPrimitive(genre))) {
                titles.add(game.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }
}
