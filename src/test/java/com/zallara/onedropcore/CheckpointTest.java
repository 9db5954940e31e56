package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.onedropcore.checkpoint.CheckpointRecord;
import com.zallara.onedropcore.checkpoint.SQLiteCheckpointRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Checkpoints: saving, listing, rollbacks online and offline, automatic saves and storage. */
class CheckpointTest extends ServerTestBase {

    private Path db() {
        return dir.resolve("plugins/OneDropCore/data/checkpoints.db");
    }

    @Test
    void saveSaveAllAndListNewestFirstWithLabels() throws Exception {
        start();
        server.run("join Steve");
        server.run("join Alex");
        assertTrue(text(server.run("rollinv save Steve")).contains("Checkpoint saved for Steve."));
        Thread.sleep(5);
        assertTrue(text(server.run("rollinv saveall")).contains("Checkpoints saved for all online players."));
        String list = text(server.run("rollinv list Steve"));
        assertTrue(list.matches("(?s).*newest first\\):\n  #1 [-0-9: ]+\n  #2 [-0-9: ]+ \\[manual\\]"), list);
        assertTrue(text(server.run("rollinv list Alex")).contains("#1 "));
        assertTrue(text(server.run("rollinv list Nobody")).contains("Player Nobody not found."));
        assertTrue(text(server.run("rollinv save Nobody")).contains("Player Nobody is not online."));
    }

    @Test
    void rollbackFromPlayerAppliesTheWholeStateAfterABackup() throws Exception {
        start("checkpoints.restore_location", true);
        StandInPlayer steve = server.join("Steve");
        server.run("join Admin");
        server.run("op Admin");
        PlayerInventory inv = steve.getInventory();
        ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
        pick.addUnsafeEnchantment(Enchantment.FORTUNE, 3);
        inv.setItem(4, pick);
        inv.setHelmet(new ItemStack(Material.IRON_HELMET));
        inv.setItemInOffHand(new ItemStack(Material.SHIELD));
        steve.setLevel(7);
        steve.setExp(0.5f);
        steve.setHealth(12);
        steve.setFoodLevel(9);
        server.run("tp Steve 40 70 40 90");
        server.run("rollinv save Steve");

        inv.clear();
        inv.setItem(0, new ItemStack(Material.DIRT, 64));
        steve.setLevel(0);
        steve.setHealth(20);
        steve.setFoodLevel(20);
        steve.setGameMode(GameMode.CREATIVE);
        server.run("tp Steve 0 65 0");
        String out = text(server.run("as Admin rollinv checkpoint Steve 1"));

        assertTrue(out.contains("[to Admin] OneDropCore » Rolled back Steve to checkpoint #1"), out);
        assertTrue(out.contains("[to Steve] OneDropCore » Your inventory has been restored"), out);
        assertTrue(out.contains("[Rollback] Admin rolled back Steve to checkpoint #1"), out);
        assertEquals(pick, inv.getItem(4));
        assertNull(inv.getItem(0));
        assertEquals(Material.IRON_HELMET, inv.getHelmet().getType());
        assertEquals(Material.SHIELD, inv.getItemInOffHand().getType());
        assertEquals(7, steve.getLevel());
        assertEquals(0.5f, steve.getExp());
        assertEquals(12, steve.getHealth());
        assertEquals(9, steve.getFoodLevel());
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        assertEquals(new Location(server.world(), 40, 70, 40, 90, 0), steve.getLocation());
        assertTrue(text(server.run("rollinv list Steve")).matches("(?s).*#1 [-0-9: ]+ \\[pre_rollback_backup\\].*"));
    }

    @Test
    void rollbackFromConsoleReportsToConsole() throws Exception {
        start();
        server.run("join Steve");
        assertTrue(text(server.run("rollinv checkpoint Steve 1")).contains("No checkpoints found for Steve."));
        server.run("give Steve DIAMOND 5");
        server.run("rollinv save Steve");
        server.run("give Steve DIRT 64");
        String out = text(server.run("rollinv checkpoint Steve 1"));
        assertTrue(out.startsWith("OneDropCore » Rolled back Steve to checkpoint #1"), out);
        assertTrue(out.contains("[to Steve] OneDropCore » Your inventory has been restored"), out);
        assertTrue(out.contains("[Rollback] CONSOLE rolled back Steve to checkpoint #1"), out);
        String inv = text(server.run("inv Steve"));
        assertTrue(inv.contains("slot 0: DIAMOND x5") && !inv.contains("DIRT"), inv);
    }

    @Test
    void restoreLatestAndIndexBounds() throws Exception {
        start();
        StandInPlayer steve = server.join("Steve");
        server.run("give Steve DIAMOND 5");
        server.run("rollinv save Steve");
        steve.getInventory().clear();
        assertTrue(text(server.run("rollinv restorelatest Steve")).contains("Rolled back Steve to checkpoint #1"));
        assertEquals(Material.DIAMOND, steve.getInventory().getItem(0).getType());
        assertTrue(text(server.run("rollinv checkpoint Steve 0")).contains("must be between 1 and 10"));
        assertTrue(text(server.run("rollinv checkpoint Steve x")).contains("must be a number"));
        assertTrue(text(server.run("rollinv checkpoint Steve 3")).contains("Checkpoint index out of range. Max: 2"));
        assertTrue(text(server.run("rollinv restorelatest Alex")).contains("must be online"));
    }

