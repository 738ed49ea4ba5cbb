/*
 * Part of the backend stand-in (stubs/backend): stands for the structure service. It builds the
 * server-driven screens the app renders (DynamicRenderer and the Renderable templates) from the
 * catalogue and the user's state: config, images, home with its tabs, game details, developer,
 * recommendations, category, genre, category details, wallet, purchase history, my subscriptions,
 * search, search-as-you-type, favourites and the trailers. Screens are "<root>_<id>", fragments
 * and list pages "<root>_<id>/fragment/<sub>"; lists page with offset/limit and report
 * "x-result-count".
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Structures {
    private static final String GAME_CLICK = "structureref://game_details";
    private static final String GAME_ROW_SECTIONS = "image,title,developerName,data";
    private static final String GAME_CARD_SECTIONS = "image,title,developerName";
    private static final String CELL_SECTIONS = "image,title,subTitle";

    private final Store store;

    Structures(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------- node helpers

    /** A structure node; customProperties and children may be null. */
    private static JsonObject node(String id, String template, JsonObject customProperties, JsonObject... children) {
        JsonObject data = new JsonObject();
        if (customProperties != null) {
            data.add("customProperties", customProperties);
        }
        JsonObject node = Json.obj("id", id, "name", id, "template", template, "data", data);
        if (children != null) {
            node.add("substructure", Json.arr((Object[]) children));
        }
        return node;
    }

    /** customProperties from key/value pairs; values are sent as strings, as the setters take them. */
    private static JsonObject props(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                Object v = keyValues[i + 1];
                o.addProperty((String) keyValues[i], v instanceof JsonElement ? Json.GSON.toJson(v) : String.valueOf(v));
            }
        }
        return o;
    }

    /** The data-only child of a list: its entries and, when given, the page it is (a next page is read through its own empty substructure). */
    private static JsonObject entries(List<JsonObject> items, String resultCount) {
        JsonObject data = Json.obj("entries", Json.arr(items), "x-result-count", resultCount);
        return Json.obj("data", data, "substructure", new JsonArray());
    }

    /** The data-only child of a list's own cell (carousel, banner, card): the list keeps such a cell only when told to. */
    private static JsonObject cellData(JsonObject data) {
        data.add("customProperties", props("disableRemovingEmptyCells", "false"));
        return Json.obj("data", data);
    }

    /** The data-only child of a list holding all its entries. */
    private static JsonObject whole(List<JsonObject> items) {
        return entries(items, "0-" + items.size() + "/" + items.size());
    }

    private static JsonObject toolbar() {
        return node("toolbar", "renderable_toolbar", props("collapseMode", "pin"));
    }

    private static JsonObject screen(String name, JsonObject customProperties, JsonObject... children) {
        JsonObject s = node(name, null, customProperties, children);
        s.remove("template");
        return s;
    }

    private static String tracking(String title, String category) {
        return Json.GSON.toJson(Json.obj("pageTitle", title, "pageCategory", category));
    }

    /** A game as list cells read it. */
    private JsonObject entry(JsonObject game, Store.User user) {
        JsonObject a = store.article(game, user);
        a.addProperty("subTitle", Json.str(a, "developerName"));
        return a;
    }

    private List<JsonObject> entries(List<JsonObject> games, Store.User user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : games) {
            list.add(entry(g, user));
        }
        return list;
    }

    /** One page of a list as (offset, limit) of the request ask, with its result count. */
    private static JsonObject page(List<JsonObject> items, BackendServer.Req req) {
        int offset = number(req.q("offset"), 0);
        int limit = number(req.q("limit"), items.size());
        int from = Math.min(Math.max(offset, 0), items.size());
        int to = Math.min(from + Math.max(limit, 0), items.size());
        return entries(items.subList(from, to), from + "-" + limit + "/" + items.size());
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static BackendServer.HttpError notFound(String what) {
        return new BackendServer.HttpError(404, "STRUCTURE_NOT_FOUND", what);
    }

    // ---------------------------------------------------------------- dispatch

    JsonObject structure(String name, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        if ("config".equals(name)) {
            return config();
        }
        if ("templates/fragment/favourites".equals(name)) {
            return favourites(user);
        }
        String root = null;
        JsonObject roots = store.config.getAsJsonObject("clientConfig").getAsJsonObject("structureRoot");
        for (String version : roots.keySet()) {
            String url = Json.str(roots.getAsJsonObject(version), "url");
            if (name.startsWith(url + "_")) {
                root = url;
            }
        }
        // screens opened by a bare structureref (no activity of their own) come without the root
        String rest = root == null ? name : name.substring(root.length() + 1);
        if (root == null) {
            root = Json.str(roots.getAsJsonObject(roots.keySet().iterator().next()), "url");
        }
        String screen = rest;
        String fragment = null;
        int f = rest.indexOf("/fragment/");
        if (f >= 0) {
            screen = rest.substring(0, f);
            fragment = rest.substring(f + "/fragment/".length());
        }
        String full = root + "_" + screen;
        if (fragment != null) {
            return fragment(full, screen, fragment, req, user);
        }
        switch (screen) {
            case "images":
                return images(full);
            case "home":
                return home(full, user);
            case "browse":
                return browse(full);
            case "game_details":
                return gameDetails(full, req, user);
            case "developer":
                return developer(full, req, user);
            case "recommendations":
                return recommendations(full, req, user);
            case "category_details":
                return categoryDetails(full, req, user);
            case "genre":
                return genre(full, req, user);
            case "category":
                return category(full, req);
            case "wallet":
                return wallet(full, req, user);
            case "purchase_history":
                return purchaseHistory(full, user);
            case "my_subscriptions":
                return mySubscriptions(full, req, user);
            case "search":
                return search(full, req, user);
            case "videos":
                return videos(full);
            default:
                throw notFound("No structure " + name);
        }
    }

    private JsonObject fragment(String full, String screen, String fragment, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        switch (screen + "/" + fragment) {
            case "browse/categories":
                return categories();
            case "browse/online":
                return online();
            case "browse/online_all":
                return onlineTab("online_all", false, user);
            case "browse/online_flat":
                return onlineTab("online_flat", true, user);
            case "browse/account":
                return account(user);
            case "home/featured":
                return Json.obj("id", "featured", "substructure", Json.arr(page(entries(featured(), user), req)));
            case "sayt/search_results":
                return searchAsYouType(req);
            case "category/category_all":
            case "category/category_free":
            case "category/category_premium":
                return categoryTab(fragment, req, user);
            default:
                // the next page of a paged list: substructure[0].data.entries
                return Json.obj("id", fragment, "name", fragment, "substructure", Json.arr(page(entries(listGames(screen, fragment, req), user), req)));
        }
    }

    /** The games of the paged lists, by screen and list id. */
    private List<JsonObject> listGames(String screen, String list, BackendServer.Req req) throws BackendServer.HttpError {
        switch (screen + "/" + list) {
            case "category_details/category_games":
                return categoryGames(requireCategory(req));
            case "genre/genre_games":
                return genreGames(requireGenre(req));
            case "developer/developer_games":
                return developerGames(requireArticle(req, "articleId"));
            case "recommendations/recommended_games":
                return recommendedGames(requireArticle(req, "articleId"));
            case "search/search_results":
                return searchGames(req.q("q"));
            default:
                throw notFound("No list " + list + " in " + screen);
        }
    }

    // ---------------------------------------------------------------- config and images

    private JsonObject config() {
        JsonObject config = Json.obj("id", "config", "name", "config",
                "data", Json.obj("title", "Client configuration", "customProperties", store.config.get("clientConfig")));
        JsonArray popups = new JsonArray();
        for (String key : store.config.getAsJsonObject("popups").keySet()) {
            popups.add(Json.obj("id", key, "name", key, "data", Json.obj("title", key, "customProperties", store.config.getAsJsonObject("popups").get(key))));
        }
        // what the app renders offline from its cached config: the explore screen and its first tab
        for (JsonObject offline : new JsonObject[]{browse("browse"), categories()}) {
            offline.getAsJsonObject("data").addProperty("title", Json.str(offline, "name"));
            popups.add(offline);
        }
        config.add("substructure", popups);
        return config;
    }

    private JsonObject images(String full) {
        JsonArray images = new JsonArray();
        for (JsonElement e : store.config.getAsJsonArray("images")) {
            JsonObject image = e.getAsJsonObject();
            images.add(Json.obj("id", Json.str(image, "alias"), "name", Json.str(image, "alias"),
                    "data", Json.obj("title", Json.str(image, "alias"), "imageUrl", Json.str(image, "imageUrl"), "customProperties", image.get("customProperties"))));
        }
        return Json.obj("id", full, "name", full, "substructure", images);
    }

    // ---------------------------------------------------------------- home and its tabs

    private JsonObject home(String full, Store.User user) {
        JsonObject menu = Json.obj("spaced", false, "groups", Json.arr(Json.obj("title", "Games Shop", "checkable", false, "items", Json.arr(
                Json.obj("id", "explore", "title", "Explore", "icon", "ic_search_suggestions_game", "onClickEvent", "structureref://browse"),
                Json.obj("id", "wallet", "title", "My games", "icon", "ic_download", "onClickEvent", "structureref://wallet", "visible", "dependsOn: signedIn"),
                Json.obj("id", "subscriptions", "title", "My subscriptions", "icon", "ic_star", "onClickEvent", "structureref://my_subscriptions"),
                Json.obj("id", "history", "title", "Purchase history", "icon", "ic_download_done", "onClickEvent", "structureref://purchase_history", "visible", "dependsOn: signedIn"),
                Json.obj("id", "search", "title", "Search", "icon", "ic_search_suggestions_game", "onClickEvent", "structureref://search"),
                Json.obj("id", "voucher", "title", "Redeem a voucher", "onClickEvent", "showVoucherDialog"),
                Json.obj("id", "login", "title", "Sign in", "onClickEvent", "login", "visible", "dependsOn: signedIn(false)"),
                Json.obj("id", "logout", "title", "Sign out", "onClickEvent", "logout", "visible", "dependsOn: signedIn")))));
        JsonObject loginBanner = node("login_banner", "renderable_overlay_banner", props("title", "Sign in to see your games",
                "buttonTitle", "Sign in", "clickUrl", "action://login",
                "visibilityProperty", Json.arr(Json.obj("propertyName", "signedIn", "value", false, "default", true))));
        return screen(full, props("trackingConfig", tracking("Home", "Home")),
                node("home_drawer", "renderable_navigation_drawer", props("navigationMenu", menu),
                        node("home_content", "renderable_linear_layout", props("orientation", "vertical"), toolbar(), loginBanner, discover(user))));
    }

    /** The explore screen: a tab bar for categories, online games and the account. */
    private JsonObject browse(String full) {
        return screen(full, props("title", "Explore", "trackingConfig", tracking("Explore", "Explore")),
                node("browse_content", "renderable_linear_layout", props("orientation", "vertical"), toolbar(),
                        node("browse_tabs", "renderable_bottom_navigation_view", props("offlineSelectedIndex", "0", "selectedIndex", "0"),
                                tab("categories", "Categories", "ic_search_suggestions_game", null),
                                tab("online", "Online", "ic_search_suggestions_online_game", null),
                                tab("account", "Account", "ic_launcher", null))));
    }

    private static JsonObject tab(String name, String title, String image, String queryParams) {
        return Json.obj("id", name, "name", name, "data", Json.obj("customProperties",
                props("id", name, "title", title, "image", image, "renderRequestQueryParam", queryParams)));
    }

    private List<JsonObject> featured() {
        List<JsonObject> games = new ArrayList<>();
        for (JsonElement id : store.catalog.getAsJsonArray("featured")) {
            games.add(store.game(id.getAsLong()));
        }
        return games;
    }

    private JsonObject discover(Store.User user) {
        List<JsonObject> children = new ArrayList<>();
        JsonObject firstCategory = store.catalog.getAsJsonArray("categories").get(0).getAsJsonObject();
        // the carousel shows the first featured games and loads the others as it is swiped
        List<JsonObject> featured = entries(featured(), user);
        int firstPage = Math.min(2, featured.size());
        JsonObject featuredData = Json.obj("id", Json.str(firstCategory, "id"), "title", Json.str(firstCategory, "title"),
                "entries", Json.arr(featured.subList(0, firstPage)), "x-result-count", "0-" + firstPage + "/" + featured.size());
        children.add(node("featured", "renderable_carousel", props("isInfinite", "true", "viewTag", "homeCarousel", "title", "Featured",
                "clickUrl", GAME_CLICK, "buttonClickUrl", "structureref://category", "icon", "tpl_category_button",
                "indicatorType", "LINE", "autoRotating", "30000"), cellData(featuredData)));
        // asks for notifications once the user has looked at a few games and not answered yet
        JsonObject optInRules = Json.obj("union", true, "conditions", Json.obj("all", Json.arr(
                Json.obj("property", "pushOptInCounter", "condition", ">=", "value", "2"),
                Json.obj("property", "pushOptInBannerInteracted", "condition", "==", "value", "false"))));
        children.add(node("push_opt_in_banner", "renderable_banner", props("title", "Never miss a game",
                "description", "Get a notification when new games and offers arrive.", "positiveButtonText", "Turn on",
                "negativeButtonText", "No, thanks", "positiveButtonClickUrl", "action://optInAppNotificationsFromBanner",
                "negativeButtonClickUrl", "action://dismissPushNotificationsOptInBanner", "displayRules", optInRules),
                cellData(new JsonObject())));
        if (user == null || user.currentSubscriptions().isEmpty()) {
            children.add(node("subscription_banner", "renderable_banner", props("title", "Play without limits",
                    "description", "The Games Flat includes every game of the flat rate.", "icon", "http://${host}/images/promo_128x128.png",
                    "positiveButtonText", "Subscribe", "negativeButtonText", "Later",
                    "positiveButtonClickUrl", "popup://show?popupKey=promoPopup"), cellData(new JsonObject())));
        }
        children.add(node("racing_theme", "renderable_cell_theme_banner", props("imageUrl", "//${host}/images/theme-racing_{width}x{height}.{suffix}",
                "buttonText", "Racing games", "clickUrl", "structureref://genre", "id", "racing", "title", "Racing")));
        boolean cards = false;
        for (JsonElement c : store.catalog.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            List<JsonObject> games = entries(categoryGames(category), user);
            children.add(node("category_" + Json.str(category, "id"), "renderable_header_list", props("title", Json.str(category, "title"),
                    "buttonText", "More", "buttonClickUrl", "structureref://category_details", "categoryId", Json.str(category, "id")),
                    node("category_" + Json.str(category, "id") + "_list", "renderable_recycler_view", props("orientation", "horizontal",
                            "cellType", cards ? "renderable_cell_card" : "renderable_cell_grid_game", "sections", cards ? CELL_SECTIONS : GAME_CARD_SECTIONS,
                            "clickUrl", GAME_CLICK, "imageWidth", "256", "imageHeight", "256", "paginationEnabled", "false"),
                            entries(games, "0-" + games.size() + "/" + games.size()))));
            cards = !cards;
        }
        List<JsonObject> trailers = trailers();
        children.add(node("trailers", "renderable_header_list", props("title", "Trailers", "buttonText", "More", "buttonClickUrl", "structureref://videos"),
                node("trailers_list", "renderable_recycler_view", props("orientation", "horizontal", "cellType", "renderable_cell_grid_video_details",
                        "sections", "title", "paginationEnabled", "false"), entries(trailers, "0-" + trailers.size() + "/" + trailers.size()))));
        List<JsonObject> online = entries(onlineGames(false), user);
        JsonObject onlineList = node("online_games_list", "renderable_recycler_view", props("orientation", "horizontal",
                "cellType", "renderable_cell_image_top", "sections", CELL_SECTIONS, "clickUrl", GAME_CLICK, "paginationEnabled", "false"),
                entries(online, "0-" + online.size() + "/" + online.size()));
        // the blurred header list draws its background from its list's data
        onlineList.getAsJsonObject("data").addProperty("imageUrl", "//${host}/images/online-background_{width}x{height}.{suffix}");
        onlineList.getAsJsonObject("data").addProperty("backgroundColor", "#303F9F");
        JsonObject blurred = node("online_games", "renderable_blurred_background_header_list", props("title", "Play online",
                "buttonText", "More", "buttonClickUrl", "structureref://search", "categoryId", "ONLINE_GAME", "automated", "true"), onlineList);
        children.add(blurred);
        JsonObject flat = store.subscriptionType("201");
        children.add(node("subscription_card", "renderable_subscription_card", props("title", store.localized(flat.getAsJsonObject("name"), "en"),
                "price", Json.str(flat, "amount") + " " + Json.str(flat, "currency") + " / month",
                "image", "http://${host}/images/subscription-201_512x256.png", "buttonTitle", "Subscribe", "buttonVisibility", "true"),
                cellData(new JsonObject())));
        return node("discover_list", "renderable_recycler_view", props("separatorEnabled", "false", "paginationEnabled", "false"),
                children.toArray(new JsonObject[0]));
    }

    /** A trailer of each featured game. */
    private List<JsonObject> trailers() {
        List<JsonObject> trailers = new ArrayList<>();
        for (JsonObject game : featured()) {
            trailers.add(Json.obj("id", game.get("id"), "title", Json.str(game, "title") + " - trailer", "contentType", Json.str(game, "contentType"),
                    "duration", String.valueOf(60 + game.get("id").getAsLong() % 60), "additionalArtworks", game.get("additionalArtworks"),
                    "clickUrl", GAME_CLICK));
        }
        return trailers;
    }

    /** The trailers screen: the video player and the trailers, each with its favourite toggle. */
    private JsonObject videos(String full) {
        List<JsonObject> trailers = trailers();
        return screen(full, props("title", "Trailers", "trackingConfig", tracking("Trailers", "Video Details")),
                node("videos_content", "renderable_linear_layout", props("orientation", "vertical"), toolbar(),
                        node("videos_player", "renderable_video_view", props("height", "200")),
                        node("videos_list", "renderable_recycler_view", props("cellType", "renderable_cell_grid_video",
                                "sections", "title", "columnCount", "2", "paginationEnabled", "false"),
                                entries(trailers, "0-" + trailers.size() + "/" + trailers.size()))));
    }

    private JsonObject categories() {
        // the image cards take their id from their own customProperties: one cell element each
        List<JsonObject> categories = new ArrayList<>();
        for (JsonElement c : store.catalog.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            categories.add(node("category_" + Json.str(category, "id"), "renderable_cell_grid_image", props("id", Json.str(category, "id"), "sections", "image,title",
                    "title", Json.str(category, "title"), "imageUrl", Json.str(category, "image"), "imageWidth", "320", "imageHeight", "180")));
        }
        List<JsonObject> genres = new ArrayList<>();
        for (JsonElement g : store.catalog.getAsJsonArray("genres")) {
            JsonObject genre = g.getAsJsonObject();
            genres.add(node("genre_" + Json.str(genre, "name"), "renderable_cell_grid_image_subtitle", props("id", Json.str(genre, "name"), "sections", CELL_SECTIONS,
                    "title", Json.str(genre, "localizedName"), "subTitle", genreGames(genre).size() + " games",
                    "imageUrl", "//${host}/images/genre-" + Json.str(genre, "name") + "_{width}x{height}.{suffix}")));
        }
        JsonObject categoryList = node("category_grid", "renderable_recycler_view", props("columnCount", "2",
                "clickUrl", "structureref://category_details", "paginationEnabled", "false", "nestedScrollingEnabled", "false"),
                categories.toArray(new JsonObject[0]));
        JsonObject genreList = node("genre_grid", "renderable_recycler_view", props("columnCount", "2",
                "clickUrl", "structureref://genre", "paginationEnabled", "false", "nestedScrollingEnabled", "false"),
                genres.toArray(new JsonObject[0]));
        return screen("categories", props("trackingConfig", tracking("Categories", "Home")),
                node("categories_scroll", "renderable_scroll_view", props("verticalScrollBarEnabled", "true"),
                        node("categories_title", "renderable_header_text", props("title", "Categories", "subtitle", "Find games by theme")),
                        categoryList,
                        node("categories_separator", "renderable_separator", null),
                        node("genres_title", "renderable_header", props("title", "Genres", "buttonText", "Search",
                                "buttonClickUrl", "structureref://search")),
                        genreList));
    }

    private JsonObject online() {
        return screen("online", props("trackingConfig", tracking("Online", "Home")),
                node("online_tabs", "renderable_tabs_navigation_view", props("selectedIndex", "0", "swipable", "true", "tabGravity", "GRAVITY_FILL"),
                        tab("online_all", "All online games", "ic_search_suggestions_online_game", null),
                        tab("online_flat", "In the Games Flat", "ic_star", null)));
    }

    private JsonObject onlineTab(String id, boolean flatOnly, Store.User user) {
        List<JsonObject> games = entries(onlineGames(flatOnly), user);
        return screen(id, null, node(id + "_list", "renderable_recycler_view", props("cellType",
                        flatOnly ? "renderable_cell_image_end" : "renderable_cell_image_start", "sections", CELL_SECTIONS,
                        "clickUrl", GAME_CLICK, "separatorEnabled", "true"),
                entries(games, "0-" + games.size() + "/" + games.size())));
    }

    private JsonObject account(Store.User user) {
        String gamesManagers = "com.quaravex.gamesshop.managers";
        String nitroManagers = "com.quaravex.nitro.managers";
        List<JsonObject> links = new ArrayList<>();
        if (user == null) {
            links.add(Json.obj("title", "My games", "subTitle", "Sign in to see your games", "clickUrl", "structureref://wallet?prerequisites=authenticated"));
        }
        links.add(Json.obj("title", "Games Flat library", "subTitle", "For subscribers of a games subscription",
                "clickUrl", "structureref://wallet?prerequisites=authenticated,subscribed"));
        if (user != null) {
            links.add(Json.obj("title", "My games", "subTitle", user.wallet.size() + " games", "clickUrl", "structureref://wallet"));
            links.add(Json.obj("title", "Purchase history", "subTitle", user.transactions.size() + " transactions", "clickUrl", "structureref://purchase_history"));
        }
        links.add(Json.obj("title", "My subscriptions", "subTitle", user == null ? "Subscriptions you can buy"
                : user.currentSubscriptions().size() + " active", "clickUrl", "structureref://my_subscriptions"));
        links.add(Json.obj("title", "Redeem a voucher", "subTitle", "Activate a subscription with a code", "clickUrl", "action://showVoucherDialog"));
        if (user != null) {
            links.add(Json.obj("title", "Spending limits", "subTitle", "Limit what you spend a day or a month",
                    "clickUrl", "app://GamesUserManager.showSpendingLimitView", "packageName", gamesManagers));
            links.add(Json.obj("title", "Passcode", "subTitle", "Protect purchases with a passcode",
                    "clickUrl", "app://UserManager.openPasscodeSettings", "packageName", nitroManagers));
            links.add(Json.obj("title", "Protected purchase history", "subTitle", "Asks for your passcode",
                    "clickUrl", "structureref://purchase_history?prerequisites=passcode"));
            links.add(Json.obj("title", "Delete personal data", "subTitle", "The data used to personalise the shop",
                    "clickUrl", "app://UserManager.showDeletePersonalisationConfirmationPopup", "packageName", nitroManagers));
            links.add(Json.obj("title", "Sign out everywhere", "subTitle", "Ends your session on the sign-in service",
                    "clickUrl", "app://UserManager.logout", "packageName", nitroManagers));
        }
        links.add(Json.obj("title", "Language", "subTitle", "English, Deutsch", "clickUrl", "app://UserManager.changeLanguage", "packageName", nitroManagers));
        links.add(Json.obj("title", "Contact us", "subTitle", "Write to the support", "clickUrl", "app://Utils.sendEmail", "packageName", "com.quaravex.nitro.tools"));
        links.add(Json.obj("title", "Share the app", "subTitle", "Tell your friends about the shop", "clickUrl", "app://Utils.shareApp", "packageName", "com.quaravex.nitro.tools"));
        links.add(Json.obj("title", "Help", "subTitle", "Questions and answers", "clickUrl", "https://games.example/help"));
        List<JsonObject> settings = new ArrayList<>();
        settings.add(Json.obj("title", "Notifications", "subTitle", "News about games and offers", "toggleTitle", "",
                "settingKey", "pushNotificationOption", "clickUrl", "action://toggleAppNotifications"));
        settings.add(Json.obj("title", "Crash reports", "subTitle", "Send reports when the app crashes",
                "settingKey", "sendCrashReports", "clickUrl", "app://SettingsManager.storeSendCrashReportsKey", "packageName", nitroManagers));
        settings.add(Json.obj("title", "Usage statistics", "subTitle", "Help us improve the shop",
                "settingKey", "sendAnalyticsReports", "clickUrl", "app://SettingsManager.storeSendAnalyticsKey", "packageName", nitroManagers));
        if (user != null) {
            settings.add(Json.obj("title", "Personalisation", "subTitle", "Recommendations based on your games",
                    "settingKey", "gdprOptIn", "clickUrl", "app://UserManager.updatePersonalisationStatus", "packageName", nitroManagers));
        }
        JsonObject linkList = node("account_links", "renderable_recycler_view", props("cellType", "renderable_cell_constraint_layout",
                "sections", "title,subTitle", "separatorEnabled", "true", "paginationEnabled", "false", "nestedScrollingEnabled", "false"), whole(links));
        JsonObject settingList = node("account_settings", "renderable_recycler_view", props("cellType", "renderable_cell_checkbox",
                "sections", "title,subTitle,toggleTitle", "paginationEnabled", "false", "nestedScrollingEnabled", "false"), whole(settings));
        JsonObject options = Json.obj("1", Json.obj("en", "English"), "2", Json.obj("de", "Deutsch"));
        JsonObject choiceList = node("account_choices", "renderable_recycler_view", props("paginationEnabled", "false", "nestedScrollingEnabled", "false"),
                node("account_language", "renderable_cell_radio_group", props("title", "Language", "settingKey", "appLocale",
                        "options", options, "defaultOption", "en", "orientation", "vertical", "updateImmediately", "true")),
                node("account_voucher", "renderable_cell_edit_texts", props("title", "Voucher",
                        "topEditText", Json.obj("hint", "Voucher code", "inputType", "text", "maxLength", "20"),
                        "bottomEditText", Json.obj("hint", "Your e-mail (optional)", "inputType", "textEmailAddress", "maxLength", "60"),
                        "positiveButtonTitle", "Redeem", "positiveButtonClickUrl", "action://showVoucherDialog",
                        "linkText", "What is a voucher?", "linkButtonClickUrl", "action://showComingSoonAction")));
        return screen("account", props("trackingConfig", tracking("Account", "Home")),
                node("account_scroll", "renderable_nested_scroll_view", null,
                        node("account_content", "renderable_linear_layout", props("orientation", "vertical"),
                                node("account_header", "renderable_constraint_layout", props("padding", "8"),
                                        node("account_user", "renderable_header_text", props("title", user == null ? "Not signed in" : Json.str(user.account, "displayName"),
                                                "subtitle", user == null ? "Sign in to see your games and subscriptions" : user.name()))),
                                node("account_sign", "renderable_button", props("text", user == null ? "Sign in" : "Sign out",
                                        "onClickEvent", user == null ? "loginAndRefresh" : "logout")),
                                linkList,
                                node("account_separator", "renderable_separator", null),
                                settingList,
                                choiceList,
                                node("account_newsletter", "renderable_edit_text_material", props("hint", "E-mail address",
                                        "buttonText", "Subscribe to the newsletter", "checkboxText", "I accept the terms of the newsletter",
                                        "buttonClickUrl", "http://${host}/newsletter", "buttonSubmitText", "Subscribe",
                                        "dialogMessage", "You are subscribed to the newsletter.", "errorMessage", "The subscription failed.",
                                        "emailSourceDescription", "account", "termsValidationErrorMessage", "Please accept the terms.",
                                        "emailValidationErrorMessage", "Please enter a valid e-mail address.")),
                                node("account_about", "renderable_web_view", props("content",
                                        "<h3>%appName% %appVersion% (%appVersionCode%)</h3><p>Subscription: %mmSubscriptionId%</p><pre>%changeLog%</pre>",
                                        "hasReplacements", "true")),
                                node("account_spacer", "renderable_dummy_view", props("height", "24")))));
    }

    // ---------------------------------------------------------------- game screens

    private JsonObject requireArticle(BackendServer.Req req, String param) throws BackendServer.HttpError {
        JsonObject game = store.game(req.q(param));
        if (game == null) {
            throw notFound("No article " + req.q(param));
        }
        return game;
    }

    private JsonObject gameDetails(String full, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        JsonObject game = requireArticle(req, "id");
        List<JsonObject> byDeveloper = entries(developerGames(game), user);
        byDeveloper.removeIf(g -> g.get("id").getAsLong() == game.get("id").getAsLong());
        List<JsonObject> recommended = entries(recommendedGames(game), user);
        JsonObject banner = Json.obj("id", "banner", "name", "banner", "data", Json.obj("customProperties", props("embedded", "false")),
                "substructure", Json.arr(node("banner_frame", "renderable_frame_layout", null, node("banner_play", "renderable_image_play_view", props("header", "Trailer",
                        "title", Json.str(game, "title"), "subtitle", store.developer(Json.str(game, "developerId")).get("name").getAsString(),
                        "buttonText", "Play", "buttonClickUrl", "popup://show?popupKey=howToInstallGuidePopup"),
                        Json.obj("data", Json.obj("imageUrl", "//${host}/images/game-" + game.get("id").getAsLong() + "-banner_{width}x{height}.{suffix}"))))));
        JsonObject details = Json.obj("id", full, "name", full,
                "data", Json.obj("title", Json.str(game, "title"), "customProperties", Json.obj("showAdditionalRatingView", true,
                        "showUninstallButton", true, "showShareButton", true, "showCounterInDetailedScreenshotScreen", true,
                        "defaultSubscriptionId", "201")),
                "substructure", Json.arr(
                        Json.obj("id", "article", "name", "article", "data", store.article(game, user)),
                        Json.obj("id", "more_by_developer", "name", "more_by_developer", "substructure", Json.arr(
                                node("more_by_developer_list", "renderable_recycler_view", props("orientation", "horizontal",
                                        "cellType", "renderable_cell_image_top", "sections", CELL_SECTIONS, "clickUrl", GAME_CLICK, "paginationEnabled", "false"),
                                        entries(byDeveloper, "0-" + byDeveloper.size() + "/" + byDeveloper.size())))),
                        Json.obj("id", "recommendations", "name", "recommendations", "substructure", Json.arr(
                                node("recommendations_list", "renderable_recycler_view", props("orientation", "horizontal",
                                        "cellType", "renderable_cell_grid_game", "sections", GAME_CARD_SECTIONS, "clickUrl", GAME_CLICK, "paginationEnabled", "false"),
                                        entries(recommended, "0-" + recommended.size() + "/" + recommended.size())))),
                        banner));
        return details;
    }

    private List<JsonObject> developerGames(JsonObject game) {
        List<JsonObject> games = new ArrayList<>();
        for (JsonObject g : store.games()) {
            if (Json.str(g, "developerId").equals(Json.str(game, "developerId"))) {
                games.add(g);
            }
        }
        return games;
    }

    /** Games sharing a genre with the game, the most shared genres first. */
    private List<JsonObject> recommendedGames(JsonObject game) {
        List<JsonObject> games = new ArrayList<>();
        for (int shared = game.getAsJsonArray("genres").size(); shared > 0; shared--) {
            for (JsonObject g : store.games()) {
                int count = 0;
                for (JsonElement genre : g.getAsJsonArray("genres")) {
                    count += Store.contains(game.getAsJsonArray("genres"), genre.getAsString()) ? 1 : 0;
                }
                if (count == shared && g != game) {
                    games.add(g);
                }
            }
        }
        return games;
    }

    /** A vertical list screen with a toolbar, paged by offset/limit. */
    private JsonObject listScreen(String full, String title, String listId, String cellType, String sections, String columns,
                                  List<JsonObject> games, BackendServer.Req req) {
        return screen(full, props("title", title, "trackingConfig", tracking(title, "Games")),
                node(full + "_content", "renderable_linear_layout", props("orientation", "vertical"), toolbar(),
                        node(listId, "renderable_recycler_view", props("cellType", cellType, "sections", sections,
                                "columnCount", columns, "clickUrl", GAME_CLICK), page(games, req))));
    }

    private JsonObject developer(String full, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        JsonObject game = requireArticle(req, "articleId");
        String name = store.developer(Json.str(game, "developerId")).get("name").getAsString();
        return listScreen(full, name, "developer_games", "renderable_cell_list_game", GAME_ROW_SECTIONS, "1",
                entries(developerGames(game), user), req);
    }

    private JsonObject recommendations(String full, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        JsonObject game = requireArticle(req, "articleId");
        return listScreen(full, "Recommendations", "recommended_games", "renderable_cell_grid_game", GAME_CARD_SECTIONS, "2",
                entries(recommendedGames(game), user), req);
    }

    private JsonObject requireCategory(BackendServer.Req req) throws BackendServer.HttpError {
        JsonObject category = store.category(String.valueOf(req.q("id")));
        if (category == null) {
            throw notFound("No category " + req.q("id"));
        }
        return category;
    }

    private JsonObject requireGenre(BackendServer.Req req) throws BackendServer.HttpError {
        JsonObject genre = store.genre(String.valueOf(req.q("id")));
        if (genre == null) {
            throw notFound("No genre " + req.q("id"));
        }
        return genre;
    }

    private List<JsonObject> categoryGames(JsonObject category) {
        List<JsonObject> games = new ArrayList<>();
        for (JsonObject g : store.games()) {
            if (Json.str(g, "categoryId").equals(Json.str(category, "id"))) {
                games.add(g);
            }
        }
        return games;
    }

    private List<JsonObject> genreGames(JsonObject genre) {
        List<JsonObject> games = new ArrayList<>();
        for (JsonObject g : store.games()) {
            if (Store.contains(g.getAsJsonArray("genres"), Json.str(genre, "name"))) {
                games.add(g);
            }
        }
        return games;
    }

    private List<JsonObject> onlineGames(boolean flatOnly) {
        List<JsonObject> games = new ArrayList<>();
        for (JsonObject g : store.games()) {
            if ("ONLINE_GAME".equals(Json.str(g, "contentType")) && (!flatOnly || Store.hasPriceModel(g, "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD"))) {
                games.add(g);
            }
        }
        return games;
    }

    private JsonObject categoryDetails(String full, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        JsonObject category = requireCategory(req);
        JsonObject image = node("category_image", "renderable_full_screen_image", props("title", Json.str(category, "title"),
                "subtitle", Json.str(category, "description"), "collapseMode", "parallax"),
                Json.obj("data", Json.obj("imageUrl", Json.str(category, "image"))));
        JsonObject list = node("category_games", "renderable_recycler_view", props("cellType", "renderable_cell_list_game",
                "sections", GAME_ROW_SECTIONS, "clickUrl", GAME_CLICK, "coordinatorBehavior", "appbar_scrolling_view_behavior"),
                page(entries(categoryGames(category), user), req));
        return screen(full, props("title", Json.str(category, "title"), "trackingConfig", tracking(Json.str(category, "title"), "Category")),
                node("category_coordinator", "renderable_autofit_coordinator_layout", null,
                        node("appBar", "renderable_app_bar_layout", null,
                                node("category_collapsing", "renderable_collapsing_toolbar", props("scrollFlags", "scroll|exitUntilCollapsed"), image, toolbar())),
                        list));
    }

    private JsonObject genre(String full, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        JsonObject genre = requireGenre(req);
        List<JsonObject> games = entries(genreGames(genre), user);
        JsonObject list = node("genre_games", "renderable_recycler_view", props("cellType", "renderable_cell_grid_game",
                "sections", GAME_CARD_SECTIONS, "columnCount", "2", "spacing", "4", "clickUrl", GAME_CLICK,
                "coordinatorBehavior", "appbar_scrolling_view_behavior"), page(games, req));
        JsonObject content = games.isEmpty()
                ? node("genre_empty", "renderable_empty_category_view", props("title", "No games yet", "description",
                "There are no games in this genre yet.", "actionButtonTitle", "Discover games", "buttonClickUrl", "structureref://home"))
                : list;
        return screen(full, props("title", Json.str(genre, "localizedName"), "trackingConfig", tracking(Json.str(genre, "localizedName"), "Genre")),
                node("genre_coordinator", "renderable_coordinator_layout", null,
                        node("genre_app_bar", "renderable_app_bar_layout", null, toolbar()), content));
    }

    private JsonObject category(String full, BackendServer.Req req) throws BackendServer.HttpError {
        JsonObject category = requireCategory(req);
        String query = Json.GSON.toJson(Json.obj("id", Json.str(category, "id")));
        return screen(full, props("title", Json.str(category, "title"), "trackingConfig", tracking(Json.str(category, "title"), "Category")),
                node(full + "_content", "renderable_linear_layout", props("orientation", "vertical"), toolbar(),
                        node("category_tabs", "renderable_tabs_header_view", props("selectedTabTextColor", "#FFFFFF",
                                "leftImage", "ic_back", "leftButtonClickUrl", "structureref://home",
                                "rightImage", "ic_search_suggestions_game", "rightButtonClickUrl", "structureref://search",
                                "swipable", "true", "selectedIndex", "0", "offlineSelectedIndex", "0"),
                                tab("category_all", "All", "ic_star", query),
                                tab("category_free", "Free", "ic_download", query),
                                tab("category_premium", "Premium", "ic_download_done", query))));
    }

    private JsonObject categoryTab(String tab, BackendServer.Req req, Store.User user) throws BackendServer.HttpError {
        List<JsonObject> games = new ArrayList<>();
        for (JsonObject g : categoryGames(requireCategory(req))) {
            boolean free = false;
            for (JsonElement p : g.getAsJsonArray("prices")) {
                free |= Store.isFreeModel(Json.str(p.getAsJsonObject(), "businessModel"));
            }
            if ("category_all".equals(tab) || ("category_free".equals(tab) == free)) {
                games.add(g);
            }
        }
        List<JsonObject> items = entries(games, user);
        return screen(tab, null, node(tab + "_list", "renderable_recycler_view", props("cellType", "renderable_cell_list_game",
                "sections", GAME_ROW_SECTIONS, "clickUrl", GAME_CLICK), entries(items, "0-" + items.size() + "/" + items.size())));
    }

    // ---------------------------------------------------------------- the user's screens

    private JsonObject wallet(String full, BackendServer.Req req, Store.User user) {
        List<JsonObject> items = new ArrayList<>();
        if (user != null) {
            for (Store.WalletItem item : user.wallet) {
                items.add(item.toJson(user));
            }
        }
        int total = items.size();
        int offset = Math.min(number(req.q("offset"), 0), total);
        int limit = number(req.q("limit"), total);
        items = items.subList(offset, Math.min(total, offset + Math.max(limit, 0)));
        // The list comes first with its translationMap and its items in a data-only child: the app's wallet sync reads
        // substructure[0].substructure[0].data.wallet, and the renderer turns that child's wallet into entries.
        JsonObject data = Json.obj("wallet", Json.arr(items), "x-result-count", offset + "-" + limit + "/" + total);
        JsonObject list = node("wallet_list", "renderable_recycler_view", props("cellType", "renderable_cell_list_game",
                "sections", GAME_ROW_SECTIONS, "clickUrl", GAME_CLICK, "translationMap", "wallet", "marginTop", "56"),
                Json.obj("data", data, "substructure", new JsonArray()));
        JsonObject wallet = screen(full, props("title", "My games", "trackingConfig", tracking("My games", "Account")),
                list, node("wallet_app_bar", "renderable_app_bar_layout", null, toolbar()));
        if (total == 0) {
            wallet.getAsJsonArray("substructure").add(node("wallet_empty", "renderable_empty_category_view", props("title", "No games yet",
                    "description", "The games you get appear here.", "actionButtonTitle", "Discover games", "buttonClickUrl", "structureref://home")));
        }
        return wallet;
    }

    private JsonObject purchaseHistory(String full, Store.User user) {
        List<JsonObject> transactions = user == null ? new ArrayList<>() : user.transactions;
        JsonObject list = node("purchase_list", "renderable_recycler_view", props("cellType", "renderable_cell_purchase_item",
                "sections", "title,purchaseReleaseDate,purchasePrice", "zebraStyle", "true", "paginationEnabled", "false",
                "coordinatorBehavior", "appbar_scrolling_view_behavior", "translationMap", "transactions"),
                Json.obj("data", Json.obj("transactions", Json.arr(transactions)), "substructure", new JsonArray()));
        return screen(full, props("title", "Purchase history", "trackingConfig", tracking("Purchase history", "Account")),
                node("purchase_coordinator", "renderable_coordinator_layout", null,
                        list, node("purchase_app_bar", "renderable_app_bar_layout", null, toolbar())));
    }

    private JsonObject mySubscriptions(String full, BackendServer.Req req, Store.User user) {
        String lang = req.lang(store);
        JsonObject mine = node("my_subscriptions_cell", "renderable_cell_my_subscriptions", props("showOwnedSubscriptions", "true",
                "showAvailableSubscriptions", "true", "showOwnedSubscriptionsEmptyView", "true", "showPurchasableSubscriptionsEmptyView", "true",
                "shouldShowRemainingCreditsForContingentSubscription", "true", "showSubscriptionPricePostfix", "true", "restrictIfSubscribed", "false"));
        JsonArray types = new JsonArray();
        Set<Long> owned = new LinkedHashSet<>();
        if (user != null) {
            for (Store.Sub sub : user.currentSubscriptions()) {
                owned.add(sub.typeId());
            }
        }
        for (JsonObject type : store.subscriptionTypes()) {
            if (!owned.contains(type.get("id").getAsLong())) {
                types.add(store.subscriptionType(type, lang));
            }
        }
        JsonObject typeList = node("subscription_types", "renderable_recycler_view", props("cellType", "renderable_cell_action_buttons",
                "sections", "title,headline,description,rightActionButton,rightActionButtonLabel,leftActionButton,leftActionButtonLabel",
                "cellRightButtonClickUrl", "action://my_subscriptions_buy_subscription", "cellLeftButtonClickUrl", "action://my_subscriptions_buy_subscription",
                "paginationEnabled", "false", "translationMap", "subscriptionTypes"),
                Json.obj("data", Json.obj("subscriptionTypes", types), "substructure", new JsonArray()));
        return screen(full, props("title", "My subscriptions", "trackingConfig", tracking("My subscriptions", "Account")),
                node(full + "_content", "renderable_linear_layout", props("orientation", "vertical"), toolbar(),
                        node("my_subscriptions_list", "renderable_recycler_view", props("paginationEnabled", "false"), mine),
                        node("subscription_types_card", "renderable_card_view", null, typeList)));
    }

    private JsonObject favourites(Store.User user) {
        List<JsonObject> items = new ArrayList<>();
        if (user != null) {
            for (Long id : user.library) {
                items.add(entry(store.game(id), user));
            }
        }
        return Json.obj("id", "favourites", "name", "favourites", "data", Json.obj("entries", Json.arr(items)));
    }

    // ---------------------------------------------------------------- search

    /** Games whose title contains the query; "*" finds all, a content type or genre name finds its games. */
    private List<JsonObject> searchGames(String q) {
        List<JsonObject> games = new ArrayList<>();
        String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (JsonObject g : store.games()) {
            if (query.equals("*") || (!query.isEmpty() && (Json.str(g, "title").toLowerCase(Locale.ROOT).contains(query)
                    || Json.str(g, "contentType").equalsIgnoreCase(query) || Store.contains(g.getAsJsonArray("genres"), query)))) {
                games.add(g);
            }
        }
        return games;
    }

    private JsonObject search(String full, BackendServer.Req req, Store.User user) {
        List<JsonObject> games = entries(searchGames(req.q("q")), user);
        return screen(full, props("title", "Search", "trackingConfig", tracking("Search", "Search")),
                node("search_results", "renderable_recycler_view", props("cellType", "renderable_cell_list_game",
                        "sections", GAME_ROW_SECTIONS, "clickUrl", GAME_CLICK), page(games, req)));
    }

    private JsonObject searchAsYouType(BackendServer.Req req) {
        List<JsonObject> suggestions = new ArrayList<>();
        for (JsonObject g : searchGames(req.q("q"))) {
            suggestions.add(Json.obj("id", g.get("id"), "title", Json.str(g, "title"),
                    "subTitle", store.developer(Json.str(g, "developerId")).get("name").getAsString(), "contentType", Json.str(g, "contentType")));
        }
        JsonObject page = page(suggestions, req).getAsJsonObject("data");
        JsonObject click = Json.obj("GAME", Json.obj("structureref", "game_details"), "ONLINE_GAME", Json.obj("structureref", "game_details"));
        page.add("customProperties", Json.obj("clickConfiguration", Json.GSON.toJson(click), "clickUrl", GAME_CLICK));
        return Json.obj("id", "search_results", "name", "search_results", "data", page);
    }
}
