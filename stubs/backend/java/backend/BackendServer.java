/*
 * Backend stand-in (stubs/backend): stands for every server the games shop app talks to - the
 * police (app versions, tokens), LCM (subscriptions, payments, sign-in pages), the games,
 * personalisation, user-data and videos gateways, the i18n export, the structure service, the
 * analytics service the app's analytics client reports to, and the download host. It listens on
 * 127.0.0.1:18765 and answers at the paths of the app's Retrofit interfaces, computing every
 * answer from the request, the data files in stubs/backend and the state of the run (see Store).
 * Tests and the start command run it in-process through start() and stop(); main() runs it by
 * hand.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int PORT = 18765;
    static final String AUTH_REDIRECT = "http://auth.example/nitro";

    private static BackendServer running;
    private static Store paused;
    /** Requests begun and answered, and each one's "METHOD path", for the host to see the app at rest. */
    private static final java.util.concurrent.atomic.AtomicLong begun = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong answered = new java.util.concurrent.atomic.AtomicLong();
    private static final List<String> requestLog = java.util.Collections.synchronizedList(new ArrayList<>());
    private static final List<String> requestBodies = java.util.Collections.synchronizedList(new ArrayList<>());
    private static final List<String> queryLog = java.util.Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final ExecutorService executor;
    final Store store;
    private final Structures structures;
    private final List<Route> routes = new ArrayList<>();

    private BackendServer(Store store, int port) throws IOException {
        this.store = store;
        structures = new Structures(store);
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1:18765 with the data files in stubs/backend, fresh state. */
    public static synchronized BackendServer start() throws IOException {
        stop();
        requestLog.clear();
        requestBodies.clear();
        queryLog.clear();
        running = new BackendServer(new Store(Paths.get("stubs", "backend")), PORT);
        running.http.start();
        return running;
    }

    /** Stops answering, as in a network outage; resume() answers again with the state of the run kept. */
    public static synchronized void pause() {
        if (running != null) {
            paused = running.store;
            stop();
        }
    }

    public static synchronized void resume() throws IOException {
        running = new BackendServer(paused, PORT);
        running.http.start();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The running stand-in, or null. */
    public static synchronized BackendServer current() {
        return running;
    }

    /** Billing answers unpaid; test code may switch it to paid. */
    public void setBillingPaid(boolean paid) {
        synchronized (store) {
            store.billingPaid = paid;
        }
    }

    /** Test code may set a value of the client configuration that the config structure serves. */
    public void setClientConfig(String key, String value) {
        synchronized (store) {
            store.config.getAsJsonObject("clientConfig").addProperty(key, value);
        }
    }

    /** Test code may set an attribute of a subscription type (payment_platform, GOOGLE_SUBSCRIPTION_ID...). */
    public void setSubscriptionTypeAttribute(String typeId, String key, String value) {
        synchronized (store) {
            for (JsonElement attribute : store.subscriptionType(typeId).getAsJsonArray("attributes")) {
                if (key.equals(Json.str(attribute.getAsJsonObject(), "key"))) {
                    attribute.getAsJsonObject().addProperty("value", value);
                }
            }
        }
    }

    /** Time passes: every access token issued so far expires; refresh tokens stay valid. */
    public void expireAccessTokens() {
        synchronized (store) {
            store.accessTokens.clear();
        }
    }

    /** Time passes: every subscription reaches the end of its period; it renews only while billing is paid. */
    public void endSubscriptionPeriods() {
        synchronized (store) {
            for (Store.User user : store.users.values()) {
                for (Store.Sub sub : user.subscriptions) {
                    sub.endDate = new java.util.Date();
                }
            }
        }
    }

    /** The newest version of the app that the version check offers (config.json's appVersions); test code may raise it. */
    public void setLatestVersion(int versionCode) {
        synchronized (store) {
            store.config.getAsJsonObject("appVersions").getAsJsonObject("com.example.android.app.games").addProperty("latestVersionCode", versionCode);
        }
    }

    /** As above, with the oldest version that may run without updating, and where to get the new one. */
    public void setLatestVersion(int versionCode, int minimumVersionCode, String urlType, String url) {
        setLatestVersion(versionCode);
        synchronized (store) {
            JsonObject app = store.config.getAsJsonObject("appVersions").getAsJsonObject("com.example.android.app.games");
            app.addProperty("minimumVersionCode", minimumVersionCode);
            app.addProperty("urlType", urlType);
            app.addProperty("url", url);
        }
    }

    /** Files are sent at once; test code may make the download host slow, in bytes a second (a slow network). */
    public void setDownloadRate(int bytesPerSecond) {
        downloadRate = bytesPerSecond;
    }

    private volatile int downloadRate;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + PORT + "/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    interface Handler {
        Resp handle(Req req, Matcher m) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    static final class Req {
        String method;
        String path;
        String host;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        String rawBody = "";
        HttpExchange exchange;

        String q(String key) {
            List<String> values = query.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String key) {
            List<String> values = query.get(key);
            return values == null ? new ArrayList<>() : values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String lang(Store store) {
            return store.language(q("lang") != null ? q("lang") : header("x-locale"));
        }
    }

    static final class Resp {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp json(int status, JsonElement body) {
            Resp r = new Resp();
            r.status = status;
            r.body = Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp html(String html) {
            Resp r = new Resp();
            r.contentType = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp redirect(String location) {
            Resp r = new Resp();
            r.status = 302;
            r.contentType = "text/html; charset=utf-8";
            r.headers.put("Location", location);
            r.body = ("<a href=\"" + location + "\">continue</a>").getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    /** Thrown by handlers to answer with an error status and a JSON error body. */
    static final class HttpError extends Exception {
        final int status;
        final JsonObject body;

        HttpError(int status, String code, String message) {
            super(code);
            this.status = status;
            this.body = Json.obj("error", code, "message", message, "statusReasonCode", code, "description", message);
        }
    }

    /** Requests begun so far; equal to answered() while none is open. */
    public static long begun() {
        return begun.get();
    }

    public static long answered() {
        return answered.get();
    }

    /** "METHOD path" of every request since the last start(), with " Range: <value>" where the request asked for a range. */
    public static List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The body of the last request to "METHOD path" since the last start(), or null. */
    public static String lastBody(String request) {
        List<String> bodies = requestBodies();
        for (int i = bodies.size() - 1; i >= 0; i--) {
            if (bodies.get(i).startsWith(request + " ")) {
                return bodies.get(i).substring(request.length() + 1);
            }
        }
        return null;
    }

    /** "METHOD path body" of every request since the last start(), the body as it came. */
    public static List<String> requestBodies() {
        synchronized (requestBodies) {
            return new ArrayList<>(requestBodies);
        }
    }

    /** The analytics events the app's client sent, each as its JSON text, oldest first. */
    public List<String> analyticsEvents() {
        synchronized (store) {
            List<String> events = new ArrayList<>();
            for (JsonObject event : store.analyticsEvents) {
                events.add(event.toString());
            }
            return events;
        }
    }

    /**
     * The map behind the response headers: names put there go out as written (X-MM-UPDATE-USERTOKEN), where
     * Headers.set would send X-mm-update-usertoken, and the app looks its token headers up as written.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> namesAsWritten(com.sun.net.httpserver.Headers headers) throws IOException {
        try {
            java.lang.reflect.Field map = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            return (Map<String, List<String>>) map.get(headers);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** "METHOD path?query" of every request since the last start(). */
    public static List<String> queryLog() {
        synchronized (queryLog) {
            return new ArrayList<>(queryLog);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        begun.incrementAndGet();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requestLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (range == null ? "" : " Range: " + range));
        queryLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
        try {
            answer(exchange);
        } finally {
            answered.incrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = read(exchange);
            requestBodies.add(req.method + " " + req.path + " " + req.rawBody);
            resp = dispatch(req);
            if (resp.contentType.startsWith("application/json") || resp.contentType.startsWith("text/html")) {
                // data files write the address of this server as ${host}
                resp.body = new String(resp.body, StandardCharsets.UTF_8).replace("${host}", req.host).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            resp = Resp.json(e.status, e.body);
        } catch (Exception e) {
            resp = Resp.json(500, Json.obj("error", "INTERNAL_SERVER_ERROR", "message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        Map<String, List<String>> named = namesAsWritten(exchange.getResponseHeaders());
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            named.put(h.getKey(), java.util.Collections.singletonList(h.getValue()));
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
        if (!head && resp.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                int rate = exchange.getRequestURI().getPath().startsWith("/files/") ? downloadRate : 0;
                for (int sent = 0; sent < resp.body.length; sent += rate > 0 ? Math.max(1, rate / 10) : resp.body.length) {
                    out.write(resp.body, sent, Math.min(resp.body.length - sent, rate > 0 ? Math.max(1, rate / 10) : resp.body.length));
                    if (rate > 0) {
                        out.flush();
                        sleep(100);
                    }
                }
            }
        }
        exchange.close();
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private Req read(HttpExchange exchange) throws IOException, HttpError {
        Req req = new Req();
        req.exchange = exchange;
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        req.host = host != null ? host : "127.0.0.1:" + PORT;
        parseForm(exchange.getRequestURI().getRawQuery(), req.query);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            req.rawBody = bytes.toString(StandardCharsets.UTF_8);
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.contains("application/x-www-form-urlencoded")) {
            Map<String, List<String>> fields = new LinkedHashMap<>();
            parseForm(req.rawBody, fields);
            for (Map.Entry<String, List<String>> f : fields.entrySet()) {
                req.form.put(f.getKey(), f.getValue().get(0));
            }
        } else if (!req.rawBody.trim().isEmpty()) {
            try {
                JsonElement body = Json.parse(req.rawBody);
                if (body.isJsonObject()) {
                    req.body = body.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                throw new HttpError(400, "INVALID_BODY", "The body is not JSON");
            }
        }
        return req;
    }

    private static void parseForm(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private Resp dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(req.path);
            if (m.matches()) {
                pathKnown = true;
                if (route.method.equals(req.method) || ("HEAD".equals(req.method) && "GET".equals(route.method))) {
                    if (route.path.pattern().startsWith("/files/") || route.path.pattern().startsWith("/images/")) {
                        return route.handler.handle(req, m);
                    }
                    synchronized (store) {
                        return route.handler.handle(req, m);
                    }
                }
            }
        }
        throw pathKnown ? new HttpError(405, "METHOD_NOT_ALLOWED", req.method + " is not allowed on " + req.path)
                : new HttpError(404, "NOT_FOUND", "Nothing at " + req.path);
    }

    // ---------------------------------------------------------------- auth

    /** The bearer token of the request; answers 401 without a known one. */
    Store.Token token(Req req) throws HttpError {
        String auth = req.header("Authorization");
        Store.Token token = auth != null && auth.startsWith("Bearer ") ? store.token(auth.substring(7).trim()) : null;
        if (token == null) {
            throw new HttpError(401, "UNAUTHORIZED", "A valid bearer token is required");
        }
        return token;
    }

    /** The signed-in user of the request: 401 without a token, 403 with a client token. */
    Store.User user(Req req) throws HttpError {
        Store.Token token = token(req);
        if (token.user == null) {
            throw new HttpError(403, "USER_TOKEN_REQUIRED", "This needs a signed-in user");
        }
        return token.user;
    }

    /** The user behind an optional user token; null for client tokens. */
    Store.User optionalUser(Req req) throws HttpError {
        return token(req).user;
    }

    /** A valid gateway key of the service, or else a valid bearer token. */
    void gatewayKeyOrToken(Req req, String service) throws HttpError {
        if (!store.validGatewayKey(service, req.header("X-MM-GATEWAY-KEY"))) {
            token(req);
        }
    }

    static Resp json(JsonElement body) {
        return Resp.json(200, body);
    }

    static Resp result(Store.Result result) {
        return Resp.json(result.status, result.body);
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        // police
        route("POST", "/police/auth/token", (req, m) -> authToken(req));
        route("GET", "/police/appVersionCheck", (req, m) -> appVersionCheck(req));

        // lcm
        route("GET", "/lcm/subscription/type/purchasable", (req, m) -> {
            token(req);
            return json(subscriptionTypes(req.qs("inclContTypes"), req.lang(store)));
        });
        route("GET", "/lcm/subscription/type", (req, m) -> {
            token(req);
            return json(subscriptionTypes(new ArrayList<>(), req.lang(store)));
        });
        route("GET", "/lcm/subscription", (req, m) -> json(subscriptions(user(req), req.qs("inclContTypes"), req.lang(store))));
        route("POST", "/lcm/payment/subscription", (req, m) ->
                result(store.purchaseSubscription(user(req), Json.str(req.body, "typeId"), req.lang(store))));
        route("POST", "/lcm/payment/subscription/consumption", (req, m) -> purchaseAndConsume(req));
        route("POST", "/lcm/subscription/consumption", (req, m) ->
                result(store.consume(user(req), store.game(Json.str(req.body, "articleId")), Json.str(req.body, "subscriptionId"))));
        route("POST", "/lcm/payment/article", (req, m) ->
                result(store.purchaseArticle(user(req), store.game(Json.str(req.body, "articleId")), Json.str(req.body, "businessModel"), false)));
        route("DELETE", "/lcm/subscription/([^/]+)", (req, m) -> cancelSubscription(user(req), m.group(1), "true".equals(req.q("immediately")), req));
        route("POST", "/lcm/subscription/([^/]+)/upgrade", (req, m) ->
                result(store.upgrade(user(req), m.group(1), Json.str(req.body, "typeId"), req.lang(store))));
        route("POST", "/lcm/subscription/verify", (req, m) ->
                result(store.verifyInAppSubscription(user(req), Json.str(req.body, "subscriptionTypeId"), req.lang(store))));
        route("GET", "/lcm/user/autologin/([^/]+)", (req, m) -> autologin(req, m.group(1)));
        route("GET", "/lcm/user/info", (req, m) -> {
            Store.User user = user(req);
            return json(Json.obj("uuid", user.uuid, "username", user.name(), "displayName", Json.str(user.account, "displayName")));
        });

        // lcm web pages (shown in the app's WebView)
        route("GET", "/lcm/web/auth/dialog", (req, m) -> WebPages.login(store, req, req.q("access_token"), null));
        route("POST", "/lcm/web/auth/dialog", (req, m) -> WebPages.loginSubmit(store, req));
        route("GET", "/lcm/web/auth/logout", (req, m) -> Resp.redirect(AUTH_REDIRECT + "?status=success"));
        route("GET", "/lcm/web/subscribe/dialog", (req, m) -> WebPages.subscribe(store, req));
        route("POST", "/lcm/web/subscribe/dialog", (req, m) -> WebPages.subscribeSubmit(store, req));
        route("GET", "/lcm/web/limit/config/dialog", (req, m) -> WebPages.limits(store, req));
        route("POST", "/lcm/web/limit/config/dialog", (req, m) -> WebPages.limitsSubmit(store, req));
        route("GET", "/lcm/web/payment/article/dialog", (req, m) -> WebPages.payment(store, req));
        route("POST", "/lcm/web/payment/article/dialog", (req, m) -> WebPages.paymentSubmit(store, req));

        // structure service
        route("GET", "/structure/structure/(.+)", (req, m) -> {
            Store.Token token = token(req);
            return json(structures.structure(m.group(1), req, token.user));
        });

        // games gateway
        route("GET", "/gatewayGames/v1/api/device", (req, m) -> device(req));
        route("GET", "/v2/rest/token", (req, m) -> tokenDetails(req));
        route("GET", "/gatewayGames/v1/api/purchase/option/([^/]+)", (req, m) -> {
            Store.User user = optionalUser(req);
            JsonObject game = store.game(m.group(1));
            if (game == null) {
                throw new HttpError(404, "ARTICLE_NOT_FOUND", "No article with this id");
            }
            return json(store.purchaseOptions(game, user, req.lang(store)));
        });
        route("GET", "/gatewayGames/v1/api/wallet/walletarticle/article/([^/]+)", (req, m) -> walletArticle(user(req), m.group(1)));
        route("GET", "/gatewayGames/v1/api/wallet", (req, m) -> {
            Store.User user = user(req);
            JsonArray items = new JsonArray();
            for (Store.WalletItem item : user.wallet) {
                items.add(item.toJson(user));
            }
            return json(items);
        });
        route("POST", "/gatewayGames/v1/api/delivery/article", (req, m) -> delivery(req, false));
        route("POST", "/gatewayGames/v1/api/delivery/online/article", (req, m) -> delivery(req, true));
        route("PUT", "/gatewayGames/v1/api/rating", (req, m) -> rating(req));
        route("GET", "/api/userdata", (req, m) -> {
            Store.User user = user(req);
            if (user.userData == null) {
                throw new HttpError(404, "USER_DATA_NOT_FOUND", "No data stored for this user");
            }
            return json(user.userData);
        });
        route("PUT", "/api/userdata", (req, m) -> {
            Store.User user = user(req);
            if (user.userData == null) {
                user.userData = new JsonObject();
            }
            Json.merge(user.userData, req.body);
            return json(user.userData);
        });
        route("GET", "/api/mylibrary/([^/]+)", (req, m) -> {
            Store.User user = user(req);
            if (!user.library.contains(parseId(m.group(1)))) {
                throw new HttpError(404, "NOT_IN_LIBRARY", "The article is not in the library");
            }
            return json(Json.obj("articleId", parseId(m.group(1)), "inLibrary", true));
        });
        route("PUT", "/api/mylibrary", (req, m) -> {
            Store.User user = user(req);
            JsonObject game = store.game(Json.str(req.body, "articleId"));
            if (game == null) {
                throw new HttpError(404, "ARTICLE_NOT_FOUND", "No article with this id");
            }
            user.library.add(game.get("id").getAsLong());
            return json(Json.obj("articleId", game.get("id").getAsLong(), "contentType", Json.str(game, "contentType"), "inLibrary", true));
        });
        route("DELETE", "/api/mylibrary/([^/]+)", (req, m) -> {
            Store.User user = user(req);
            if (!user.library.remove(parseId(m.group(1)))) {
                throw new HttpError(404, "NOT_IN_LIBRARY", "The article is not in the library");
            }
            return json(Json.obj("articleId", parseId(m.group(1)), "inLibrary", false));
        });
        route("PUT", "/v1/api/subscription/([^/]+)/revert/cancellation", (req, m) -> {
            Store.User user = user(req);
            Store.Sub sub = user.subscription(m.group(1));
            if (sub == null) {
                throw new HttpError(404, "SUBSCRIPTION_NOT_FOUND", "No active subscription with this id");
            }
            if (!sub.tagged) {
                throw new HttpError(409, "SUBSCRIPTION_NOT_CANCELLED", "The subscription is not tagged for cancellation");
            }
            sub.tagged = false;
            return json(sub.toJson(req.lang(store)));
        });
        route("POST", "/v1/api/voucher/consumption/subscription", (req, m) ->
                result(store.redeemVoucher(user(req), Json.str(req.body, "voucherCode"), Json.str(req.body, "typeId"), req.lang(store))));
        route("POST", "/newsletter", (req, m) -> {
            String address = Json.str(req.body, "address");
            if (address == null || !address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new HttpError(400, "INVALID_ADDRESS", "A valid e-mail address is required");
            }
            store.newsletterAddresses.add(address);
            return json(Json.obj("address", address, "subscribed", true));
        });

        // personalisation gateway
        route("GET", "/gatewayPersonalization/v2/rest/user/personalisation", (req, m) ->
                json(Json.obj("userPersonalisationActive", user(req).personalisation)));
        route("PUT", "/gatewayPersonalization/v2/rest/user/personalisation", (req, m) -> {
            Store.User user = user(req);
            user.personalisation = "true".equals(req.q("activate"));
            return withTokens(req, json(Json.obj("userPersonalisationActive", user.personalisation)));
        });
        route("DELETE", "/gatewayPersonalization/v2/rest/user/personalisation", (req, m) -> {
            Store.User user = user(req);
            user.personalisation = false;
            user.searchHistory.clear();
            return withTokens(req, json(Json.obj("userPersonalisationActive", false, "deleted", true)));
        });

        // i18n
        route("GET", "/i18n/i18next/export/([^/]+)/([^/]+)", (req, m) -> {
            if (!store.validGatewayKey("i18n", req.header("X-MM-GATEWAY-KEY"))) {
                throw new HttpError(401, "INVALID_GATEWAY_KEY", "A valid gateway key is required");
            }
            if (!m.group(1).equals(Json.str(store.config, "i18nProject"))) {
                throw new HttpError(404, "PROJECT_NOT_FOUND", "No translation project " + m.group(1));
            }
            String lang = req.q("lang");
            if (lang == null || !store.translations.has(lang)) {
                throw new HttpError(404, "LANGUAGE_NOT_FOUND", "No translations for language " + lang);
            }
            return json(store.translations.get(lang));
        });

        // user data gateway
        route("PUT", "/gatewayUserData/v1/api/devices/([^/]+)", (req, m) -> {
            Store.User user = user(req);
            String uuid = m.group(1);
            int limit = store.config.get("deviceLimit").getAsInt();
            if (!user.devices.containsKey(uuid) && user.devices.size() >= limit) {
                throw new HttpError(403, "DEVICE_LIMIT_REACHED", "The account is used on " + limit + " devices already");
            }
            user.devices.put(uuid, String.valueOf(Json.str(req.body, "deviceId")));
            return json(Json.obj("uuid", uuid, "deviceId", user.devices.get(uuid), "devices", user.devices.size()));
        });
        route("DELETE", "/gatewayUserData/v1/api/devices/([^/]*)", (req, m) -> {
            // deleting is idempotent: a device that never got registered (limit reached) is gone too
            Store.User user = user(req);
            boolean removed = user.devices.remove(m.group(1)) != null;
            return json(Json.obj("uuid", m.group(1), "removed", removed, "devices", user.devices.size()));
        });
        route("GET", "/gatewayUserData/v1/api/passcode", (req, m) -> {
            Store.User user = user(req);
            if (Json.str(user.account, "passcode") == null) {
                throw new HttpError(404, "PASSCODE_NOT_SET", "No passcode is set");
            }
            return json(Json.obj("passcodeSet", true));
        });
        route("GET", "/gatewayUserData/v1/api/search/history", (req, m) -> {
            Store.User user = user(req);
            String q = req.q("q");
            JsonArray history = new JsonArray();
            for (String term : user.searchHistory) {
                if (q == null || term.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
                    history.add(term);
                }
            }
            return json(history);
        });
        route("POST", "/gatewayUserData/v1/api/search/history", (req, m) -> {
            Store.User user = user(req);
            String term = Json.str(req.body, "searchQuery");
            if (term == null || term.trim().isEmpty()) {
                throw new HttpError(400, "SEARCH_QUERY_MISSING", "searchQuery is required");
            }
            user.searchHistory.remove(term.trim());
            user.searchHistory.addFirst(term.trim());
            while (user.searchHistory.size() > 20) {
                user.searchHistory.removeLast();
            }
            return json(Json.obj("searchQuery", term.trim(), "count", user.searchHistory.size()));
        });
        route("GET", "/gatewayUserData/v1/api/userdata/([^/]+)", (req, m) -> {
            JsonElement value = user(req).values.get(m.group(1));
            if (value == null) {
                throw new HttpError(404, "USER_DATA_NOT_FOUND", "No value stored under " + m.group(1));
            }
            return json(Json.obj("key", m.group(1), "value", value));
        });
        route("PUT", "/gatewayUserData/v1/api/userdata/([^/]+)", (req, m) -> {
            Store.User user = user(req);
            if (!req.body.has("value")) {
                throw new HttpError(400, "VALUE_MISSING", "value is required");
            }
            user.values.put(m.group(1), req.body.get("value"));
            return json(Json.obj("key", m.group(1), "value", req.body.get("value")));
        });

        // videos gateway
        route("POST", "/gatewayVideos/v1/api/streaming/([^/]+)", (req, m) -> {
            Store.Token token = token(req);
            JsonObject report = Json.copy(req.body);
            report.addProperty("ticket", m.group(1));
            report.addProperty("user", token.user == null ? null : token.user.name());
            store.streamingReports.add(report);
            return json(Json.obj("ticket", m.group(1), "recorded", store.streamingReports.size()));
        });

        // analytics service: the events and profile updates of the app's analytics client, a batch
        // of JSON in the base64 form field "data"; "1" tells the client the batch is taken
        route("POST", "/analytics/(track|engage)", (req, m) -> {
            String data = req.form.get("data");
            if (data == null) {
                throw new HttpError(400, "DATA_MISSING", "data is required");
            }
            JsonElement batch = Json.parse(new String(java.util.Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            for (JsonElement item : batch.isJsonArray() ? batch.getAsJsonArray() : Json.arr(batch)) {
                (m.group(1).equals("track") ? store.analyticsEvents : store.analyticsProfiles).add(item.getAsJsonObject());
            }
            Resp ok = new Resp();
            ok.contentType = "text/plain";
            ok.body = "1".getBytes(StandardCharsets.UTF_8);
            return ok;
        });

        // download host: placeholder binaries, images and online game pages
        route("GET", "/files/([A-Za-z0-9._-]+)\\.apk", (req, m) -> Downloads.apk(req, m.group(1)));
        route("GET", "/images/([A-Za-z0-9._-]+)", (req, m) -> Downloads.image(m.group(1)));
        route("GET", "/play/([0-9]+)", (req, m) -> {
            JsonObject game = store.game(m.group(1));
            if (game == null || !"ONLINE_GAME".equals(Json.str(game, "contentType"))) {
                throw new HttpError(404, "ARTICLE_NOT_FOUND", "No online game with this id");
            }
            return Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Json.str(game, "title")
                    + "</title></head><body><h1>" + Json.str(game, "title") + "</h1><p>Online game placeholder (ticket "
                    + WebPages.escape(String.valueOf(req.q("ticket"))) + ").</p></body></html>");
        });
    }

    // ---------------------------------------------------------------- police

    private Resp authToken(Req req) throws HttpError {
        String grant = Json.str(req.body, "grant_type");
        if (!store.validClient(Json.str(req.body, "client_id"), Json.str(req.body, "client_secret"))) {
            throw new HttpError(401, "invalid_client", "Unknown client or wrong secret");
        }
        Store.Token token;
        if ("client_credentials".equals(grant)) {
            token = store.issueToken(null);
        } else if ("refresh_token".equals(grant)) {
            token = store.refresh(Json.str(req.body, "refresh_token"));
            if (token == null) {
                throw new HttpError(400, "invalid_grant", "The refresh token is not valid");
            }
        } else {
            throw new HttpError(400, "unsupported_grant_type", "grant_type must be client_credentials or refresh_token");
        }
        return json(Json.obj("access_token", token.access, "refresh_token", token.refresh, "token_type", "bearer", "expires_in", 3600));
    }

    private Resp appVersionCheck(Req req) throws HttpError {
        token(req);
        String identifier = req.q("identifier");
        JsonObject versions = store.config.getAsJsonObject("appVersions");
        if (identifier == null || !versions.has(identifier)) {
            throw new HttpError(404, "APP_NOT_FOUND", "No app with identifier " + identifier);
        }
        JsonObject app = versions.getAsJsonObject(identifier);
        int version;
        try {
            version = Integer.parseInt(String.valueOf(req.q("version")));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "VERSION_MISSING", "version must be a version code");
        }
        if (version >= app.get("latestVersionCode").getAsInt()) {
            return json(new JsonObject());
        }
        return json(Json.obj("versionCode", app.get("latestVersionCode").getAsInt(), "versionName", Json.str(app, "latestVersionName"),
                "forceUpdate", version < app.get("minimumVersionCode").getAsInt(), "urlType", Json.str(app, "urlType"), "url", Json.str(app, "url")));
    }

    // ---------------------------------------------------------------- lcm

    private JsonArray subscriptionTypes(List<String> contentTypes, String lang) {
        JsonArray types = new JsonArray();
        for (JsonObject type : store.subscriptionTypes()) {
            boolean matches = contentTypes.isEmpty();
            for (String contentType : contentTypes) {
                matches |= Store.contains(type.getAsJsonArray("contentTypes"), contentType);
            }
            if (matches) {
                types.add(store.subscriptionType(type, lang));
            }
        }
        return types;
    }

    private JsonArray subscriptions(Store.User user, List<String> contentTypes, String lang) {
        JsonArray subs = new JsonArray();
        for (Store.Sub sub : user.currentSubscriptions()) {
            boolean matches = contentTypes.isEmpty();
            for (String contentType : contentTypes) {
                matches |= Store.contains(sub.type.getAsJsonArray("contentTypes"), contentType);
            }
            if (matches) {
                subs.add(sub.toJson(lang));
            }
        }
        return subs;
    }

    private Resp cancelSubscription(Store.User user, String id, boolean immediately, Req req) throws HttpError {
        Store.Sub sub = user.subscription(id);
        if (sub == null) {
            throw new HttpError(404, "SUBSCRIPTION_NOT_FOUND", "No active subscription with this id");
        }
        JsonObject answer = sub.toJson(req.lang(store));
        if (immediately) {
            sub.canceled = true;
            answer.addProperty("active", false);
            answer.addProperty("canceled", true);
            answer.addProperty("state", "INACTIVE");
        } else {
            sub.tagged = true;
            answer = sub.toJson(req.lang(store));
        }
        return json(answer);
    }

    private Resp purchaseAndConsume(Req req) throws HttpError {
        Store.User user = user(req);
        Store.Result bought = store.purchaseSubscription(user, Json.str(req.body, "typeId"), req.lang(store));
        String subscriptionId = Json.str(bought.body, "subscriptionId");
        if (subscriptionId == null) {
            return result(bought);
        }
        return result(store.consume(user, store.game(Json.str(req.body, "articleId")), subscriptionId));
    }

    private Resp autologin(Req req, String clientToken) throws HttpError {
        Store.Token token = store.token(clientToken);
        if (token == null || token.user != null) {
            throw new HttpError(401, "TOKEN_NOT_VALID", "The client token is not valid");
        }
        Store.User user = store.networkUser();
        if (user == null) {
            throw new HttpError(404, "USER_NOT_IDENTIFIED", "The network does not identify a user");
        }
        Store.Token userToken = store.issueToken(user);
        return json(Json.obj("accessToken", userToken.access, "refreshToken", userToken.refresh));
    }

    // ---------------------------------------------------------------- gateways

    private Resp device(Req req) throws Exception {
        gatewayKeyOrToken(req, "gatewayGames");
        String ua = req.q("ua");
        if (ua == null || ua.isEmpty()) {
            throw new HttpError(400, "USER_AGENT_MISSING", "ua is required");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(ua.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("D");
        for (int i = 0; i < 8; i++) {
            id.append(String.format("%02x", digest[i]));
        }
        return json(Json.obj("id", id.toString(), "userAgent", ua));
    }

    private Resp tokenDetails(Req req) throws HttpError {
        Store.Token token = token(req);
        JsonArray languages = Json.arr(new ArrayList<>(store.translations.keySet()));
        JsonObject details = Json.obj("token_type", token.user == null ? "client" : "user",
                "client_config", Json.obj("language_codes", languages, "default_language_code", store.defaultLanguage()));
        if (token.user != null) {
            details.addProperty("uuid", token.user.uuid);
            details.addProperty("username", token.user.name());
        }
        return json(details);
    }

    private Resp walletArticle(Store.User user, String articleId) throws HttpError {
        JsonObject game = store.game(articleId);
        Store.WalletItem item = game == null ? null : user.walletItem(game.get("id").getAsLong());
        if (item == null) {
            throw new HttpError(404, "WALLET_ARTICLE_NOT_FOUND", "The article is not in the wallet");
        }
        return json(Json.obj("id", item.id, "articleId", item.gameId, "validLicenses", Json.arr(item.licenses())));
    }

    private Resp delivery(Req req, boolean online) throws HttpError {
        Store.User user = user(req);
        long walletId;
        try {
            walletId = Long.parseLong(String.valueOf(Json.str(req.body, "walletArticleId")));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "WALLET_ARTICLE_ID_MISSING", "walletArticleId is required");
        }
        if (Json.str(req.body, "deviceId") == null) {
            throw new HttpError(400, "DEVICE_ID_MISSING", "deviceId is required");
        }
        Store.WalletItem item = user.walletItemById(walletId);
        if (item == null || !item.valid()) {
            throw new HttpError(402, "WALLET_VALID_LICENSE_NOT_FOUND", "No valid licence for this wallet article");
        }
        JsonObject game = store.game(item.gameId);
        boolean isOnline = "ONLINE_GAME".equals(Json.str(game, "contentType"));
        if (online != isOnline) {
            throw new HttpError(400, "WRONG_DELIVERY_TYPE", online ? "The article is not an online game" : "The article is an online game");
        }
        String uri = online ? "http://${host}/play/" + item.gameId + "?ticket=" + walletId + "-" + Math.abs(user.uuid.hashCode())
                : "http://${host}/files/" + Json.str(game, "appIdentifier") + "-" + walletId + ".apk";
        return json(Json.obj("uri", uri, "walletArticleId", walletId));
    }

    private Resp rating(Req req) throws HttpError {
        Store.User user = user(req);
        JsonObject game = store.game(Json.str(req.body, "articleId"));
        if (game == null) {
            throw new HttpError(404, "ARTICLE_NOT_FOUND", "No article with this id");
        }
        int score;
        try {
            score = Integer.parseInt(String.valueOf(Json.str(req.body, "score")));
        } catch (NumberFormatException e) {
            score = 0;
        }
        if (score < 1 || score > 5) {
            throw new HttpError(400, "INVALID_SCORE", "score must be between 1 and 5");
        }
        if (user.walletItem(game.get("id").getAsLong()) == null) {
            throw new HttpError(403, "ARTICLE_NOT_PURCHASED", "Only games in the wallet can be rated");
        }
        user.ratings.put(game.get("id").getAsLong(), score);
        return json(Json.obj("articleId", game.get("id").getAsLong(), "score", score,
                "userRating", store.article(game, user).get("userRating")));
    }

    /**
     * The personalisation gateway answers with the tokens the app should use from now on: a new
     * pair that carries the changed consent; the old pair stops working.
     */
    private Resp withTokens(Req req, Resp resp) throws HttpError {
        Store.Token token = store.rotate(token(req));
        resp.headers.put("X-MM-UPDATE-USERTOKEN", token.access);
        resp.headers.put("X-MM-UPDATE-REFRESHTOKEN", token.refresh);
        return resp;
    }

    static long parseId(String id) throws HttpError {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "ARTICLE_NOT_FOUND", "No article with id " + id);
        }
    }
}