    @Test
    void offlineRollbackIsQueuedAndAppliedOnceAtNextJoin() throws Exception {
        start();
        StandInPlayer steve = server.join("Steve");
        server.run("give Steve DIAMOND 5");
        server.run("rollinv save Steve");
        steve.getInventory().clear();
        server.run("quit Steve");
        steve.getInventory().clear();

        assertTrue(text(server.run("rollinv checkpoint Steve 3")).contains("Checkpoint #3 does not exist. Max: 2"));
        assertTrue(text(server.run("rollinv checkpoint Steve 2")).contains("Queued rollback to checkpoint #2"));
        assertTrue(text(server.run("join Steve")).contains("A pending inventory restore was applied on login."));
        assertEquals(Material.DIAMOND, steve.getInventory().getItem(0).getType());
        server.run("quit Steve");
        assertTrue(!text(server.run("join Steve")).contains("pending"));
        assertTrue(text(server.run("rollinv checkpoint Nobody 1")).contains("They must have joined at least once."));
    }

    @Test
    void queuedRollbackWhoseCheckpointIsGoneWarns() throws Exception {
        start();
        server.run("join Steve");
        server.run("rollinv save Steve");
        server.run("quit Steve");
        server.run("rollinv checkpoint Steve 1");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db())) {
            c.createStatement().executeUpdate("DELETE FROM checkpoints");
        }
        String out = text(server.run("join Steve"));
        assertTrue(out.contains("A pending restore was queued but the checkpoint data was not found."), out);
        assertTrue(out.contains("WARNING]: [OneDropCore] [PendingRestore] Checkpoint id="), out);
    }

    @Test
    void offlineRollbackRefusedWhenQueueingIsOff() throws Exception {
        start("checkpoints.pending_restore_for_offline_players", false);
        server.run("join Steve");
        server.run("quit Steve");
        assertTrue(text(server.run("rollinv checkpoint Steve 1")).contains("is offline and pending_restore"));
    }

    @Test
    void automaticCheckpointsOnTimerAndQuitArePrunedToTheMaximum() throws Exception {
        start("checkpoints.interval_minutes", 1, "checkpoints.max_per_player", 3);
        server.run("join Steve");
        server.tick(1199);
        assertTrue(text(server.run("rollinv list Steve")).contains("No checkpoints found"));
        server.tick(1);
        assertTrue(text(server.run("rollinv list Steve")).contains("#1 "));
        server.tick(3600);
        server.run("quit Steve");
        String list = text(server.run("rollinv list Steve"));
        assertTrue(list.contains("#3 ") && !list.contains("#4 "), list);
    }

    @Test
    void noCheckpointOnQuitOrDisableWhenTurnedOff() throws Exception {
        start("checkpoints.save_on_quit", false, "checkpoints.save_on_disable", false);
        server.run("join Steve");
        server.run("join Alex");
        server.run("quit Steve");
        server.stop();
        SQLiteCheckpointRepository repo = new SQLiteCheckpointRepository(db().toFile(), Logger.getAnonymousLogger());
        assertTrue(repo.getCheckpoints(server.player("Steve").getUniqueId(), 10).isEmpty());
        assertTrue(repo.getCheckpoints(server.player("Alex").getUniqueId(), 10).isEmpty());
        repo.close();
    }

    @Test
    void itemsSurviveTheDatabaseExactly() throws Exception {
        SQLiteCheckpointRepository repo = new SQLiteCheckpointRepository(db().toFile(), Logger.getAnonymousLogger());
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§6Blade \"one\"");
        meta.setLore(List.of("first", "second"));
        ((Damageable) meta).setDamage(42);
        sword.setItemMeta(meta);
        sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
        ItemStack[] inventory = new ItemStack[41];
        inventory[0] = sword;
        inventory[20] = new ItemStack(Material.COBBLESTONE, 33);
        ItemStack[] armor = {new ItemStack(Material.IRON_HELMET), null, null, new ItemStack(Material.IRON_BOOTS)};
        UUID id = UUID.randomUUID();
        repo.save(new CheckpointRecord(0, id, "Steve", 1000, "l", inventory, armor, new ItemStack(Material.SHIELD),
                3, 0.25f, 15, 18, 2f, GameMode.ADVENTURE, "world", 1, 2, 3, 4, 5), 10);
        CheckpointRecord back = repo.getCheckpoints(id, 10).get(0);
        repo.close();
        assertArrayEquals(inventory, back.inventory);
        assertArrayEquals(armor, back.armor);
        assertEquals(new ItemStack(Material.SHIELD), back.offhand);
        assertEquals(GameMode.ADVENTURE, back.gameMode);
        assertEquals(15, back.health);
    }

    @Test
    void databaseThatCannotOpenFallsBackToNoOp() throws Exception {
        Files.createDirectories(db());
        start();
        assertTrue(text(server.output()).contains("Checkpoint system will be disabled."));
        server.run("join Steve");
        assertTrue(text(server.run("rollinv save Steve")).contains("NoOp – DB unavailable, checkpoint not saved."));
        assertTrue(text(server.run("rollinv list Steve")).contains("No checkpoints found for Steve."));
    }
}
