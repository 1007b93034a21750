/*
 * Stand-in for Twitter's API servers, which can't be reached here: a small HTTP server on
 * 127.0.0.1 for the OAuth 1.0a sign-in and statuses/update.json as twitter4j calls them. start()
 * points twitter4j's own settings (the twitter4j.* system properties) at it. It checks no
 * signatures; it honours only the tokens and verifiers it issued and refuses anything else.
 */
package twitterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONObject;

public class TwitterServer {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();    // request token -> callback
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();    // verifier -> request token
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** The statuses posted, oldest first. */
    public final List<String> statuses = new CopyOnWriteArrayList<>();

    private TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    }

    public static TwitterServer start() throws IOException {
        return new TwitterServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes an access token as a finished sign-in would; returns it. */
    public String issueAccessToken() {
        String token = "at" + ids.incrementAndGet();
        accessTokens.add(token);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        // the query's, the form body's and the OAuth header's parameters
        Map<String, String> params = new HashMap<>();
        String form = ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&"))
            if (pair.contains("="))
                params.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find())
                params.put(m.group(1), decode(m.group(2)));
        }
        String token = params.get("oauth_token");
        switch (ex.getRequestURI().getPath()) {
            case "/oauth/request_token":
                if (params.containsKey("oauth_callback")) {
                    String requestToken = "rt" + ids.incrementAndGet();
                    callbacks.put(requestToken, params.get("oauth_callback"));
                    // Tokens and secrets here are predictable counters, not random as Twitter's
                    // are.
                    reply(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=s" + requestToken + "&oauth_callback_confirmed=true");
                    return;
                }
                break;
            case "/oauth/authorize":
                if (token != null && callbacks.containsKey(token)) {
                    String verifier = "v" + ids.incrementAndGet();
                    verifiers.put(verifier, token);
                    // Redirects to the callback at once, with no sign-in page or user approval as
                    // Twitter would show.
                    ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                    reply(ex, 302, "");
                    return;
                }
                break;
            case "/oauth/access_token":
                String verifier = params.getOrDefault("oauth_verifier", "");
                if (token != null && token.equals(verifiers.remove(verifier))) {
                    callbacks.remove(token);
                    String accessToken = issueAccessToken();
                    // The user id and screen name are fixed, not the signed-in account's.
                    reply(ex, 200, "oauth_token=" + accessToken + "&oauth_token_secret=s" + accessToken + "&user_id=1&screen_name=reader");
                    return;
                }
                break;
            case "/1.1/statuses/update.json":
                String status = params.get("status");
                // There is no length or duplicate check here, unlike Twitter, which rejects
                // over-long and repeated statuses.
                if (token != null && accessTokens.contains(token) && status != null) {
                    statuses.add(status);
                    // The reply holds only id and text, not Twitter's full status object.
                    reply(ex, 200, new JSONObject().put("id", ids.incrementAndGet()).put("text", status).toString());
                    return;
                }
                break;
        }
        // Every refusal is a 401 with a plain-text body, where Twitter sends JSON errors with
        // varied codes.
        reply(ex, 401, "refused");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
