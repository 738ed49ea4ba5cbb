/*
 * Part of the backend stand-in (stubs/backend): the LCM web pages the app opens in its WebView -
 * sign-in, subscribe, spending limits and article payment. Each is a small HTML form; submitting
 * it ends with a redirect to http://auth.example/nitro?status=... that the app's RenderableWebViewClient
 * reads. Payments go through the billing stand-in of Store, which answers unpaid.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Locale;

final class WebPages {
    private WebPages() {
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value == null ? "" : value) + "\">";
    }

    private static String cancelLink() {
        return "<p><a id=\"cancel\" href=\"" + BackendServer.AUTH_REDIRECT + "?status=cancelled\">Cancel</a></p>";
    }

    private static BackendServer.Resp done(String query) {
        return BackendServer.Resp.redirect(BackendServer.AUTH_REDIRECT + "?" + query);
    }

    private static BackendServer.Resp tokenNotValid() {
        return done("status=error&errorCode=token_not_valid");
    }

    private static String param(BackendServer.Req req, String name) {
        String value = req.form.get(name);
        return value != null ? value : req.q(name);
    }

    /** The user behind a user token passed as access_token, or null. */
    private static Store.User user(Store store, BackendServer.Req req) {
        Store.Token token = store.token(param(req, "access_token"));
        return token == null ? null : token.user;
    }

    // ---------------------------------------------------------------- sign-in

    static BackendServer.Resp login(Store store, BackendServer.Req req, String accessToken, String message) {
        if (store.token(accessToken) == null) {
            return tokenNotValid();
        }
        return BackendServer.Resp.html(page("Sign in",
                (message == null ? "" : "<p id=\"error\">" + escape(message) + "</p>")
                        + "<form id=\"login\" method=\"post\" action=\"/lcm/web/auth/dialog\">" + hidden("access_token", accessToken)
                        + "<p><label>User name <input name=\"username\" autocomplete=\"username\"></label></p>"
                        + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                        + "<p><button type=\"submit\">Sign in</button></p></form>" + cancelLink()));
    }

    /** A correct user name and password turn the client token into a user token. */
    static BackendServer.Resp loginSubmit(Store store, BackendServer.Req req) {
        String accessToken = param(req, "access_token");
        if (store.token(accessToken) == null) {
            return tokenNotValid();
        }
        Store.User user = store.signIn(param(req, "username"), param(req, "password"));
        if (user == null) {
            return login(store, req, accessToken, "The user name or the password is wrong.");
        }
        Store.Token token = store.issueToken(user);
        // the portal tracking id: 1 for the operator's own customers (known on its network), 2 for others
        return done("status=success&userToken=" + token.access + "&refreshToken=" + token.refresh
                + "&trackingId=" + (user.account.has("autologin") && user.account.get("autologin").getAsBoolean() ? 1 : 2));
    }

    // ---------------------------------------------------------------- subscribe

    static BackendServer.Resp subscribe(Store store, BackendServer.Req req) {
        Store.User user = user(store, req);
        if (user == null) {
            return tokenNotValid();
        }
        JsonObject type = store.subscriptionType(String.valueOf(param(req, "subscriptionTypeId")));
        if (type == null) {
            return done("status=error&errorCode=SUBSCRIPTION_TYPE_NOT_FOUND");
        }
        String lang = store.language(param(req, "lang"));
        return BackendServer.Resp.html(page(store.localized(type.getAsJsonObject("name"), lang),
                "<p>" + escape(store.localized(type.getAsJsonObject("description"), lang)) + "</p><p>"
                        + escape(Json.str(type, "amount") + " " + Json.str(type, "currency") + " / " + store.localized(type.getAsJsonObject("durationUnitText"), lang))
                        + "</p><form id=\"subscribe\" method=\"post\" action=\"/lcm/web/subscribe/dialog\">"
                        + hidden("access_token", param(req, "access_token")) + hidden("subscriptionTypeId", Json.str(type, "id"))
                        + hidden("lang", lang) + "<button type=\"submit\">Subscribe</button></form>" + cancelLink()));
    }

    static BackendServer.Resp subscribeSubmit(Store store, BackendServer.Req req) {
        Store.User user = user(store, req);
        if (user == null) {
            return tokenNotValid();
        }
        Store.Result result = store.purchaseSubscription(user, param(req, "subscriptionTypeId"), store.language(param(req, "lang")));
        String subscriptionId = Json.str(result.body, "subscriptionId");
        if (subscriptionId != null) {
            return done("status=SUCCESS&subscriptionId=" + subscriptionId);
        }
        String code = Json.str(result.body, "error") != null ? Json.str(result.body, "error") : Json.str(result.body, "statusReasonCode");
        return done("status=error&errorCode=" + code);
    }

    // ---------------------------------------------------------------- spending limits

    static BackendServer.Resp limits(Store store, BackendServer.Req req) {
        Store.User user = user(store, req);
        if (user == null) {
            return tokenNotValid();
        }
        return BackendServer.Resp.html(page("Spending limits",
                "<form id=\"limits\" method=\"post\" action=\"/lcm/web/limit/config/dialog\">" + hidden("access_token", param(req, "access_token"))
                        + "<p><label>Daily limit (EUR, 0 blocks purchases) <input name=\"dailyLimit\" value=\"" + euros(user.dailyLimitCents) + "\"></label></p>"
                        + "<p><label>Monthly limit (EUR) <input name=\"monthlyLimit\" value=\"" + euros(user.monthlyLimitCents) + "\"></label></p>"
                        + "<p><button type=\"submit\">Save</button></p></form>" + cancelLink()));
    }

    static BackendServer.Resp limitsSubmit(Store store, BackendServer.Req req) {
        Store.User user = user(store, req);
        if (user == null) {
            return tokenNotValid();
        }
        try {
            user.dailyLimitCents = cents(param(req, "dailyLimit"));
            user.monthlyLimitCents = cents(param(req, "monthlyLimit"));
        } catch (NumberFormatException e) {
            return done("status=error&errorCode=INVALID_LIMIT");
        }
        return done("status=success&dailyLimit=" + euros(user.dailyLimitCents) + "&monthlyLimit=" + euros(user.monthlyLimitCents));
    }

    private static Integer cents(String euros) {
        return euros == null || euros.trim().isEmpty() ? null : Store.cents(euros.trim().replace(',', '.'));
    }

    private static String euros(Integer cents) {
        return cents == null ? "" : String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    // ---------------------------------------------------------------- article payment (confirms a purchase over a limit)

    static BackendServer.Resp payment(Store store, BackendServer.Req req) {
        Store.User user = user(store, req);
        if (user == null) {
            return tokenNotValid();
        }
        JsonObject game = store.game(param(req, "articleId"));
        if (game == null) {
            return done("status=error&statusReasonCode=ARTICLE_NOT_FOUND");
        }
        return BackendServer.Resp.html(page("Confirm purchase",
                "<p>" + escape(Json.str(game, "title")) + "</p><form id=\"payment\" method=\"post\" action=\"/lcm/web/payment/article/dialog\">"
                        + hidden("access_token", param(req, "access_token")) + hidden("articleId", Json.str(game, "id"))
                        + hidden("businessModel", param(req, "businessModel")) + hidden("deviceId", param(req, "deviceId"))
                        + "<button type=\"submit\">Buy</button></form>" + cancelLink()));
    }

    static BackendServer.Resp paymentSubmit(Store store, BackendServer.Req req) {
        Store.User user = user(store, req);
        if (user == null) {
            return tokenNotValid();
        }
        Store.Result result = store.purchaseArticle(user, store.game(param(req, "articleId")), String.valueOf(param(req, "businessModel")), true);
        String walletArticleId = Json.str(result.body, "walletArticleId");
        if (walletArticleId != null) {
            return done("status=success&walletArticleId=" + walletArticleId);
        }
        return done("status=error&statusReasonCode=" + Json.str(result.body, "statusReasonCode"));
    }
}
