/*
 * STAND-IN for the publisher's server, which cannot be had here: the web login page and its
 * token exchange endpoint. It listens on 127.0.0.1 at the port that src/main/assets/settings.json
 * names, and works out every answer from the request.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

    private static void handle(HttpExchange exchange) throws IOException {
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
        } else {
            reply(exchange, 404, "text/plain", "Not found");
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
