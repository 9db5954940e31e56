/*
 * Periodically samples memory, TPS and entity and chunk counts on the main server thread. When
 * config thresholds are crossed, it escalates through cleanup steps: old dropped items and XP orbs
 * first, then per-chunk mob caps, chunk unloading and an optional garbage collection. Each timed
 * or on-demand pass stores its metrics and action counts as the latest report. start schedules the
 * timed passes and stop cancels them. runNow queues one immediate pass, and buildProfile returns a
 * sample with no cleanup.
 */
package com.zallara.onedropcore.optimization;

import com.zallara.onedropcore.OneDropCorePlugin;
import com.zallara.onedropcore.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.scheduler.BukkitTask;

public class OptimizationService {

    private final OneDropCorePlugin plugin;
    private final ConfigManager cfg;
    private final Logger log;
    /**
     * Non-null only while the timer is scheduled; stop clears it, so a second stop does nothing.
     */
    private BukkitTask task;
    /**
     * Null until the first check completes, then replaced on each pass.
     */
    private OptimizationReport lastReport;

    public OptimizationService(OneDropCorePlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.log = plugin.getLogger();
    }

    public void start() {
        if (!cfg.optimizationEnabled) return;
        // At 20 ticks per second, a 30-second interval gives 600 ticks, used both as the first
        // delay and as the period.
        long intervalTicks = cfg.checkIntervalSeconds * 20L;
        // runTaskTimer runs the check on the main server thread, where Bukkit requires world and
        // entity access to happen.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::runCheck, intervalTicks, intervalTicks);
        log.info("Optimization monitor started (interval: " + cfg.checkIntervalSeconds + "s).");
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
    }

    public OptimizationReport getLastReport() { return lastReport; }

    // ── Main check ────────────────────────────────────────────────────────────

    private void runCheck() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is allocated minus free, and dividing by 1048576 truncates it to whole
        // megabytes.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        long maxMb = rt.maxMemory() / 1048576L;
        // Percent is computed from raw bytes, not the truncated megabytes: 3 GiB used of a 4 GiB
        // maximum gives 75.0.
        double memPct = (double)(rt.totalMemory() - rt.freeMemory()) / rt.maxMemory() * 100.0;

        // getTPS returns the 1-, 5- and 15-minute averages, and only the first two are kept.
        double[] tps = Bukkit.getServer().getTPS();
        double tps1m = tps[0];
        double tps5m = tps[1];

        int totalChunks = 0, totalEntities = 0, totalDropped = 0, totalOrbs = 0;
        for (World w : Bukkit.getWorlds()) {
            totalChunks += w.getLoadedChunks().length;
            totalEntities += w.getEntities().size();
            for (Entity e : w.getEntities()) {
                if (e instanceof Item) totalDropped++;
                else if (e instanceof ExperienceOrb) totalOrbs++;
            }
        }

        int itemsRemoved = 0, orbsRemoved = 0, mobsKilled = 0, chunksUnloaded = 0;

        // Escalation example with high at 75, critical at 90 and low TPS at 18: 80 percent memory
        // at 19 TPS triggers only item and orb cleanup. 80 percent at 17 TPS, or any TPS at 90
        // percent, adds mob limits, chunk unloading and optional GC.
        boolean highMem = memPct >= cfg.highMemoryPercent;
        boolean critMem = memPct >= cfg.criticalMemoryPercent;
        boolean lowTps  = tps1m < cfg.lowTpsThreshold;

        if (highMem || lowTps) {
            itemsRemoved = removeOldDroppedItems(cfg.removeDroppedItemsOlderThanSeconds);
            orbsRemoved  = removeOldXpOrbs(cfg.removeXpOrbsOlderThanSeconds);
        }

        if (critMem || (highMem && lowTps)) {
            mobsKilled = enforceMobLimits();
            if (cfg.unloadUnusedChunks) {
                chunksUnloaded = unloadEmptyChunks();
            }
            if (cfg.allowSystemGc) System.gc();
        }

        // The totals were counted before cleanup, so entities removed in this pass still appear in
        // them.
        lastReport = new OptimizationReport(
            System.currentTimeMillis(),
            usedMb, maxMb, memPct, tps1m, tps5m,
            Bukkit.getOnlinePlayers().size(),
            totalChunks, totalEntities, totalDropped, totalOrbs,
            itemsRemoved, orbsRemoved, mobsKilled, chunksUnloaded
        );

