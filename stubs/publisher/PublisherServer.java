/*
 * STAND-IN for the publisher's server, which cannot be had here: the web login page and its
 * token exchange endpoint, the OPDS feed (publisher/feed.xml), and the store receipt checks
 * verify_subscription and edition_credentials. It listens on 127.0.0.1 at the port that
 * src/main/assets/settings.json names, and works out every answer from the request.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.android.billingclient.api.PlayStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublisherServer {
    public static final int PORT = 47615;

    private static HttpServer server;
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        String body = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";

        if (path.equals("/login") && post) {
            // A plain sign-in: any non-empty name and password gets a new token.
            Map<String, String> fields = form(body);
            String redirect = fields.get("redirect_uri");
            if (!fields.getOrDefault("name", "").isEmpty() && !fields.getOrDefault("password", "").isEmpty() && redirect != null) {
                String token = UUID.randomUUID().toString();
                issuedTokens.add(token);
                exchange.getResponseHeaders().add("Location", redirect + "?token=" + token);
                reply(exchange, 302, "text/plain", "");
            } else {
                reply(exchange, 200, "text/html", loginPage(redirect, "Please enter your name and password."));
            }
        } else if (path.equals("/login")) {
            reply(exchange, 200, "text/html", loginPage(query.get("redirect_uri"), ""));
        } else if (path.equals("/token") && post) {
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (JSONException e) {
                reply(exchange, 400, "text/plain", "The body is not JSON");
                return;
            }
            boolean issued = issuedTokens.contains(request.optString("token"));
            reply(exchange, 200, "application/json", new JSONObject(Map.of("Data", Map.of(
                    "Code", issued ? "NA0006" : "NA0002",
                    "Message", issued ? "Token accepted" : "Token not recognised",
                    "RealmName", request.optString("RealmName")))).toString());
        } else if (path.equals("/feed.xml")) {
            reply(exchange, 200, "application/atom+xml", feed());
        } else if (path.equals("/verify_subscription") && post) {
            Map<String, String> bought = bought(form(body).get("receipt"));
            String subscription = subscription(bought);
            StringBuilder xml = new StringBuilder("<subscription state=\"" + (subscription != null ? "active" : "inactive")
                    + "\" message=\"" + (subscription != null ? "Subscribed with " + subscription : "No active subscription") + "\">");
            if (subscription != null) {
                xml.append("<userinfo><category scheme=\"http://schema.pugpig.com/attribute/subscriber_id\" term=\"")
                        .append(bought.get(subscription)).append("\"/></userinfo>");
            }
            xml.append("<issues>");
            for (String issue : issues(bought)) {
                xml.append("<issue>").append(issue).append("</issue>");
            }
            reply(exchange, 200, "application/xml", xml.append("</issues></subscription>").toString());
        } else if (path.equals("/edition_credentials") && post) {
            Map<String, String> bought = bought(form(body).get("receipt"));
            String sku = query.get("sku");
            String uuid = query.get("uuid");
            if (sku != null && uuid != null && issues(bought).contains(sku)) {
                String order = bought.getOrDefault(sku, bought.get(subscription(bought)));
                reply(exchange, 200, "application/xml", "<credentials><userid>" + uuid + "</userid><password>"
                        + sha1(sku + ":" + uuid + ":" + order) + "</password></credentials>");
            } else {
                reply(exchange, 200, "application/xml",
                        "<credentials><error status=\"NotEntitled\" message=\"This edition has not been bought.\"/></credentials>");
            }
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private static String feed() throws IOException {
        return new String(PublisherServer.class.getResourceAsStream("/publisher/feed.xml").readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The products that the receipt proves bought (signed by the store, purchase standing): id to order id. */
    private static Map<String, String> bought(String receipt) throws JSONException {
        Map<String, String> bought = new LinkedHashMap<>();
        JSONArray entries = new JSONArray(new String(Base64.getMimeDecoder().decode(receipt), StandardCharsets.UTF_8));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject purchase = entries.getJSONObject(i).getJSONObject("r");
            if (PlayStore.sign(purchase.toString()).equals(entries.getJSONObject(i).optString("s"))
                    && purchase.optInt("purchaseState", 0) == 0) {
                bought.put(purchase.getString("productId"), purchase.optString("orderId"));
            }
        }
        return bought;
    }

    /** The first subscription product in the receipt, or null. */
    private static String subscription(Map<String, String> bought) {
        JSONArray catalogue = PlayStore.catalogue();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.optJSONObject(i);
            if (product.optString("type").equals("subs") && bought.containsKey(product.optString("productId"))) {
                return product.optString("productId");
            }
        }
        return null;
    }

    /** The editions that the receipt entitles: each one bought, and all of the feed with a subscription. */
    private static Set<String> issues(Map<String, String> bought) throws IOException {
        Set<String> issues = new LinkedHashSet<>();
        boolean subscribed = subscription(bought) != null;
        Matcher google = Pattern.compile("scheme=\"http://schema.pugpig.com/productid/google\" term=\"([^\"]+)\"").matcher(feed());
        while (google.find()) {
            if (subscribed || bought.containsKey(google.group(1))) {
                issues.add(google.group(1));
            }
        }
        return issues;
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String loginPage(String redirect, String message) {
        return "<html><body><form method=\"post\" action=\"/login\"><p>" + message + "</p>"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + (redirect != null ? redirect : "") + "\">"
                + "<input name=\"name\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
