/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * serves the config, each provider's search and magnet endpoints, the token endpoint and two RSS
 * feeds, doing the work on the data files in stubs/backend/data. Tests and the start command run it
 * in-process.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {
    public static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final String base;
    /** The config it serves; a test may change it before the app fetches it. */
    public final JSONObject config;
    private final JSONArray catalogue;
    /** The query strings of the searches received, in order. */
    public final List<String> searchRequests = Collections.synchronizedList(new ArrayList<String>());

    private BackendServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        config = new JSONObject(new String(resource("config.json"), StandardCharsets.UTF_8).replace("${base}", base));
        catalogue = new JSONArray(new String(resource("catalogue.json"), StandardCharsets.UTF_8));
        server.createContext("/config", exchange -> send(exchange, 200, "application/json", config.toString()));
        server.createContext("/search", this::search);
        server.createContext("/magnet", this::magnet);
        server.createContext("/token", exchange -> send(exchange, 200, "application/json",
                "{\"token\":\"" + UUID.randomUUID() + "\"}"));
        server.createContext("/feeds/", this::feed);
        server.start();
    }

    public static BackendServer start() throws Exception {
        return new BackendServer();
    }

    public String configUrl() {
        return base + "/config";
    }

    public String feedUrl(String name) {
        return base + "/feeds/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            searchRequests.add(rawQuery);
            Map<String, String> params = params(rawQuery);
            String key = new String(Base64.getDecoder().decode(config.getString("api_key")), StandardCharsets.UTF_8);
            if (!key.equals(params.get("key"))) {
                send(exchange, 403, "application/json", new JSONObject().put("error", "invalid api key").toString());
                return;
            }
            int provider = Integer.parseInt(params.get("provider_ids[]"));
            int category = Integer.parseInt(params.get("category"));
            boolean adult = "1".equals(params.get("adult"));
            String[] words = params.get("query").toLowerCase().trim().split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                boolean matches = entry.getInt("provider_id") == provider
                        && (category == 0 || entry.getInt("category") == category)
                        && (adult || !entry.getBoolean("adult"));
                for (String word : words) {
                    matches &= entry.getString("title").toLowerCase().contains(word);
                }
                if (matches) found.add(entry);
            }
            Collections.sort(found, order(Integer.parseInt(params.get("sort"))));
            int page = Integer.parseInt(params.get("page"));
            JSONArray results = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
                JSONObject entry = found.get(i);
                String link = entry.getString("torrent_link");
                results.put(new JSONObject()
                        .put("title", entry.getString("title"))
                        .put("size", entry.getString("size"))
                        .put("genre", entry.getString("genre"))
                        .put("leechs", String.valueOf(entry.getInt("leechs")))
                        .put("seeds", String.valueOf(entry.getInt("seeds")))
                        .put("date", entry.getString("date"))
                        .put("magnet", entry.getString("magnet"))
                        .put("torrent_link", link.isEmpty() ? "" : base + link)
                        .put("provider_id", provider)
                        .put("magnet_page_param", entry.getString("magnet_page_param")));
            }
            send(exchange, 200, "application/json", new JSONObject().put("results", results).toString());
        } catch (Exception e) {
            send(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
        }
    }

    /** Sort ids in SortDialogFragment's order: best, seeders, peers, speed, latest, oldest, size up, size down, rating, leechers, name. */
    private static Comparator<JSONObject> order(int sort) {
        switch (sort) {
            case 1: return byLong(e -> -e.optLong("seeds"));
            case 2: return byLong(e -> -(e.optLong("seeds") + e.optLong("leechs")));
            case 3: return byLong(e -> -e.optLong("seeds") * 1000 / (e.optLong("leechs") + 1));
            case 4: return (a, b) -> b.optString("date").compareTo(a.optString("date"));
            case 5: return (a, b) -> a.optString("date").compareTo(b.optString("date"));
            case 6: return byLong(e -> e.optLong("bytes"));
            case 7: return byLong(e -> -e.optLong("bytes"));
            case 8: return byLong(e -> -e.optLong("rating"));
            case 9: return byLong(e -> -e.optLong("leechs"));
            case 10: return (a, b) -> a.optString("title").compareToIgnoreCase(b.optString("title"));
            default: return byLong(e -> -(e.optLong("rating") * 1000 + e.optLong("seeds")));
        }
    }

    private interface LongKey {
        long of(JSONObject entry);
    }

    private static Comparator<JSONObject> byLong(LongKey key) {
        return (a, b) -> Long.compare(key.of(a), key.of(b));
    }

    private void magnet(HttpExchange exchange) throws IOException {
        String param = params(exchange.getRequestURI().getRawQuery()).get("param");
        JSONObject answer = new JSONObject();
        try {
            answer.put("found", false);
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                if (!entry.getString("magnet_page_param").isEmpty() && entry.getString("magnet_page_param").equals(param)) {
                    answer.put("found", true).put("magnet", "magnet:?xt=urn:btih:" + sha1(entry.getString("title")));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private void feed(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
        byte[] body = name.contains("/") ? null : resource("feeds/" + name);
        if (body == null) {
            send(exchange, 404, "text/plain", "not found");
        } else {
            send(exchange, 200, name.endsWith(".xml") ? "application/rss+xml" : "text/html", new String(body, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
