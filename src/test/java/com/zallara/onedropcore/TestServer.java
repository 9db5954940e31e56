package com.zallara.onedropcore;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in in a folder, its config.yml being the bundled one
 * with the given settings over it; the web viewer binds 127.0.0.1 on a free port.
 */
final class TestServer {

    private TestServer() {}

    /** Settings come in pairs: a dotted path, then its value. */
    static StandInServer start(Path dir, Object... settings) throws IOException {
        Map<String, Object> config;
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config = new Yaml().load(in);
        }
        set(config, "web.host", "127.0.0.1");
        set(config, "web.port", freePort());
        for (int i = 0; i < settings.length; i += 2) set(config, (String) settings[i], settings[i + 1]);
        Path file = dir.resolve("plugins/OneDropCore/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml().dump(config));
        StandInServer server = new StandInServer(dir.toFile());
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> config, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = config;
        for (int i = 0; i < parts.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
        }
        node.put(parts[parts.length - 1], value);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The lines as one text, for assertions on what a command printed. */
    static String text(List<String> lines) {
        return String.join("\n", lines);
    }
}
