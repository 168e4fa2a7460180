// Stand-in for the Spotify Web API (accounts.spotify.com and api.spotify.com, not reachable here): a
// loopback HTTP server answering the two requests the app makes. POST /api/token grants a client-
// credentials token (Basic auth) to the clients it knows, as in purchase/settings/spotify of
// stubs/seed.json, and {"error":"invalid_client"} to any other; GET /v1/search?q=..&type=track answers,
// for a known unexpired Bearer token, the tracks of its short list whose name or artist contains q
// (case-insensitive), in the Web API's JSON shape. The app reads both URLs from the "common" settings
// spotifyTokenUrl / spotifySearchUrl (default: the real ones); point them at tokenUrl() / searchUrl().
package spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SpotifyServer {

    /** Client id -> secret of the clients the service knows (the seed's purchase/settings/spotify). */
    static final Map<String, String> CLIENTS = new HashMap<>();
    /** id, track name, artist, whether Spotify has a 30 s preview of it. */
    static final String[][] TRACKS = {
            {"0tgVpDi06FyKpA1z0VMD4v", "Perfect", "Ed Sheeran", "yes"},
            {"34gCuhDGsG4bRPIf9bb02f", "Thinking Out Loud", "Ed Sheeran", "yes"},
            {"3U4isOIWM3VvDubwSI3y7a", "All of Me", "John Legend", "yes"},
            {"6SKwQghsR8AISlxhcwyA9R", "Marry You", "Bruno Mars", "no"},
            {"44AyOl4qVkzS48vBsbNXaC", "Can't Help Falling in Love", "Elvis Presley", "yes"}};

    static {
        CLIENTS.put("5f2b8c1e9d4a4e07b3c6a1f0e8d7c2b4", "9af917106d6b1a4132d580a6bcb2426b");
    }

    private final HttpServer server;
    /** Issued token -> its expiry (epoch milliseconds). */
    private final Map<String, Long> tokens = new HashMap<>();
    private int expiresIn = 3600;

    private SpotifyServer(HttpServer server) {
        this.server = server;
    }

    public static SpotifyServer start() throws IOException {
        SpotifyServer spotify = new SpotifyServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        spotify.server.createContext("/api/token", spotify::token);
        spotify.server.createContext("/v1/search", spotify::search);
        spotify.server.start();
        return spotify;
    }

    /** For tests: tokens granted from now on last this many seconds instead of the service's 3600. */
    public void setTokenLifetime(int seconds) {
        expiresIn = seconds;
    }

    public void stop() {
        server.stop(0);
    }

    public String tokenUrl() {
        return base() + "/api/token";
    }

    public String searchUrl() {
        return base() + "/v1/search";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        if (!exchange.getRequestMethod().equals("POST") || !body.contains("grant_type=client_credentials")) {
            answer(exchange, 400, error("unsupported_grant_type", "grant_type parameter is missing"));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = "";
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // no or malformed Basic header: an unknown client
        }
        int colon = credentials.indexOf(':');
        if (colon < 0 || !credentials.substring(colon + 1).equals(CLIENTS.get(credentials.substring(0, colon)))) {
            answer(exchange, 400, error("invalid_client", "Invalid client"));
            return;
        }
        String token = "BQ" + UUID.randomUUID().toString().replace("-", "");
        synchronized (tokens) {
            tokens.put(token, System.currentTimeMillis() + expiresIn * 1000L);
        }
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", expiresIn);
        answer(exchange, 200, json);
    }

    private void search(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry;
        synchronized (tokens) {
            expiry = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring("Bearer ".length()));
        }
        if (expiry == null || expiry < System.currentTimeMillis()) {
            answer(exchange, 401, apiError(401, expiry == null ? "Invalid access token" : "The access token expired"));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String q = query.get("q");
        // Only a type of exactly "track" is accepted here, and anything else gets a 400; the Web
        // API also takes a comma-separated list of types such as "track,artist" and answers one
        // paging object per type.
        if (q == null || q.trim().isEmpty() || !"track".equals(query.get("type"))) {
            answer(exchange, 400, apiError(400, q == null || q.trim().isEmpty() ? "No search query" : "Bad search type field"));
            return;
        }
        q = q.trim().toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        // Matching is a plain substring test on name and artist over five fixed tracks; the Web
        // API runs a ranked search of its whole catalogue that also understands field filters such
        // as artist:.
        for (String[] track : TRACKS) {
            if (track[1].toLowerCase(Locale.ROOT).contains(q) || track[2].toLowerCase(Locale.ROOT).contains(q)) {
                items.add(track(track));
            }
        }
        JsonObject tracks = new JsonObject();
        tracks.addProperty("href", searchUrl() + "?" + raw);
        tracks.add("items", items);
        // The limit and offset query parameters are ignored, so 20 and 0 are always reported, and
        // no next or previous links are given; the Web API pages its results by those parameters
        // (default 20) and fills in next and previous.
        tracks.addProperty("limit", 20);
        tracks.addProperty("offset", 0);
        tracks.addProperty("total", items.size());
        JsonObject json = new JsonObject();
        json.add("tracks", tracks);
        answer(exchange, 200, json);
    }

    private JsonObject track(String[] track) {
        JsonObject artist = new JsonObject();
        artist.addProperty("name", track[2]);
        JsonArray artists = new JsonArray();
        artists.add(artist);
        // Album covers in Spotify's three sizes, largest first; they live on this server (not found).
        JsonArray images = new JsonArray();
        for (int size : new int[]{640, 300, 64}) {
            JsonObject image = new JsonObject();
            image.addProperty("height", size);
            image.addProperty("width", size);
            image.addProperty("url", base() + "/image/" + track[0] + "-" + size);
            images.add(image);
        }
        JsonObject album = new JsonObject();
        album.add("images", images);
        JsonObject externalUrls = new JsonObject();
        externalUrls.addProperty("spotify", "https://open.spotify.com/track/" + track[0]);
        // The track object carries only these fields; the Web API's track object also has others,
        // such as duration_ms, popularity and the album's name.
        JsonObject json = new JsonObject();
        json.addProperty("id", track[0]);
        json.addProperty("name", track[1]);
        json.add("artists", artists);
        json.add("album", album);
        json.add("external_urls", externalUrls);
        json.addProperty("preview_url", track[3].equals("yes") ? base() + "/preview/" + track[0] + ".mp3" : null);
        json.addProperty("uri", "spotify:track:" + track[0]);
        return json;
    }

    private static JsonObject error(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return json;
    }

    private static JsonObject apiError(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
