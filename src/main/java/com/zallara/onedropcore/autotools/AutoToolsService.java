package com.zallara.onedropcore.autotools;

import com.zallara.onedropcore.config.ConfigManager;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

/**
 * Manages AutoTools for all players: a per-player toggle, and the switch to the best tool for the
 * block being dug, by the autotools settings.
 */
public class AutoToolsService {

    private final ConfigManager cfg;

    // ── State ──
    private final Set<UUID>       enabled    = ConcurrentHashMap.newKeySet();
    /** Time of the player's last switch, in epoch milliseconds. */
    private final Map<UUID, Long> lastSwitch = new ConcurrentHashMap<>();

    public AutoToolsService(ConfigManager cfg) {
        this.cfg = cfg;
    }

    // ────────────────────────────────────────────────────
    //  Toggle
    // ────────────────────────────────────────────────────

    public boolean isEnabled(Player player) {
        return enabled.contains(player.getUniqueId());
    }

    /**
     * Toggles AutoTools for the player.
     * @return New state (true = now enabled).
     */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (enabled.remove(id)) return false;
        enabled.add(id);
        return true;
    }

    /** Turns AutoTools off for the player and forgets the cooldown (on quit). */
    public void disable(UUID uuid) {
        enabled.remove(uuid);
        lastSwitch.remove(uuid);
    }

    // ────────────────────────────────────────────────────
    //  Switch
    // ────────────────────────────────────────────────────

    /**
     * Puts the best tool for the block in the player's main hand. The hotbar is searched, and with
     * hotbar_only off also the storage slots, whose tool is swapped into the held slot.
     */
    public void switchTool(Player player, Material block) {
        String kind = toolKind(block);
        if (kind == null) return;

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = lastSwitch.get(id);
        if (last != null && now - last < cfg.autoToolsCooldownMillis) return;

        PlayerInventory inv = player.getInventory();
        int held = inv.getHeldItemSlot();
        int lastSlot = cfg.autoToolsHotbarOnly ? 8 : 35;
        Comparator<ItemStack> order = order(block);

        // The held slot is looked at first and only a strictly better tool replaces it, so a
        // player already holding the best tool keeps it.
        int best = -1;
        for (int i = -1; i <= lastSlot; i++) {
            int slot = i < 0 ? held : i;
            ItemStack item = inv.getItem(slot);
            if (item == null || !item.getType().name().endsWith("_" + kind) || isWorn(item)) continue;
            if (best < 0 || order.compare(item, inv.getItem(best)) > 0) best = slot;
        }
        if (best < 0 || best == held) return;

        if (best < 9) {
            inv.setHeldItemSlot(best);
        } else {
            ItemStack tool = inv.getItem(best);
            inv.setItem(best, inv.getItem(held));
            inv.setItem(held, tool);
        }
        lastSwitch.put(id, now);
    }

    /** The tool kind whose mineable tag holds the block, as in material names, or null. */
    private static String toolKind(Material block) {
        if (Tag.MINEABLE_PICKAXE.isTagged(block)) return "PICKAXE";
        if (Tag.MINEABLE_AXE.isTagged(block))     return "AXE";
        if (Tag.MINEABLE_SHOVEL.isTagged(block))  return "SHOVEL";
        if (Tag.MINEABLE_HOE.isTagged(block))     return "HOE";
        return null;
    }

    /** True when the tool's remaining durability is under min_durability_left and that is on. */
    private boolean isWorn(ItemStack tool) {
        int maxDur = tool.getType().getMaxDurability();
        return cfg.autoToolsProtectLowDurability && maxDur > 0
                && tool.getItemMeta() instanceof Damageable d
                && maxDur - d.getDamage() < cfg.autoToolsMinDurability;
    }

    /**
     * Ascending order of preference: Silk Touch (when preferred), Fortune on ores (when
     * preferred), then tier, then Efficiency.
     */
    private Comparator<ItemStack> order(Material block) {
        Comparator<ItemStack> order = Comparator.comparingInt(i -> 0);
        if (cfg.autoToolsPreferSilkTouch) {
            order = order.thenComparingInt(i -> i.getEnchantmentLevel(Enchantment.SILK_TOUCH) > 0 ? 1 : 0);
        }
        if (cfg.autoToolsPreferFortune && block.name().endsWith("_ORE")) {
            order = order.thenComparingInt(i -> i.getEnchantmentLevel(Enchantment.FORTUNE));
        }
        return order.thenComparingInt(AutoToolsService::tier)
                .thenComparingInt(i -> i.getEnchantmentLevel(Enchantment.EFFICIENCY));
    }

    /** Wooden and golden 0, stone 1, iron 2, diamond 3, netherite 4. */
    private static int tier(ItemStack tool) {
        String name = tool.getType().name();
        if (name.startsWith("NETHERITE_")) return 4;
        if (name.startsWith("DIAMOND_"))   return 3;
        if (name.startsWith("IRON_"))      return 2;
        if (name.startsWith("STONE_"))     return 1;
        return 0;
    }
}
