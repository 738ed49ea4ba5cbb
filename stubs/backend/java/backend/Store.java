/*
 * Part of the backend stand-in (stubs/backend): stands for the operator's catalogue, account,
 * subscription and wallet backends. It reads the data files (catalog.json, config.json,
 * translations.json) and keeps the state of one run in memory: tokens, users, subscriptions,
 * wallets, purchase history, user data, ratings, library, search history, devices and streaming
 * reports. Billing is a plain stand-in that answers unpaid; only test code switches it to paid.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

class Store {
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    final JsonObject catalog;
    final JsonObject config;
    final JsonObject translations;

    /** Billing answers unpaid unless test code sets this. */
    boolean billingPaid;

    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Set<String> usedVouchers = new LinkedHashSet<>();
    final List<JsonObject> streamingReports = new ArrayList<>();
    final List<String> newsletterAddresses = new ArrayList<>();
    final List<JsonObject> analyticsEvents = new ArrayList<>();
    final List<JsonObject> analyticsProfiles = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong subscriptionIds = new AtomicLong(5000);
    private final AtomicLong walletIds = new AtomicLong(7000);
    private final AtomicLong transactionIds = new AtomicLong(9000);

    Store(Path dataDir) throws IOException {
        catalog = read(dataDir.resolve("catalog.json"));
        config = read(dataDir.resolve("config.json"));
        translations = read(dataDir.resolve("translations.json"));
        translations.remove("_comment");
        for (JsonElement v : catalog.getAsJsonArray("vouchers")) {
            if (v.getAsJsonObject().get("used").getAsBoolean()) {
                usedVouchers.add(Json.str(v.getAsJsonObject(), "code"));
            }
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---------------------------------------------------------------- tokens and accounts

    static final class Token {
        final String access;
        final String refresh;
        final User user;

        Token(String access, String refresh, User user) {
            this.access = access;
            this.refresh = refresh;
            this.user = user;
        }
    }

    Token issueToken(User user) {
        Token token = new Token((user == null ? "C" : "U") + randomHex(), "R" + randomHex(), user);
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return token;
    }

    /** Rotates a refresh token; the new access token is of the same kind. Null when unknown. */
    Token refresh(String refreshToken) {
        Token old = refreshTokens.remove(refreshToken);
        return old == null ? null : issueToken(old.user);
    }

    /** A new pair of the same kind in place of the given one, which stops working. */
    Token rotate(Token old) {
        accessTokens.remove(old.access);
        refreshTokens.remove(old.refresh);
        return issueToken(old.user);
    }

    Token token(String access) {
        return access == null ? null : accessTokens.get(access);
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    boolean validClient(String clientId, String clientSecret) {
        for (JsonElement c : config.getAsJsonArray("clients")) {
            JsonObject client = c.getAsJsonObject();
            if (Json.str(client, "clientId").equals(clientId) && Json.str(client, "clientSecret").equals(clientSecret)) {
                return true;
            }
        }
        return false;
    }

    boolean validGatewayKey(String service, String key) {
        JsonObject keys = config.getAsJsonObject("gatewayKeys");
        return key != null && key.equals(Json.str(keys, service));
    }

    /** The account with these credentials, or null. */
    User signIn(String username, String password) {
        for (JsonElement a : config.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (Json.str(account, "username").equals(username) && Json.str(account, "password").equals(password)) {
                return user(account);
            }
        }
        return null;
    }

    /** The account the mobile network identifies (autologin), or null. */
    User networkUser() {
        for (JsonElement a : config.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().has("autologin") && a.getAsJsonObject().get("autologin").getAsBoolean()) {
                return user(a.getAsJsonObject());
            }
        }
        return null;
    }

    private User user(JsonObject account) {
        return users.computeIfAbsent(Json.str(account, "username"), name -> new User(account));
    }

    // ---------------------------------------------------------------- users

    final class User {
        final JsonObject account;
        final String uuid;
        final List<Sub> subscriptions = new ArrayList<>();
        final List<WalletItem> wallet = new ArrayList<>();
        final List<JsonObject> transactions = new ArrayList<>();
        final Map<String, JsonElement> values = new HashMap<>();
        final Set<Long> library = new LinkedHashSet<>();
        final Map<Long, Integer> ratings = new HashMap<>();
        final LinkedList<String> searchHistory = new LinkedList<>();
        final Map<String, String> devices = new LinkedHashMap<>();
        JsonObject userData;
        boolean personalisation;
        Integer dailyLimitCents;
        Integer monthlyLimitCents;

        User(JsonObject account) {
            this.account = account;
            this.uuid = UUID.nameUUIDFromBytes(Json.str(account, "username").getBytes(StandardCharsets.UTF_8)).toString();
            this.personalisation = account.has("personalisation") && account.get("personalisation").getAsBoolean();
            if (account.has("devices")) {
                for (JsonElement device : account.getAsJsonArray("devices")) {
                    devices.put(device.getAsString(), "elsewhere");
                }
            }
            if (account.has("subscriptions")) {
                for (JsonElement typeId : account.getAsJsonArray("subscriptions")) {
                    subscriptions.add(new Sub(subscriptionType(typeId.getAsString())));
                }
            }
            if (account.has("library")) {
                for (JsonElement id : account.getAsJsonArray("library")) {
                    library.add(id.getAsLong());
                }
            }
            if (account.has("userData")) {
                userData = Json.copy(account.getAsJsonObject("userData"));
            }
        }

        String name() {
            return Json.str(account, "username");
        }

        /** Subscriptions that have not ended; a lapsed one renews only when billing is paid. */
        List<Sub> currentSubscriptions() {
            List<Sub> current = new ArrayList<>();
            for (Sub sub : subscriptions) {
                while (!sub.ended() && sub.endDate.getTime() <= System.currentTimeMillis() && !sub.tagged && billingPaid) {
                    sub.renew();
                }
                if (!sub.ended() && sub.endDate.getTime() > System.currentTimeMillis()) {
                    current.add(sub);
                }
            }
            return current;
        }

        Sub subscription(String id) {
            for (Sub sub : currentSubscriptions()) {
                if (String.valueOf(sub.id).equals(id)) {
                    return sub;
                }
            }
            return null;
        }

        WalletItem walletItem(long gameId) {
            for (WalletItem item : wallet) {
                if (item.gameId == gameId) {
                    return item;
                }
            }
            return null;
        }

        WalletItem walletItemById(long walletId) {
            for (WalletItem item : wallet) {
                if (item.id == walletId) {
                    return item;
                }
            }
            return null;
        }

        void addTransaction(String type, String title, String amount, String currency) {
            transactions.add(0, Json.obj("id", transactionIds.incrementAndGet(), "transactionType", type + ": " + title,
                    "transactionDate", now(), "creationDate", now(), "price", Json.obj("amount", amount, "currency", currency)));
        }

        /** Cents spent on purchases since the given time. */
        int spentSince(long since) {
            int cents = 0;
            for (JsonObject t : transactions) {
                if (parseDate(Json.str(t, "transactionDate")).getTime() >= since) {
                    cents += cents(t.getAsJsonObject("price").get("amount").getAsString());
                }
            }
            return cents;
        }
    }

    final class Sub {
        final long id;
        final JsonObject type;
        final Date created = new Date();
        Date endDate;
        boolean tagged;
        boolean canceled;
        final Map<String, Integer> credits = new LinkedHashMap<>();

        Sub(JsonObject type) {
            this.id = subscriptionIds.incrementAndGet();
            this.type = type;
            this.endDate = plusPeriod(created, type);
            resetCredits();
        }

        long typeId() {
            return type.get("id").getAsLong();
        }

        boolean ended() {
            return canceled;
        }

        boolean contingent() {
            return "CONTINGENT".equals(Json.str(type, "typeCategory"));
        }

        void renew() {
            endDate = plusPeriod(endDate, type);
            resetCredits();
        }

        private void resetCredits() {
            credits.clear();
            for (JsonElement c : type.getAsJsonArray("contingents")) {
                for (JsonElement contentType : c.getAsJsonObject().getAsJsonArray("contentTypes")) {
                    credits.put(contentType.getAsString(), c.getAsJsonObject().get("amount").getAsInt());
                }
            }
        }

        /** Whether the subscription covers the game, and (for contingents) has a credit left. */
        boolean covers(JsonObject game, boolean needCredit) {
            String contentType = Json.str(game, "contentType");
            if (!contains(type.getAsJsonArray("contentTypes"), contentType)) {
                return false;
            }
            boolean modelMatches = false;
            for (JsonElement model : type.getAsJsonArray("businessModels")) {
                modelMatches |= hasPriceModel(game, model.getAsString());
            }
            if (!modelMatches) {
                return false;
            }
            if (!contingent() || !needCredit) {
                return true;
            }
            Integer left = credits.get(contentType);
            return left != null && (left == -1 || left > 0);
        }

        JsonObject toJson(String lang) {
            JsonArray contingents = new JsonArray();
            if (contingent()) {
                for (Map.Entry<String, Integer> e : credits.entrySet()) {
                    contingents.add(Json.obj("contentTypes", Json.arr(e.getKey()), "amount", String.valueOf(e.getValue())));
                }
            }
            JsonObject t = subscriptionType(type, lang);
            return Json.obj("id", id, "typeId", String.valueOf(typeId()), "subscriptionTypeId", String.valueOf(typeId()),
                    "name", Json.str(t, "name"), "sections", "name,status,priceFormatted,endDateFormatted,remainingDays",
                    "active", true, "state", "ACTIVE", "subState", tagged ? "TAGGED_FOR_CANCEL" : null,
                    "taggedForCancellation", tagged, "canceled", false,
                    "created", format(created), "endDate", format(endDate),
                    "price", Json.obj("amount", Json.str(type, "amount"), "currency", Json.str(type, "currency")),
                    "contingents", contingents.size() > 0 ? contingents : null,
                    "subscriptionType", Json.obj("id", typeId(), "name", Json.str(t, "name"), "typeCategory", Json.str(type, "typeCategory"),
                            "durationValue", Json.str(type, "durationValue"), "durationUnit", Json.str(type, "durationUnit"),
                            "businessModels", type.get("businessModels"), "contingents", type.get("contingents"),
                            "attributes", type.get("attributes")));
        }
    }

    final class WalletItem {
        final long id;
        final long gameId;
        final String businessModel;
        final Sub subscription;
        final Date created = new Date();

        WalletItem(long gameId, String businessModel, Sub subscription) {
            this.id = walletIds.incrementAndGet();
            this.gameId = gameId;
            this.businessModel = businessModel;
            this.subscription = subscription;
        }

        /** A bought licence stays valid; one from a subscription lasts while the subscription does. */
        boolean valid() {
            return subscription == null || (!subscription.ended() && subscription.endDate.getTime() > System.currentTimeMillis());
        }

        JsonObject licenses() {
            return Json.obj("valid", valid(), "businessModel", businessModel,
                    "subscriptionId", subscription == null ? null : String.valueOf(subscription.id));
        }

        JsonObject toJson(User user) {
            return Json.obj("id", id, "articleId", gameId, "creationDate", format(created),
                    "validLicenses", Json.arr(licenses()), "attributes", new JsonArray(),
                    "article", article(game(gameId), user));
        }
    }

    // ---------------------------------------------------------------- catalogue

    List<JsonObject> games() {
        List<JsonObject> games = new ArrayList<>();
        for (JsonElement g : catalog.getAsJsonArray("games")) {
            games.add(g.getAsJsonObject());
        }
        return games;
    }

    JsonObject game(long id) {
        for (JsonObject g : games()) {
            if (g.get("id").getAsLong() == id) {
                return g;
            }
        }
        return null;
    }

    /** The game with this id text, or null for an unknown or malformed id. */
    JsonObject game(String id) {
        try {
            return id == null ? null : game(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JsonObject category(String id) {
        return find(catalog.getAsJsonArray("categories"), "id", id);
    }

    JsonObject genre(String name) {
        return find(catalog.getAsJsonArray("genres"), "name", name);
    }

    JsonObject developer(String id) {
        return find(catalog.getAsJsonArray("developers"), "id", id);
    }

    List<JsonObject> subscriptionTypes() {
        List<JsonObject> types = new ArrayList<>();
        for (JsonElement t : catalog.getAsJsonArray("subscriptionTypes")) {
            types.add(t.getAsJsonObject());
        }
        return types;
    }

    JsonObject subscriptionType(String id) {
        return find(catalog.getAsJsonArray("subscriptionTypes"), "id", id);
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasPriceModel(JsonObject game, String businessModel) {
        for (JsonElement p : game.getAsJsonArray("prices")) {
            if (businessModel.equals(Json.str(p.getAsJsonObject(), "businessModel"))) {
                return true;
            }
        }
        return false;
    }

    static boolean isFreeModel(String businessModel) {
        return "DOWNLOAD_TO_OWN_FREE".equals(businessModel) || "DOWNLOAD_TO_OWN_FREEMIUM".equals(businessModel);
    }

    static boolean isSubscriptionModel(String businessModel) {
        return businessModel.startsWith("SUBSCRIPTION_");
    }

    /** The article as the app reads it: catalogue fields plus developer, genres and ratings. */
    JsonObject article(JsonObject game, User user) {
        JsonObject a = Json.copy(game);
        long id = game.get("id").getAsLong();
        JsonObject developer = developer(Json.str(game, "developerId"));
        a.addProperty("name", Json.str(game, "title"));
        a.addProperty("developerName", Json.str(developer, "name"));
        a.addProperty("licensorName", Json.str(developer, "name"));
        JsonArray genres = new JsonArray();
        for (JsonElement g : game.getAsJsonArray("genres")) {
            genres.add(Json.copy(genre(g.getAsString())));
        }
        a.add("genres", genres);
        if (game.has("appIdentifier")) {
            a.add("item", Json.obj("appIdentifier", Json.str(game, "appIdentifier")));
        }
        a.addProperty("defaultImageTemplateUrl", Json.str(game, "imageUrl"));
        a.addProperty("isAvailable", true);
        a.addProperty("isAvailableForDevice", true);
        a.remove("developerId");
        JsonObject base = game.getAsJsonObject("userRating");
        int count = base.get("numberOfScores").getAsInt();
        double sum = base.get("ratingAverage").getAsDouble() * count;
        for (User u : users.values()) {
            Integer score = u.ratings.get(id);
            if (score != null) {
                count++;
                sum += score;
            }
        }
        Integer given = user == null ? null : user.ratings.get(id);
        a.add("userRating", Json.obj("givenScore", given == null ? 0 : given,
                "ratingAverage", String.format(Locale.ROOT, "%.1f", sum / count),
                "numberOfScores", String.valueOf(count), "ratingCount", String.valueOf(count)));
        return a;
    }

    /** A subscription type in the language asked for, as the subscription endpoints answer. */
    JsonObject subscriptionType(JsonObject type, String lang) {
        JsonObject t = Json.obj("id", type.get("id").getAsLong(), "typeCategory", Json.str(type, "typeCategory"),
                "name", localized(type.getAsJsonObject("name"), lang),
                "description", localized(type.getAsJsonObject("description"), lang),
                "subscriptionTypePrice", Json.obj("amount", Json.str(type, "amount"), "currency", Json.str(type, "currency")),
                "amount", Json.str(type, "amount"), "currency", Json.str(type, "currency"),
                "durationValue", Json.str(type, "durationValue"), "durationUnit", Json.str(type, "durationUnit"),
                "businessModels", type.get("businessModels"), "contingents", type.get("contingents"),
                "subscribable", true, "attributes", type.get("attributes"), "sections", "name,price,description");
        for (String l : translations.keySet()) {
            t.addProperty("name_" + l, localized(type.getAsJsonObject("name"), l));
            t.addProperty("description_" + l, localized(type.getAsJsonObject("description"), l));
            t.addProperty("currency_" + l, Json.str(type, "currency"));
            t.addProperty("durationUnit_" + l, localized(type.getAsJsonObject("durationUnitText"), l));
        }
        return t;
    }

    String localized(JsonObject texts, String lang) {
        String text = Json.str(texts, lang);
        return text != null ? text : Json.str(texts, defaultLanguage());
    }

    String defaultLanguage() {
        return translations.keySet().iterator().next();
    }

    /** The language of a request: supported ones pass, others fall back to the default. */
    String language(String requested) {
        if (requested != null) {
            String lang = requested.length() > 2 ? requested.substring(0, 2) : requested;
            if (translations.has(lang)) {
                return lang;
            }
        }
        return defaultLanguage();
    }

    // ---------------------------------------------------------------- purchase options and billing

    /** The ways the user can get the game: purchase[] to buy, consume[] for owned subscriptions. */
    JsonObject purchaseOptions(JsonObject game, User user, String lang) {
        JsonArray purchase = new JsonArray();
        JsonArray consume = new JsonArray();
        String id = Json.str(game, "id");
        Set<Long> owned = new LinkedHashSet<>();
        if (user != null) {
            for (Sub sub : user.currentSubscriptions()) {
                if (sub.covers(game, true)) {
                    consume.add(Json.obj("purchaseIdentifier", String.valueOf(sub.id), "businessModel",
                            sub.type.getAsJsonArray("businessModels").get(0).getAsString(),
                            "name", localized(sub.type.getAsJsonObject("name"), lang)));
                }
                owned.add(sub.typeId());
            }
        }
        for (JsonElement p : game.getAsJsonArray("prices")) {
            JsonObject price = p.getAsJsonObject();
            String model = Json.str(price, "businessModel");
            if (isSubscriptionModel(model)) {
                for (JsonObject type : subscriptionTypes()) {
                    if (contains(type.getAsJsonArray("businessModels"), model) && !owned.contains(type.get("id").getAsLong())
                            && contains(type.getAsJsonArray("contentTypes"), Json.str(game, "contentType"))) {
                        purchase.add(Json.obj("type", "SUBSCRIPTION", "businessModel", model,
                                "purchaseIdentifier", Json.str(type, "id"), "amount", Json.str(type, "amount"),
                                "currency", Json.str(type, "currency"), "name", localized(type.getAsJsonObject("name"), lang),
                                "description", localized(type.getAsJsonObject("description"), lang)));
                    }
                }
            } else {
                purchase.add(Json.obj("type", isFreeModel(model) ? "FREE" : "DTO", "businessModel", model,
                        "purchaseIdentifier", id, "amount", Json.str(price, "amount"), "currency", Json.str(price, "currency"),
                        "name", Json.str(game, "title"), "description", Json.str(game, "description")));
            }
        }
        return Json.obj("articleId", game.get("id").getAsLong(), "purchase", purchase, "consume", consume);
    }

    /** The result of a payment call: the HTTP status and the JSON body. */
    static final class Result {
        final int status;
        final JsonObject body;

        Result(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    static Result error(int status, String code, String description) {
        return new Result(status, Json.obj("error", code, "statusReasonCode", code, "description", description, "message", description));
    }

    static Result declined() {
        return new Result(200, Json.obj("paymentStatus", "CAPTURE_FAILED", "statusReasonCode", "PAYMENT_DECLINED",
                "consumerDescription", "PAYMENT_DECLINED"));
    }

    /** Buys an article: free ones are granted, priced ones go through spending limits and billing. */
    Result purchaseArticle(User user, JsonObject game, String businessModel, boolean limitsConfirmed) {
        if (game == null) {
            return error(404, "ARTICLE_NOT_FOUND", "No article with this id");
        }
        JsonObject price = null;
        for (JsonElement p : game.getAsJsonArray("prices")) {
            if (Json.str(p.getAsJsonObject(), "businessModel").equals(businessModel)) {
                price = p.getAsJsonObject();
            }
        }
        if (price == null || isSubscriptionModel(businessModel)) {
            return error(400, "INVALID_BUSINESS_MODEL", "The article cannot be bought with this business model");
        }
        WalletItem existing = user.walletItem(game.get("id").getAsLong());
        if (existing != null && existing.valid() && existing.subscription == null) {
            return granted(existing);
        }
        String title = Json.str(game, "title");
        int cents = cents(Json.str(price, "amount"));
        if (cents > 0) {
            if (!limitsConfirmed) {
                if (Integer.valueOf(0).equals(user.dailyLimitCents)) {
                    return new Result(200, Json.obj("consumerDescription", "REQUESTED_BY_USER", "paymentStatus", "CAPTURE_FAILED"));
                }
                if (user.dailyLimitCents != null && user.spentSince(startOfDay()) + cents > user.dailyLimitCents) {
                    return error(403, "DAILY_LIMIT_EXCEEDED", "The daily spending limit would be exceeded");
                }
                if (user.monthlyLimitCents != null && user.spentSince(startOfMonth()) + cents > user.monthlyLimitCents) {
                    return error(403, "MONTHLY_LIMIT_EXCEEDED", "The monthly spending limit would be exceeded");
                }
            }
            if (!billingPaid) {
                return declined();
            }
        }
        WalletItem item = new WalletItem(game.get("id").getAsLong(), businessModel, null);
        user.wallet.add(item);
        user.addTransaction("Purchase", title, Json.str(price, "amount"), Json.str(price, "currency"));
        return granted(item);
    }

    private static Result granted(WalletItem item) {
        return new Result(200, Json.obj("paymentStatus", "CAPTURED", "statusReasonCode", "OK", "walletArticleId", item.id));
    }

    /** Subscribes the user to a type; billing decides. */
    Result purchaseSubscription(User user, String typeId, String lang) {
        JsonObject type = subscriptionType(typeId == null ? "" : typeId);
        Result refused = unavailable(user, type);
        if (refused != null) {
            return refused;
        }
        if (!billingPaid) {
            return declined();
        }
        Sub sub = subscribe(user, type, lang);
        return new Result(200, Json.obj("paymentStatus", "CAPTURED", "statusReasonCode", "OK", "subscriptionId", String.valueOf(sub.id)));
    }

    /** Verifies a Play purchase of a type and subscribes the user; billing decides, as for every payment. */
    Result verifyInAppSubscription(User user, String typeId, String lang) {
        JsonObject type = subscriptionType(typeId == null ? "" : typeId);
        Result refused = unavailable(user, type);
        if (refused != null) {
            return refused;
        }
        if (!billingPaid) {
            return error(402, "IN_APP_PURCHASE_NOT_VERIFIED", "The store did not confirm the payment");
        }
        return new Result(200, Json.obj("subscriptionId", String.valueOf(subscribe(user, type, lang).id)));
    }

    /** Why the user can't subscribe to the type: it is unknown (404) or already subscribed (409); null if they can. */
    private Result unavailable(User user, JsonObject type) {
        if (type == null) {
            return error(404, "SUBSCRIPTION_TYPE_NOT_FOUND", "No subscription type with this id");
        }
        for (Sub sub : user.currentSubscriptions()) {
            if (sub.typeId() == type.get("id").getAsLong()) {
                return error(409, "DUPLICATE_SUBSCRIPTION", "The user already has this subscription");
            }
        }
        return null;
    }

    private Sub subscribe(User user, JsonObject type, String lang) {
        Sub sub = new Sub(type);
        user.subscriptions.add(sub);
        user.addTransaction("Subscription", localized(type.getAsJsonObject("name"), lang), Json.str(type, "amount"), Json.str(type, "currency"));
        return sub;
    }

    /** Gets a game through an owned subscription: a flat rate grants it, a contingent spends a credit. */
    Result consume(User user, JsonObject game, String subscriptionId) {
        if (game == null) {
            return error(404, "ARTICLE_NOT_FOUND", "No article with this id");
        }
        Sub sub = user.subscription(subscriptionId);
        if (sub == null) {
            return error(403, "SUBSCRIPTION_NOT_ACTIVE", "No active subscription with this id");
        }
        WalletItem existing = user.walletItem(game.get("id").getAsLong());
        if (existing != null && existing.valid()) {
            return granted(existing);
        }
        if (!sub.covers(game, false)) {
            return error(403, "ARTICLE_NOT_IN_SUBSCRIPTION", "The subscription does not include this article");
        }
        if (!sub.covers(game, true)) {
            return error(403, "CONTINGENT_EXHAUSTED", "No credit left in the subscription");
        }
        String contentType = Json.str(game, "contentType");
        if (sub.contingent() && sub.credits.get(contentType) > 0) {
            sub.credits.put(contentType, sub.credits.get(contentType) - 1);
        }
        String model = sub.type.getAsJsonArray("businessModels").get(0).getAsString();
        WalletItem item = new WalletItem(game.get("id").getAsLong(), model, sub);
        if (existing != null) {
            user.wallet.remove(existing);
        }
        user.wallet.add(item);
        user.addTransaction("Subscription credit", Json.str(game, "title"), "0.00", Json.str(sub.type, "currency"));
        return granted(item);
    }

    /** Replaces a subscription by one of another type; billing decides. */
    Result upgrade(User user, String subscriptionId, String typeId, String lang) {
        Sub sub = user.subscription(subscriptionId);
        JsonObject type = subscriptionType(typeId == null ? "" : typeId);
        if (sub == null) {
            return error(404, "SUBSCRIPTION_NOT_FOUND", "No active subscription with this id");
        }
        if (type == null) {
            return error(404, "SUBSCRIPTION_TYPE_NOT_FOUND", "No subscription type with this id");
        }
        if (!billingPaid) {
            return error(402, "PAYMENT_DECLINED", "The payment was declined");
        }
        sub.canceled = true;
        Sub upgraded = subscribe(user, type, lang);
        return new Result(200, Json.obj("subscriptionId", String.valueOf(upgraded.id), "typeId", Json.str(type, "id"),
                "previousSubscriptionId", String.valueOf(sub.id)));
    }

    /** Redeems a voucher code for a subscription; the code is checked, then billing settles it. */
    Result redeemVoucher(User user, String code, String typeId, String lang) {
        JsonObject voucher = code == null ? null : find(catalog.getAsJsonArray("vouchers"), "code", code.trim().toUpperCase(Locale.ROOT));
        if (voucher == null) {
            return error(404, "VOUCHER_NOT_FOUND_FOR_CODE", "No voucher exists for this code");
        }
        if (usedVouchers.contains(Json.str(voucher, "code"))) {
            return error(409, "VOUCHER_ALREADY_USED", "The voucher has already been used");
        }
        if (parseDate(Json.str(voucher, "validUntil")).getTime() < System.currentTimeMillis()) {
            return error(410, "VOUCHER_EXPIRED", "The voucher has expired");
        }
        if (typeId != null && !typeId.equals(Json.str(voucher, "typeId"))) {
            return error(400, "VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID", "The voucher is for another subscription type");
        }
        JsonObject type = subscriptionType(Json.str(voucher, "typeId"));
        Result refused = unavailable(user, type);
        if (refused != null) {
            return refused;
        }
        if (!billingPaid) {
            return error(402, "PAYMENT_DECLINED", "The voucher could not be settled");
        }
        usedVouchers.add(Json.str(voucher, "code"));
        Sub sub = subscribe(user, type, lang);
        return new Result(200, Json.obj("id", String.valueOf(sub.id), "typeId", Json.str(type, "id")));
    }

    // ---------------------------------------------------------------- dates and money

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(text);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    private static Date plusPeriod(Date from, JsonObject type) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(from);
        int value = Integer.parseInt(Json.str(type, "durationValue"));
        c.add("DAY".equals(Json.str(type, "durationUnit")) ? Calendar.DAY_OF_MONTH
                : "WEEK".equals(Json.str(type, "durationUnit")) ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, value);
        return c.getTime();
    }

    private static long startOfDay() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long startOfMonth() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(startOfDay());
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    static int cents(String amount) {
        return new java.math.BigDecimal(amount).movePointRight(2).intValue();
    }
}
