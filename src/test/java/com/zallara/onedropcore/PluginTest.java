/*
 * Starts the plug-in, checks the database file and the status reply, then stops the server with a
 * player online. It then reads the checkpoint database directly to confirm the shutdown save.
 */
package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.logging.Logger;

import com.zallara.onedropcore.checkpoint.SQLiteCheckpointRepository;

import org.junit.jupiter.api.Test;

/** Enable and disable, and the /odc admin command, as the server loads the plug-in. */
class PluginTest extends ServerTestBase {

    @Test
    void enablesAnswersStatusAndDisables() throws Exception {
        start();
        // The checkpoint database exists as soon as enable finishes, before any player joins.
        assertTrue(Files.exists(dir.resolve("plugins/OneDropCore/data/checkpoints.db")));
        assertTrue(text(server.output()).contains("OneDropCore enabled successfully."));

        String status = text(server.run("odc status"));
        assertTrue(status.contains("--- OneDropCore Status ---"), status);
        // With no TPS set, both TPS figures read 20.0, and no players are online yet.
        assertTrue(status.matches("(?s).*RAM: \\d+MB/\\d+MB .*TPS: 20\\.0/20\\.0 \\| Players: 0.*"), status);
        assertTrue(status.contains("Web: Running on port"), status);

        server.run("join Steve");
        // Stopping with Steve online triggers the shutdown save, which is logged before the final
        // disabled line.
        server.stop();
        String log = text(server.output());
        assertTrue(log.contains("Saving checkpoints for all online players on shutdown..."), log);
        assertTrue(log.endsWith("OneDropCore disabled."), log);
        // A new repository opened on the file after shutdown finds exactly one checkpoint for
        // Steve when asked for up to 10; close releases the database file.
        SQLiteCheckpointRepository repo = new SQLiteCheckpointRepository(
                dir.resolve("plugins/OneDropCore/data/checkpoints.db").toFile(), Logger.getAnonymousLogger());
        assertEquals(1, repo.getCheckpoints(server.player("Steve").getUniqueId(), 10).size());
        repo.close();
    }
}
