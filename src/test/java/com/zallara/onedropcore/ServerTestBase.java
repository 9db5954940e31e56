package com.zallara.onedropcore;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Base of the tests that run the plug-in on the stand-in server in a temporary folder, stopped
 * after each test.
 */
abstract class ServerTestBase {

    @TempDir
    Path dir;

    StandInServer server;

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Starts the server with the plug-in, its config.yml being the bundled one with the settings
     * over it, given in pairs: a dotted path, then its value. The web viewer binds 127.0.0.1 on a
     * free port.
     */
    void start(Object... settings) throws IOException {
        Map<String, Object> config;
        try (InputStream in = ServerTestBase.class.getResourceAsStream("/config.yml")) {
            config = new Yaml().load(in);
        }
        set(config, "web.host", "127.0.0.1");
        set(config, "web.port", freePort());
        for (int i = 0; i < settings.length; i += 2) set(config, (String) settings[i], settings[i + 1]);
        Path file = dir.resolve("plugins/OneDropCore/config.yml");
        Files.createDirectories(file.getParent());
        DumperOptions block = new DumperOptions();
        block.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file, new Yaml(block).dump(config));
        server = new StandInServer(dir.toFile());
        server.start();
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
