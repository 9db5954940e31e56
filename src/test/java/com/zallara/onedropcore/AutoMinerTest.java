package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The /autominer command, vein and tunnel mining, and what stops a task, on the loaded plug-in. */
class AutoMinerTest extends ServerTestBase {

    private void miner(Object... settings) throws Exception {
        start(settings);
        server.run("join Steve");
        server.run("give Steve IRON_PICKAXE");
        steve("autominer");
    }

    private String steve(String command) {
        return text(server.run("as Steve " + command));
    }

    private Material at(int x, int y, int z) {
        return server.world().getBlockAt(x, y, z).getType();
    }

    private int count(Material m, int x1, int y1, int z1, int x2, int y2, int z2) {
        int n = 0;
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) if (at(x, y, z) == m) n++;
        return n;
    }

    private int ironLeft(int z) {
        return count(Material.IRON_ORE, 2, 64, z, 9, 64, z);
    }

    private void mine(int z, int ticks) {
        server.run("fill 2 64 " + z + " 9 64 " + z + " IRON_ORE");
        server.run("break Steve 2 64 " + z);
        server.tick(ticks);
    }

    @Test
    void commandTogglesShowsStatusAndNeedsPermissionForTunnelMode() throws Exception {
        start("autominer.allow_tunnel_mode", true);
        server.run("join Steve");
        assertTrue(steve("autominer").contains("AutoMiner enabled. Mode: VEIN."));
        assertTrue(steve("autominer status").contains("AutoMiner: Enabled | Mode: VEIN | Active task: No"));
        assertTrue(steve("autominer mode tunnel").contains("You don't have permission to use tunnel mode."));
        server.run("op Steve");
        assertTrue(steve("autominer mode tunnel").contains("AutoMiner mode set to TUNNEL."));
        assertTrue(steve("autominer").contains("AutoMiner disabled."));
        assertTrue(steve("autominer status").contains("AutoMiner: Disabled | Mode: TUNNEL"));
        assertTrue(steve("autominer").contains("Mode: TUNNEL."));
    }

    @Test
    void veinMinesConnectedSameOreTwoPerTickUpToTheCapButNotFromBlacklistedOrigin() throws Exception {
        miner("autominer.max_blocks_per_activation", 3);
        server.run("fill 2 64 5 3 64 5 SPAWNER");
        server.run("break Steve 2 64 5");
        server.tick(5);
        assertEquals(Material.SPAWNER, at(3, 64, 5));

        server.run("fill 2 64 0 4 64 2 IRON_ORE");
        server.run("setblock 1 64 0 COAL_ORE");
        server.run("break Steve 2 64 0");
        assertTrue(steve("autominer status").contains("Active task: Yes"));
        server.tick(1);
        assertEquals(6, count(Material.IRON_ORE, 2, 64, 0, 4, 64, 2));
        server.tick(5);
        assertEquals(5, count(Material.IRON_ORE, 2, 64, 0, 4, 64, 2), "capped at 3 besides the origin");
        assertEquals(Material.COAL_ORE, at(1, 64, 0));
        assertTrue(steve("autominer status").contains("Active task: No"));
    }

    @Test
    void tunnelMinesRadiusAndHeightAheadOfFacingUpToTheCapLeavingBlacklisted() throws Exception {
        miner("autominer.allow_tunnel_mode", true, "autominer.max_blocks_per_activation", 12);
        server.run("op Steve");
        steve("autominer mode tunnel");
        server.run("tp Steve 0.5 64 0.5 270");
        server.run("fill 1 64 -2 5 66 2 STONE");
        server.run("setblock 2 65 0 BEDROCK");
        server.run("setblock 2 64 1 WATER");
        server.run("break Steve 1 64 0");
        server.tick(10);
        assertEquals(73 - 1 - 12, count(Material.STONE, 1, 64, -2, 5, 66, 2));
        assertEquals("[AIR, AIR, AIR, STONE, STONE, STONE, STONE, BEDROCK, WATER]", List.of(at(2, 64, -1),
                at(3, 65, 1), at(4, 64, 0), at(4, 64, 1), at(2, 66, 0), at(2, 64, 2), at(1, 65, 0),
                at(2, 65, 0), at(2, 64, 1)).toString());
    }

    @Test
    void tunnelDefaultMinesTheVeinWhileTunnelModeIsOffAndVeinSkipsOreChangedSinceTheScan() throws Exception {
        miner("autominer.default_mode", "tunnel", "autominer.cooldown_seconds", 0);
        server.run("op Steve");
        assertTrue(steve("autominer mode tunnel").contains("Tunnel mode is disabled in the server config."));
        server.run("setblock 2 64 1 STONE");
        mine(0, 5);
        assertEquals(0, ironLeft(0));
        assertEquals(Material.STONE, at(2, 64, 1));
        steve("autominer mode vein");
        mine(3, 1);
        server.run("setblock 9 64 3 GOLD_ORE");
        server.tick(5);
        assertEquals(0, ironLeft(3));
        assertEquals(Material.GOLD_ORE, at(9, 64, 3));
    }

    @Test
    void secondBreakWithinCooldownStartsNothing() throws Exception {
        miner("autominer.cooldown_seconds", 60);
        mine(0, 5);
        assertEquals(0, ironLeft(0));
        mine(2, 5);
        assertEquals(7, ironLeft(2));
    }

    @Test
    void taskStopsOnLowTpsWornToolFullInventoryAndEmptyHand() throws Exception {
        miner("autominer.cooldown_seconds", 0);
        server.run("tps 10");
        mine(0, 3);
        assertEquals(7, ironLeft(0));
        assertTrue(text(server.output()).contains("[AutoMiner] Stopped for Steve – TPS too low"));
        server.run("tps 20");

        server.player("Steve").getInventory().clear();
        server.run("give Steve IRON_PICKAXE damage=239");
        mine(2, 3);
        assertEquals(5, ironLeft(2), "runs at 10 left, stops below");
        assertTrue(text(server.output()).contains("[to Steve] OneDropCore » AutoMiner stopped – tool is about to break."));

        server.player("Steve").getInventory().clear();
        server.run("give Steve IRON_PICKAXE");
        server.run("give Steve DIRT 2240");
        mine(4, 3);
        assertEquals(7, ironLeft(4));
        assertTrue(text(server.output()).contains("AutoMiner stopped – inventory is full."));

        server.player("Steve").getInventory().clear();
        mine(6, 3);
        assertEquals(7, ironLeft(6));
    }

    @Test
    void taskStopsWithoutCooldownWhenTurnedOffOnDeathAndOnQuit() throws Exception {
        miner();
        mine(0, 1);
        steve("autominer");
        server.tick(5);
        assertEquals(5, ironLeft(0));

        steve("autominer");
        mine(2, 1);
        server.run("kill Steve");
        server.tick(5);
        assertEquals(5, ironLeft(2));

        mine(4, 1);
        server.run("quit Steve");
        server.tick(5);
        assertEquals(5, ironLeft(4));
    }
}
