package com.zallara.onedropcore.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.util.JsonBuilder;
import com.zallara.onedropcore.web.dto.PlayerSnapshot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Serves the inventory viewer over the JDK's built-in HTTP server.
 *
 * Routes:
 *   GET /                            - viewer page
 *   GET /api/players                 - summary of every cached player
 *   GET /api/player?name=..|uuid=..  - full snapshot of one player
 *   GET /assets/items/{key}.png      - item icon from the data folder
 *
 * Every request must carry a valid {@code token} parameter when web auth is enabled.
 */
public class WebServerService {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String ICON_PREFIX = "/assets/items/";

    private final ConfigManager            cfg;
    private final InventorySnapshotService snapshots;
    private final WebAuthService           auth;
    private final File                     iconFolder;
    private final Logger                   log;

    /** Null whenever the server is not running. */
    private HttpServer      server;
    private ExecutorService executor;

    public WebServerService(ConfigManager cfg, InventorySnapshotService snapshots,
                            WebAuthService auth, File dataFolder, Logger log) {
        this.cfg        = cfg;
        this.snapshots  = snapshots;
        this.auth       = auth;
        this.iconFolder = new File(dataFolder, "web/assets/items");
        this.log        = log;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Binds to the configured host and port and starts serving. Does nothing when the web
     * viewer is disabled; a bind failure is logged and leaves the server stopped.
     */
    public void start() {
        if (!cfg.webEnabled) return;
        try {
            server = HttpServer.create(new InetSocketAddress(cfg.webHost, cfg.webPort), 0);
        } catch (IOException e) {
            log.severe("Failed to start web server on " + cfg.webHost + ":" + cfg.webPort
                    + ": " + e.getMessage());
            return;
        }
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "OneDropCore-Web");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        log.info("Web server listening on " + server.getAddress());
    }

    /**
     * Stops the server and its worker threads. Safe to call when it was never started.
     */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** @return true while the server is listening */
    public boolean isRunning() {
        return server != null;
    }

    // ── Routing ───────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        if (!auth.isAuthorized(query.get("token"))) {
            sendError(ex, 401, "Unauthorized");
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/")) {
            sendPage(ex);
        } else if (path.equals("/api/players")) {
            sendPlayers(ex);
        } else if (path.equals("/api/player")) {
            sendPlayer(ex, query);
        } else if (path.startsWith(ICON_PREFIX)) {
            sendIcon(ex, path.substring(ICON_PREFIX.length()));
        } else {
            sendError(ex, 404, "Not found");
        }
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private void sendPage(HttpExchange ex) throws IOException {
        String html;
        try (InputStream in = getClass().getResourceAsStream("/web/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        html = html.replace("{{title}}", escapeHtml(cfg.webTitle))
                   .replace("{{refresh}}", String.valueOf(cfg.webRefreshSeconds));
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void sendPlayers(HttpExchange ex) throws IOException {
        String json = snapshots.getAllSnapshots().stream()
                .map(PlayerSnapshot::toSummaryJson)
                .collect(Collectors.joining(",", "[", "]"));
        send(ex, 200, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    private void sendPlayer(HttpExchange ex, Map<String, String> query) throws IOException {
        Optional<PlayerSnapshot> snapshot = Optional.empty();
        if (query.containsKey("name")) {
            snapshot = snapshots.getSnapshotByName(query.get("name"));
        } else if (query.containsKey("uuid")) {
            try {
                snapshot = snapshots.getSnapshot(UUID.fromString(query.get("uuid")));
            } catch (IllegalArgumentException e) {
                sendError(ex, 400, "Invalid uuid");
                return;
            }
        }
        if (snapshot.isEmpty()) {
            sendError(ex, 404, "Player not found");
            return;
        }
        send(ex, 200, JSON, snapshot.get().toDetailJson().getBytes(StandardCharsets.UTF_8));
    }

    private void sendIcon(HttpExchange ex, String name) throws IOException {
        File file = new File(iconFolder, name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            sendError(ex, 404, "Not found");
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void sendError(HttpExchange ex, int code, String message) throws IOException {
        String json = new JsonBuilder().field("error", message).build();
        send(ex, code, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key   = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? ""   : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                       URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
