package com.quaravex.gamesshop.host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The user's and the WebView's part of the app's LCM web dialogs (sign-in, sign-out and the other
 * pages of the backend stand-in). Robolectric's WebView loads nothing, so this reads the URL the app
 * loaded into the dialog's WebView, fetches that stand-in page over plain HTTP, submits its form
 * with what the user types, and hands the URL the page redirects to (http://auth.example/nitro?...)
 * to the app's WebViewClient, as the WebView would.
 *
 * Sign-in: start it the way a user does (e.g. device.click("Sign in")), then
 * SignIn.withPassword(device, "player1", "secret1"). The device is on Wi-Fi by default; on a mobile
 * network (Device.network) the app signs in by itself at the start (autologin as the stand-in's
 * network user, player1).
 */
public final class SignIn {
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private SignIn() {
    }

    /** Signs in on the sign-in page the app shows; returns the URL the page ended with. */
    public static String withPassword(Device device, String username, String password) {
        Map<String, String> typed = new LinkedHashMap<>();
        typed.put("username", username);
        typed.put("password", password);
        return submit(device, typed);
    }

    /**
     * The user's part on the web dialog on top: the page redirects at once, or its form is sent with
     * the typed fields. Returns the redirect handed to the app, or null when the page showed again.
     */
    public static String submit(Device device, Map<String, String> typed) {
        device.waitFor("a web dialog", () -> webView(device) != null);
        WebView webView = webView(device);
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        try {
            HttpURLConnection page = open(pageUrl);
            String redirect = page.getHeaderField("Location");
            if (redirect == null) {
                String html = read(page);
                Matcher form = FORM.matcher(html);
                if (!form.find()) {
                    throw new AssertionError("no form on " + pageUrl + ": " + html);
                }
                Map<String, String> fields = new LinkedHashMap<>();
                Matcher input = INPUT.matcher(form.group(2));
                while (input.find()) {
                    Map<String, String> attributes = attributes(input.group(1));
                    if (attributes.containsKey("name")) {
                        fields.put(attributes.get("name"), attributes.getOrDefault("value", ""));
                    }
                }
                fields.putAll(typed);
                HttpURLConnection post = open(new URL(new URL(pageUrl), unescape(form.group(1))).toString());
                post.setRequestMethod("POST");
                post.setDoOutput(true);
                post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
                }
                try (OutputStream out = post.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                redirect = post.getHeaderField("Location");
                read(post);
            }
            if (redirect != null) {
                redirect(device, webView, redirect);
            }
            return redirect;
        } catch (IOException e) {
            throw new AssertionError("the stand-in page " + pageUrl + " could not be fetched", e);
        }
    }

    /** Taps a link of the page on top whose address is the given URL (e.g. a cancel link). */
    public static void redirect(Device device, WebView webView, String url) {
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        device.settle();
    }

    /** The WebView into which the app loaded a page in the dialog on top, or null. */
    public static WebView webView(Device device) {
        return device.dialog() == null ? null : find(device.dialog().getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A link's target in the page the app loaded, by the link's id (e.g. "cancel"). */
    public static String link(Device device, String id) {
        String pageUrl = shadowOf(webView(device)).getLastLoadedUrl();
        try {
            Matcher m = Pattern.compile("<a id=\"" + id + "\" href=\"([^\"]*)\"").matcher(read(open(pageUrl)));
            if (!m.find()) {
                throw new AssertionError("no link " + id + " on " + pageUrl);
            }
            return unescape(m.group(1));
        } catch (IOException e) {
            throw new AssertionError("the stand-in page " + pageUrl + " could not be fetched", e);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            attributes.put(m.group(1), unescape(m.group(2)));
        }
        return attributes;
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** The value of a query parameter of a URL, or null. */
    public static String param(String url, String name) {
        int query = url.indexOf('?');
        for (String pair : query < 0 ? new String[0] : url.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
