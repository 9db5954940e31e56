package com.zallara.onedropcore.checkpoint;

import com.zallara.onedropcore.util.TimeUtil;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;

/**
 * Immutable value object representing a single checkpoint snapshot.
 *
 * The repository is responsible for serialising the item data to/from storage.
 */
public final class CheckpointRecord {

    // ── Identity ──────────────────────────────────────────────────────────────
    public final long   id;           // DB primary key (0 = not yet persisted)
    /**
     * Row ids come from storage; capture() passes 0 for a record that has not been saved yet.
     */
    public final UUID   playerUuid;
    public final String playerName;   // denormalised for display convenience

    // ── Snapshot data ─────────────────────────────────────────────────────────
    public final long            timestamp;         // epoch millis
    public final String          label;             // optional human label
    public final ItemStack[]     inventory;         // inventory contents (may contain nulls)
    /**
     * Restore only reads this when it has exactly four entries, in this order.
     */
    public final ItemStack[]     armor;             // [helmet, chestplate, leggings, boots]
    public final ItemStack       offhand;           // may be null
    public final int             expLevel;
    /**
     * Values outside this range are clamped when the record is applied.
     */
    public final float           expProgress;       // 0.0f – 1.0f
    /**
     * This is capped at the player's max health at capture time. Restore clamps it again and keeps
     * it at least 1.0.
     */
    public final double          health;
    public final int             foodLevel;
    public final float           saturation;
    public final GameMode        gameMode;
    /**
     * When this is null, or the world is not loaded at restore time, the player is not teleported.
     */
    public final String          worldName;         // may be null
    public final double          locX, locY, locZ;
    public final float           locYaw, locPitch;

    public CheckpointRecord(
            long id,
            UUID playerUuid,
            String playerName,
            long timestamp,
            String label,
            ItemStack[] inventory,
            ItemStack[] armor,
            ItemStack offhand,
            int expLevel,
            float expProgress,
            double health,
            int foodLevel,
            float saturation,
            GameMode gameMode,
            String worldName,
            double locX, double locY, double locZ,
            float locYaw, float locPitch) {

        this.id          = id;
        this.playerUuid  = playerUuid;
        this.playerName  = playerName;
        this.timestamp   = timestamp;
        this.label       = label;
        // The arrays are stored as passed, not copied. capture() hands in a clone of the live
        // contents array.
        this.inventory   = inventory;
        this.armor       = armor;
        this.offhand     = offhand;
        this.expLevel    = expLevel;
        this.expProgress = expProgress;
        this.health      = health;
        this.foodLevel   = foodLevel;
        this.saturation  = saturation;
        this.gameMode    = gameMode;
        this.worldName   = worldName;
        this.locX        = locX;
        this.locY        = locY;
        this.locZ        = locZ;
        this.locYaw      = locYaw;
        this.locPitch    = locPitch;
    }

    /** Returns a short one-line display string used in GUI / chat listings. */
    public String displayName() {
        // An empty label counts as absent, so listings fall back to the capture time.
        if (label != null && !label.isEmpty()) return label;
        return TimeUtil.format(timestamp);
    }
}
