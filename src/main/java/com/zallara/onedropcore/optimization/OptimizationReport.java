/*
 * Holds one immutable sample of server health (memory, TPS, players, chunks, entity counts) and
 * how many items, orbs, mobs and chunks a cleanup pass removed. Each half renders as one line of
 * text. The optimization service fills both halves, and a profile taken without cleanup carries
 * zero for all four action counts.
 */
package com.zallara.onedropcore.optimization;

public final class OptimizationReport {

    public final long timestamp;
    public final long usedMemoryMb;
    public final long maxMemoryMb;
    /**
     * A percentage on a 0–100 scale of used heap over maximum heap, not a 0–1 fraction.
     */
    public final double memoryPercent;
    /**
     * Server ticks-per-second averaged over the last one and five minutes.
     */
    public final double tps1m;
    public final double tps5m;
    public final int onlinePlayers;
    public final int loadedChunks;
    public final int totalEntities;
    public final int droppedItems;
    public final int xpOrbs;
    public final int itemsRemoved;
    public final int orbsRemoved;
    public final int mobsKilled;
    public final int chunksUnloaded;

    public OptimizationReport(long timestamp, long usedMb, long maxMb, double memPct,
                               double tps1m, double tps5m, int players, int chunks,
                               int entities, int dropped, int xp,
                               int itemsRemoved, int orbsRemoved, int mobsKilled,
                               int chunksUnloaded) {
        this.timestamp = timestamp;
        this.usedMemoryMb = usedMb;
        this.maxMemoryMb = maxMb;
        this.memoryPercent = memPct;
        this.tps1m = tps1m;
        this.tps5m = tps5m;
        this.onlinePlayers = players;
        this.loadedChunks = chunks;
        this.totalEntities = entities;
        this.droppedItems = dropped;
        this.xpOrbs = xp;
        this.itemsRemoved = itemsRemoved;
        this.orbsRemoved = orbsRemoved;
        this.mobsKilled = mobsKilled;
        this.chunksUnloaded = chunksUnloaded;
    }

    /**
     * Memory percent and both TPS values print with one decimal, and the doubled percent sign
     * prints as a literal one, e.g. "RAM: 3072MB/4096MB (75.0%) | TPS: 19.8/20.0 | ...".
     */
    public String summary() {
        return String.format(
            "RAM: %dMB/%dMB (%.1f%%) | TPS: %.1f/%.1f | Players: %d | Chunks: %d | Entities: %d | Dropped: %d | XP: %d",
            usedMemoryMb, maxMemoryMb, memoryPercent,
            tps1m, tps5m, onlinePlayers, loadedChunks,
            totalEntities, droppedItems, xpOrbs
        );
    }

    public String actionSummary() {
        // The fixed message appears only when all four counts are zero. Otherwise, e.g. 5 items
        // and 2 orbs print as "Cleaned: 5 items, 2 XP orbs, 0 mobs, 0 chunks".
        if (itemsRemoved + orbsRemoved + mobsKilled + chunksUnloaded == 0) {
            return "No cleanup actions taken.";
        }
        return String.format(
            "Cleaned: %d items, %d XP orbs, %d mobs, %d chunks",
            itemsRemoved, orbsRemoved, mobsKilled, chunksUnloaded
        );
    }
}
