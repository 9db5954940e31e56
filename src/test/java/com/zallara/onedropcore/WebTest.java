/*
 * Exercises the web viewer over real HTTP on a free local port with a fixed token, checking pages,
 * JSON, status codes and snapshot timing. startWeb picks the port, stores it for get, and passes
 * port and token ahead of the test's own settings; start applies pairs in order, so later pairs
 * override earlier ones. A player appears right after join, is updated by a timer, and disappears
 * on quit, so some tests tick the server before reading the JSON.
 */
package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The web inventory viewer and the snapshots it shows. */
class WebTest extends ServerTestBase {

    /**
     * The port of the running web server, set by startWeb before start so that get can reach it.
     */
    int port;

    private void startWeb(Object... settings) throws Exception {
        port = freePort();
        // The first four slots hold the port and token pairs; the caller's settings follow and,
        // being applied later, can override them.
        Object[] all = new Object[settings.length + 4];
        all[0] = "web.port";
        all[1] = port;
        all[2] = "web.auth.token";
        all[3] = "s3cret";
        System.arraycopy(settings, 0, all, 4, settings.length);
        start(all);
    }

    private HttpResponse<String> get(String pathAndQuery) throws Exception {
        // Each request uses a new client, and the path carries its own query, token included.
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void viewerShowsPlayersAndInventoriesWithTheToken() throws Exception {
        startWeb("web.title", "My <Viewer>");
        server.run("join Steve");
        server.run("give Steve DIAMOND_SWORD 1 sharpness=5 damage=61");
        // The first timer refresh falls at tick 40, as the snapshot test shows, so 40 ticks make
        // the given sword appear.
        server.tick(40);

        HttpResponse<String> page = get("/?token=s3cret");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The configured title is HTML-escaped into the page.
        assertTrue(page.body().contains("My &lt;Viewer&gt;"));

        HttpResponse<String> players = get("/api/players?token=s3cret");
        assertEquals("application/json; charset=utf-8", players.headers().firstValue("Content-Type").orElse(""));
        assertTrue(players.body().matches("\\[\\{\"uuid\":\"[-0-9a-f]+\",\"name\":\"Steve\",\"health\":20.0,"
                + "\"maxHealth\":20.0,\"food\":20,\"level\":0,\"world\":\"world\",\"gameMode\":\"SURVIVAL\","
                + "\"timestamp\":\\d+}]"), players.body());

        // Looking up "steve" in lower case returns the same detail as the uuid lookup below, so
        // name lookup ignores case.
        String detail = get("/api/player?name=steve&token=s3cret").body();
        assertTrue(detail.contains("\"hotbar\":[{\"slot\":0,\"material\":\"DIAMOND_SWORD\",\"materialKey\":\"diamond_sword\","
                + "\"amount\":1,\"damage\":61,\"maxDurability\":1561,\"displayName\":\"\",\"lore\":[],"
                + "\"enchantments\":[\"sharpness:5\"],\"empty\":false}"), detail);
        assertTrue(detail.contains("\"armor\":[{\"slot\":0,\"material\":\"AIR\""), detail);
        assertTrue(detail.contains("\"offhand\":{\"slot\":40,"), detail);
        String uuid = server.player("Steve").getUniqueId().toString();
        assertEquals(detail, get("/api/player?uuid=" + uuid + "&token=s3cret").body());

        // A missing token, a wrong one, and one that differs only in case are all refused with
        // 401.
        assertEquals(401, get("/api/players").statusCode());
        assertEquals(401, get("/api/player?name=Steve&token=wrong").statusCode());
        assertEquals(401, get("/?token=S3CRET").statusCode());
    }

    @Test
    void unknownPlayerBadUuidAndIcons() throws Exception {
        startWeb();
        HttpResponse<String> none = get("/api/player?name=Nobody&token=s3cret");
        assertEquals(404, none.statusCode());
        assertEquals("{\"error\":\"Player not found\"}", none.body());
        // A value that is not a UUID gets 400 rather than 404.
        assertEquals(400, get("/api/player?uuid=not-a-uuid&token=s3cret").statusCode());
        assertEquals(404, get("/assets/items/stone.png?token=s3cret").statusCode());
        // Files.write fails without its parent folder, so its success shows the plug-in created
        // web/assets/items. An icon written after start is served on the next request.
        Files.write(dir.resolve("plugins/OneDropCore/web/assets/items/stone.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        HttpResponse<String> icon = get("/assets/items/stone.png?token=s3cret");
        assertEquals(200, icon.statusCode());
        assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void authOffLetsEveryoneInAndReloadAppliesIt() throws Exception {
        startWeb("web.auth.enabled", false);
        assertEquals(200, get("/api/players").statusCode());
        assertTrue(text(server.run("odc web token")).contains("Web auth is disabled"));
        Path config = dir.resolve("plugins/OneDropCore/config.yml");
        // Turns auth on in the saved file; reload applies it to the running web server.
        Files.writeString(config, Files.readString(config).replace("enabled: false", "enabled: true"));
        server.run("odc reload");
        assertEquals(401, get("/api/players").statusCode());
        String token = text(server.run("odc web token"));
        // The token reply includes a link with the port and the token.
        assertTrue(token.contains("Web token: s3cret") && token.contains(":" + port + "/?token=s3cret"), token);
    }

    @Test
    void disabledOrBusyPortLeavesItStopped() throws Exception {
        startWeb("web.enabled", false);
        assertTrue(text(server.run("odc web status")).contains("Web server is not running."));
        assertTrue(text(server.run("odc status")).contains("Web: Stopped"));
        server.stop();
        try (ServerSocket busy = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            start("web.port", port);
            assertTrue(text(server.output()).contains("SEVERE]: [OneDropCore] Failed to start web server"));
            assertTrue(text(server.run("odc web status")).contains("Web server is not running."));
        }
    }

    @Test
    void snapshotsRefreshOnJoinAndTimerAndDropOnQuit() throws Exception {
        // Refreshing every 5 seconds means every 100 ticks: the first refresh is at tick 40 and
        // the next at 140.
        startWeb("web.refresh_seconds", 5);
        server.run("join Steve");
        assertTrue(get("/api/players?token=s3cret").body().contains("\"level\":0"));
        server.player("Steve").setLevel(3);
        server.tick(39);
        // A level change stays unseen until the next refresh.
        assertTrue(get("/api/players?token=s3cret").body().contains("\"level\":0"));
        server.tick(1);
        assertTrue(get("/api/players?token=s3cret").body().contains("\"level\":3"));
        server.player("Steve").setLevel(4);
        server.tick(99);
        assertFalse(get("/api/players?token=s3cret").body().contains("\"level\":4"));
        server.tick(1);
        assertTrue(get("/api/players?token=s3cret").body().contains("\"level\":4"));
        server.run("quit Steve");
        // Quitting removes the player's snapshot at once, leaving an empty array.
        assertEquals("[]", get("/api/players?token=s3cret").body());
    }
}
