/*
 * Drives the admin and player commands through the running server and checks their replies, joined
 * into one text. It covers help and reload, the optimize subcommands, tab completion, permission
 * and player-only refusals, and features turned off in config. Each test calls start() first, so
 * each one gets a fresh server and config. Some checks depend on ticking the server between
 * commands.
 */
package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** /odc, tab completion of the four commands, and the permission and player-only checks. */
class CommandsTest extends ServerTestBase {

    @Test
    void helpAndReloadWithTheNewPrefixAtOnce() throws Exception {
        start();
        String help = text(server.run("odc"));
        assertTrue(help.startsWith("OneDropCore » --- OneDropCore Commands ---"), help);
        assertTrue(help.contains("/odc web token - Show web auth token"), help);
        // An unknown subcommand answers with the same text as the bare command, so the help
        // listing is also the fallback reply.
        assertEquals(help, text(server.run("odc nonsense")));
        Path config = dir.resolve("plugins/OneDropCore/config.yml");
        // Rewrites the prefix line in the saved config before reloading. The expected reply shows
        // '&c[New] ' as "[New] ", so colour codes do not reach the captured text. The reply after
        // the log line already uses the new prefix.
        Files.writeString(config, Files.readString(config).replaceAll("prefix: .*", "prefix: '&c[New] '"));
        String out = text(server.run("odc reload"));
        assertTrue(out.contains("[OneDropCore] Config reloaded.\n[New] Configuration reloaded."), out);
    }

    @Test
    void optimizeNowRunsOnTheNextTickAndReports() throws Exception {
        start();
        assertTrue(text(server.run("odc optimize status")).contains("No optimization cycle has run yet."));
        assertTrue(text(server.run("odc optimize now")).contains("Optimization cycle triggered."));
        // "now" only schedules the cycle, so status still reports none until one tick has passed.
        assertTrue(text(server.run("odc optimize status")).contains("No optimization cycle has run yet."));
        server.tick(1);
        String status = text(server.run("odc optimize status"));
        // The timestamp in parentheses may hold only digits, dashes, colons and spaces; with
        // nothing to clean, the actions line reports no cleanup.
        assertTrue(status.matches("(?s)OneDropCore » Last optimization cycle \\([-0-9: ]+\\):\n  RAM: .*"
                + "\n  Actions: No cleanup actions taken\\."), status);
        assertTrue(text(server.run("odc optimize")).contains("Usage: /odc optimize <now|status|profile>"));
    }

    @Test
    void optimizeProfileShowsTheLiveServer() throws Exception {
        start();
        server.run("join Steve");
        // The entity count of 4 is Steve, the two orbs and the one dropped stone item, as the
        // expected line shows.
        server.run("summon experience_orb 0 64 0 2");
        server.run("summon STONE 0 64 0");
        // Setting TPS to 12.5 makes both the 1-minute and 5-minute figures read 12.50.
        server.run("tps 12.5");
        String profile = text(server.run("odc optimize profile"));
        assertTrue(profile.contains("TPS: 12.50 (1m), 12.50 (5m)"), profile);
        assertTrue(profile.contains("Entities: 4 (dropped items: 1, XP orbs: 2)"), profile);
        assertTrue(profile.contains("Chunks loaded: 1") && profile.contains("Players online: 1"), profile);
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        server.run("join Steve");
        server.run("join Stella");
        // "OP" completes to optimize, so the typed prefix is matched regardless of case; "st"
        // below likewise finds both Steve and Stella.
        assertEquals("Completions: [optimize]", text(server.run("complete console odc OP")));
        assertEquals("Completions: [now, status, profile]", text(server.run("complete console odc optimize ")));
        assertEquals("Completions: [status, token]", text(server.run("complete console odc web ")));
        assertEquals("Completions: [Steve, Stella]", text(server.run("complete console rollinv list st")));
        // Only the numbers starting with the typed "1" remain, here 1 and 10.
        assertEquals("Completions: [1, 10]", text(server.run("complete console rollinv checkpoint Steve 1")));
        assertEquals("Completions: [status, mode]", text(server.run("complete Steve autominer ")));
        assertEquals("Completions: [vein]", text(server.run("complete Steve autominer mode v")));
        assertEquals("Completions: [status]", text(server.run("complete Steve autotools s")));
        // The console gets nothing for autotools, which is player-only. Steve, not an operator,
        // gets nothing for odc and rollinv, whose commands he is refused in the next test.
        assertEquals("Completions: []", text(server.run("complete console autotools ")));
        assertEquals("Completions: []", text(server.run("complete Steve odc ")));
        assertEquals("Completions: []", text(server.run("complete Steve rollinv ")));
    }

    @Test
    void permissionsAndPlayerOnlyChecks() throws Exception {
        start();
        server.run("join Steve");
        // Refusals are sent to the player, so the captured line carries the "[to Steve]" marker.
        String denied = "[to Steve] You do not have permission to do that.";
        assertEquals(denied, text(server.run("as Steve odc status")));
        assertEquals(denied, text(server.run("as Steve rollinv list Steve")));
        assertEquals("This command can only be used by a player.", text(server.run("autotools")));
        assertEquals("This command can only be used by a player.", text(server.run("autominer")));
        // autotools needs no operator rights, unlike odc and rollinv.
        assertTrue(text(server.run("as Steve autotools")).contains("AutoTools enabled."));
        server.run("op Steve");
        assertTrue(text(server.run("as Steve odc optimize profile")).contains("Current server profile:"));
        // Deop takes effect at once, even for the bare help command.
        server.run("deop Steve");
        assertEquals(denied, text(server.run("as Steve odc")));
    }

    @Test
    void featuresTurnedOffInConfigRefuseTheirCommands() throws Exception {
        // Both features are turned off in config before start, so their commands still answer, but
        // with a refusal.
        start("autotools.enabled", false, "autominer.enabled", false);
        server.run("join Steve");
        assertTrue(text(server.run("as Steve autotools")).contains("AutoTools is disabled in the server config."));
        assertTrue(text(server.run("as Steve autominer")).contains("AutoMiner is disabled in the server config."));
    }
}
