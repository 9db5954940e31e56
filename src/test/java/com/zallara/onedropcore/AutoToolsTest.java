package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** /autotools and the switch to the best tool while digging. */
class AutoToolsTest extends ServerTestBase {

    /** Joins Steve with AutoTools on and the given items, each in its own slot from 0. */
    private PlayerInventory steveWith(String... items) {
        server.run("join Steve");
        for (String item : items) server.run("give Steve " + item);
        server.run("as Steve autotools");
        return server.player("Steve").getInventory();
    }

    private Material dig(Material block) {
        server.run("setblock 0 64 0 " + block);
        server.run("break Steve 0 64 0");
        return server.player("Steve").getInventory().getItemInMainHand().getType();
    }

    @Test
    void digPutsTheRightToolInHand() throws Exception {
        start();
        steveWith("WOODEN_SHOVEL", "IRON_PICKAXE");
        assertTrue(text(server.run("as Steve autotools status")).contains("AutoTools: Enabled"));
        assertEquals(Material.IRON_PICKAXE, dig(Material.STONE));
        assertEquals("slot 1: IRON_PICKAXE x1 damage=1", text(server.run("inv Steve")).split("\n")[2].trim());
        assertEquals(Material.IRON_PICKAXE, dig(Material.GLASS));
    }

    @Test
    void toggleOffAndQuitStopSwitching() throws Exception {
        start("autotools.cooldown_millis", 0);
        steveWith("WOODEN_SHOVEL", "IRON_PICKAXE");
        assertTrue(text(server.run("as Steve autotools")).contains("AutoTools disabled."));
        assertEquals(Material.WOODEN_SHOVEL, dig(Material.STONE));
        server.run("as Steve autotools");
        server.run("quit Steve");
        server.run("join Steve");
        assertTrue(text(server.run("as Steve autotools status")).contains("AutoTools: Disabled"));
        assertEquals(Material.WOODEN_SHOVEL, dig(Material.STONE));
    }

    @Test
    void prefersBetterTierThenEfficiencyAndSkipsWornTools() throws Exception {
        start("autotools.cooldown_millis", 0);
        PlayerInventory inv = steveWith("STICK", "DIAMOND_PICKAXE damage=1555", "STONE_PICKAXE",
                "IRON_PICKAXE", "IRON_PICKAXE efficiency=3");
        dig(Material.STONE);
        assertEquals(4, inv.getHeldItemSlot());
    }

    @Test
    void fortuneForOresAndSilkTouchWhenPreferred() throws Exception {
        start("autotools.cooldown_millis", 0, "autotools.prefer_silk_touch", true);
        PlayerInventory inv = steveWith("DIAMOND_PICKAXE", "IRON_PICKAXE fortune=3", "STONE_PICKAXE silk_touch=1");
        dig(Material.STONE);
        assertEquals(2, inv.getHeldItemSlot());
        inv.setItem(2, null);
        dig(Material.DIAMOND_ORE);
        assertEquals(1, inv.getHeldItemSlot());
        dig(Material.STONE);
        assertEquals(0, inv.getHeldItemSlot());
    }

    @Test
    void storageToolIsSwappedInOnlyWhenHotbarOnlyIsOff() throws Exception {
        start("autotools.cooldown_millis", 0);
        PlayerInventory inv = steveWith("WOODEN_SHOVEL");
        inv.setItem(20, new ItemStack(Material.IRON_PICKAXE));
        assertEquals(Material.WOODEN_SHOVEL, dig(Material.STONE));
        server.stop();
        start("autotools.cooldown_millis", 0, "autotools.hotbar_only", false);
        inv = steveWith("WOODEN_SHOVEL");
        inv.setItem(20, new ItemStack(Material.IRON_PICKAXE));
        assertEquals(Material.IRON_PICKAXE, dig(Material.STONE));
        assertEquals(Material.WOODEN_SHOVEL, inv.getItem(20).getType());
    }

    @Test
    void cooldownAllowsOneSwitchAtATime() throws Exception {
        start("autotools.cooldown_millis", 60000);
        steveWith("WOODEN_SHOVEL", "IRON_PICKAXE");
        assertEquals(Material.IRON_PICKAXE, dig(Material.STONE));
        assertEquals(Material.IRON_PICKAXE, dig(Material.DIRT));
    }
}
