package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.onedropcore.util.JsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Config parsing as the plug-in reads it, and JSON escaping. */
class ConfigAndJsonTest extends ServerTestBase {

    @Test
    void missingKeysTakeDefaultsAndOddValuesAreHandled() throws Exception {
        Path config = dir.resolve("plugins/OneDropCore/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "web:\n  enabled: false\nautominer:\n  default_mode: tunnel\n"
                + "  blacklist: [bedrock, NOT_A_BLOCK]\n");
        server = new StandInServer(dir.toFile());
        server.start();
        String log = text(server.output());
        assertTrue(log.contains("Checkpoint auto-save scheduled every 30 minutes."), log);
        assertTrue(log.contains("Optimization monitor started (interval: 60s)."), log);
        assertTrue(log.contains("WARNING]: [OneDropCore] Unknown material in autominer blacklist: NOT_A_BLOCK"), log);
        assertTrue(log.contains("before exposing port 8906"), log);
        server.run("join Steve");
        assertTrue(text(server.run("as Steve autominer status")).contains("Mode: TUNNEL"));
        assertTrue(text(server.run("odc")).startsWith("OneDropCore » "));
    }

    @Test
    void jsonBuilderEscapesAndNests() {
        String json = new JsonBuilder()
                .field("s", "a\"b\\c\nd\te\u0001")
                .field("n", (String) null)
                .field("i", 3).field("l", 4L).field("d", 1.5).field("b", true)
                .fieldRaw("raw", "[1,2]")
                .build();
        assertEquals("{\"s\":\"a\\\"b\\\\c\\nd\\te\\u0001\",\"n\":null,\"i\":3,\"l\":4,\"d\":1.5,\"b\":true,"
                + "\"raw\":[1,2]}", json);
    }
}
