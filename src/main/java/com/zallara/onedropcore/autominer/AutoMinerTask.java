package com.zallara.onedropcore.autominer;

import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.util.ColorUtil;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * A BukkitRunnable that processes one batch of blocks per tick.
 *
 * Safety contract:
 *  - player parameter is always non-null (guaranteed by AutoMinerService)
 *  - automining recursion guard is applied per-block so mined blocks
 *    do not start a new AutoMiner activation from inside run()
 */
public class AutoMinerTask extends BukkitRunnable {

    /**
     * One instance runs per player and activation, drains the scanned locations a few at a time
     * and reports back when done.
     */
    private final AutoMinerService service;
    private final Player           player;
    private final ConfigManager    cfg;
    private final Logger           log;
    private final Queue<Location>  queue;
    private final Material         targetMaterial; // non-null for VEIN, null for TUNNEL
    private final AutoMinerMode    mode;

    public AutoMinerTask(AutoMinerService service,
                         Player player,
                         ConfigManager cfg,
                         Logger log,
                         List<Location> blocks,
                         Material targetMaterial,
                         AutoMinerMode mode) {
        this.service        = service;
        this.player         = player;
        this.cfg            = cfg;
        this.log            = log;
        this.queue          = new ArrayDeque<>();
        this.targetMaterial = targetMaterial;  // may be null for TUNNEL
        this.mode           = mode;
        this.queue.addAll(blocks);
    }

    @Override
    public void run() {
        // ── Safety checks each tick ──────────────────────────────────────
        if (!isValid()) {
            finish();
            return;
        }

        int processed = 0;

        // Skipped entries do not count toward blocksPerTick, so a tick can drain more locations
        // than it breaks.
        while (!queue.isEmpty() && processed < cfg.autoMinerBlocksPerTick) {
            Location loc    = queue.poll();
            Block    block  = loc.getBlock();

            // Skip blocks that are already air
            if (block.getType().isAir()) continue;

            if (mode == AutoMinerMode.VEIN
                    && targetMaterial != null
                    && block.getType() != targetMaterial) {
                continue; // material changed since the scan
            }

            // Re-check blacklist at break time
            if (cfg.autoMinerBlacklist.contains(block.getType())) continue;

            // ── Break via player.breakBlock() ────────────────
            // This fires BlockBreakEvent normally.
            // We set a guard so our own BlockBreakEvent handler doesn't re-enter us.
            service.markAutomining(player.getUniqueId());
            // try/finally clears the guard even if breakBlock throws, otherwise the player could
            // never start AutoMiner again.
            try {
                player.breakBlock(block);
            } finally {
                service.unmarkAutomining(player.getUniqueId());
            }

            processed++;
        }

        if (queue.isEmpty()) {
            finish();
        }
    }

    // ────────────────────────────────────────────────────
    //  Safety validation
    // ────────────────────────────────────────────────────

    private boolean isValid() {
        // Player must be online
        if (!player.isOnline()) return false;

        // Player must not be dead
        if (player.isDead()) return false;

        // TPS safety
        double[] tps = Bukkit.getServer().getTPS();
        // tps[0] is the shortest-window average of the server's TPS values.
        if (tps[0] < cfg.autoMinerStopTps) {
            log.info("[AutoMiner] Stopped for " + player.getName()
                    + " – TPS too low (" + String.format("%.1f", tps[0]) + ")");
            return false;
        }

        // Memory safety
        Runtime rt   = Runtime.getRuntime();
        // Used heap as a share of the maximum heap: 3 GiB used of 4 GiB max gives 75.0.
        double memPct = ((double)(rt.totalMemory() - rt.freeMemory()) / rt.maxMemory()) * 100.0;
        if (memPct >= cfg.autoMinerStopMemory) {
            log.info("[AutoMiner] Stopped for " + player.getName()
                    + " – memory too high (" + String.format("%.1f", memPct) + "%)");
            return false;
        }

        // Must still be holding an item (not bare hands)
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        // Switching to an empty hand ends the task on the next tick.
        if (heldItem.getType().isAir()) return false;

        // Low-durability guard
        if (cfg.autoToolsProtectLowDurability) {
            int maxDur = heldItem.getType().getMaxDurability();
            if (maxDur > 0
                    && heldItem.getItemMeta() instanceof Damageable d) {
                // E.g. max 250 and damage 240 leave 10; the task stops if that is below
                // autoToolsMinDurability.
                int remaining = maxDur - d.getDamage();
                if (remaining < cfg.autoToolsMinDurability) {
                    player.sendMessage(ColorUtil.color(cfg.messagePrefix
                            + "&eAutoMiner stopped – tool is about to break."));
                    return false;
                }
            }
        }

        // Inventory must have at least one free slot
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(ColorUtil.color(cfg.messagePrefix
                    + "&eAutoMiner stopped – inventory is full."));
            return false;
        }

        return true;
    }

    /**
     * Cancels the timer and starts the cooldown; it runs both for a drained queue and for a failed
     * validation.
     */
    private void finish() {
        if (!isCancelled()) cancel();
        service.taskFinished(player.getUniqueId());
    }

    public int queueSize() { return queue.size(); }
}