        // Only passes that removed something are logged.
        if (itemsRemoved + orbsRemoved + mobsKilled + chunksUnloaded > 0) {
            log.info("[Optimization] " + lastReport.actionSummary());
        }
    }

    private int removeOldDroppedItems(int olderThanSeconds) {
        int count = 0;
        long threshold = olderThanSeconds * 1000L;
        long now = System.currentTimeMillis();
        int processed = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                // processed counts every item examined, removed or not. Once it reaches batchSize,
                // each world's loop exits at its first entity, so the pass ends.
                if (processed >= cfg.batchSize) break;
                if (!(e instanceof Item item)) continue;
                processed++;
                // Skip items that still have a pickup delay; age is judged by ticksLived
                if (item.getPickupDelay() > 0) continue;
                // Age is in ticks: a 300-second limit removes items that have lived more than 6000
                // ticks.
                if (item.getTicksLived() > olderThanSeconds * 20) {
                    item.remove();
                    count++;
                }
            }
        }
        return count;
    }

    private int removeOldXpOrbs(int olderThanSeconds) {
        int count = 0;
        int processed = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                // The same batch rule as for items applies: the cap counts orbs examined, not orbs
                // removed.
                if (processed >= cfg.batchSize) break;
                if (!(e instanceof ExperienceOrb orb)) continue;
                processed++;
                if (orb.getTicksLived() > olderThanSeconds * 20) { orb.remove(); count++; }
            }
        }
        return count;
    }

    private int enforceMobLimits() {
        int killed = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Chunk chunk : w.getLoadedChunks()) {
                int monsters = 0, animals = 0;
                List<LivingEntity> toKill = new ArrayList<>();
                for (Entity e : chunk.getEntities()) {
                    // Protected entities are neither counted nor removed, so they don't use up a
                    // chunk's cap.
                    if (isSafe(e)) continue;
                    if (e instanceof Monster mob) {
                        monsters++;
                        // Only mobs beyond the cap are queued: with a cap of 10, a chunk holding
                        // 13 unprotected monsters loses the last 3 found.
                        if (monsters > cfg.maxMonstersPerChunk) toKill.add(mob);
                    } else if (e instanceof Animals animal) {
                        animals++;
                        if (animals > cfg.maxAnimalsPerChunk) toKill.add(animal);
                    }
                }
                for (LivingEntity le : toKill) {
                    le.remove(); killed++;
                    // killed is shared across all chunks and worlds, so the whole method stops
                    // once batchSize mobs have been removed.
                    if (killed >= cfg.batchSize) return killed;
                }
            }
        }
        return killed;
    }

    private int unloadEmptyChunks() {
        int count = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Chunk chunk : w.getLoadedChunks()) {
                // Integer division: a batch size of 100 allows 25 unload requests per pass, and a
                // size below 4 allows none.
                if (count >= cfg.batchSize / 4) break; // don't over-unload in one cycle
                // A chunk qualifies only when no player is nearby, no protected entity is inside
                // and it is not force-loaded.
                if (!hasNearbyPlayer(chunk) && !hasImportantEntities(chunk) && !w.isChunkForceLoaded(chunk.getX(), chunk.getZ())) {
                    // unloadChunkRequest asks the server to unload the chunk later rather than at
                    // once, so the count tracks requests made.
                    w.unloadChunkRequest(chunk.getX(), chunk.getZ());
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Named entities, tamed pets, villagers and traders, armor stands, item frames and occupied
     * vehicles count as protected for both mob limits and chunk unloading.
     */
    private boolean isSafe(Entity e) {
        if (e.getCustomName() != null) return true;
        if (e instanceof Tameable t && t.isTamed()) return true;
        if (e instanceof Villager) return true;
        if (e instanceof AbstractVillager) return true;
        if (e instanceof ArmorStand) return true;
        if (e instanceof ItemFrame) return true;
        if (e instanceof Vehicle v && !v.getPassengers().isEmpty()) return true;
        return false;
    }

    private boolean hasNearbyPlayer(Chunk chunk) {
        // Measures from the chunk's centre block: chunk (2, -1) has centre x 40, z -8. A player
        // counts as nearby when within 95 blocks on both axes, a square about six chunks each way.
        int cx = chunk.getX() * 16 + 8, cz = chunk.getZ() * 16 + 8;
        for (Player p : chunk.getWorld().getPlayers()) {
            if (Math.abs(p.getLocation().getBlockX() - cx) < 96 &&
                Math.abs(p.getLocation().getBlockZ() - cz) < 96) return true;
        }
        return false;
    }

    private boolean hasImportantEntities(Chunk chunk) {
        for (Entity e : chunk.getEntities()) if (isSafe(e)) return true;
        return false;
    }

    public void runNow() {
        // Queued onto the main thread for the next tick, so the caller returns before lastReport
        // changes.
        Bukkit.getScheduler().runTask(plugin, this::runCheck);
    }

    /**
     * Takes the same measurements as runCheck with no threshold checks or cleanup, and does not
     * store the result in lastReport. All four action counts are zero.
     */
    public OptimizationReport buildProfile() {
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        long maxMb = rt.maxMemory() / 1048576L;
        double memPct = (double)(rt.totalMemory() - rt.freeMemory()) / rt.maxMemory() * 100.0;
        double[] tps = Bukkit.getServer().getTPS();
        int totalChunks = 0, totalEntities = 0, totalDropped = 0, totalOrbs = 0;
        for (World w : Bukkit.getWorlds()) {
            totalChunks += w.getLoadedChunks().length;
            totalEntities += w.getEntities().size();
            for (Entity e : w.getEntities()) {
                if (e instanceof Item) totalDropped++;
                else if (e instanceof ExperienceOrb) totalOrbs++;
            }
        }
        return new OptimizationReport(System.currentTimeMillis(), usedMb, maxMb, memPct,
            tps[0], tps[1], Bukkit.getOnlinePlayers().size(), totalChunks, totalEntities,
            totalDropped, totalOrbs, 0, 0, 0, 0);
    }
}
