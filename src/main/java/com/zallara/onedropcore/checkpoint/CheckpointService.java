package com.zallara.onedropcore.checkpoint;

import com.zallara.onedropcore.OneDropCorePlugin;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.util.ColorUtil;
import com.zallara.onedropcore.util.TimeUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Business logic for checkpoint capture, listing, and performing rollbacks.
 */
public class CheckpointService {

    private final OneDropCorePlugin  plugin;
    private final ConfigManager cfg;
    private final CheckpointRepository repo;
    private final Logger log;

    /**
     * Null until start() schedules it, and null again after stop().
     */
    private BukkitTask scheduledTask;

    public CheckpointService(OneDropCorePlugin plugin, ConfigManager cfg,
                             CheckpointRepository repo) {
        this.plugin = plugin;
        this.cfg   = cfg;
        this.repo  = repo;
        this.log   = plugin.getLogger();
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /** Start the automatic periodic checkpoint task (if enabled in config). */
    public void start() {
        if (!cfg.checkpointsEnabled) return;
        // One minute is 60 s × 20 ticks, so 5 minutes gives 6000 ticks. The long factors make the
        // product a long, so large intervals do not overflow int.
        long intervalTicks = cfg.checkpointIntervalMinutes * 60L * 20L;
        // The first run comes one full interval after start, not immediately.
        scheduledTask = Bukkit.getScheduler().runTaskTimer(plugin, this::saveAllOnline,
                intervalTicks, intervalTicks);
        log.info("Checkpoint auto-save scheduled every " + cfg.checkpointIntervalMinutes + " minutes.");
    }

    /** Cancel the repeating task and clean up. */
    public void stop() {
        // The timer is cancelled before the shutdown save, so no timed save follows the final one.
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
        if (cfg.saveOnDisable) {
            log.info("Saving checkpoints for all online players on shutdown...");
            saveAllOnline();
        }
    }

    // ── Capture ───────────────────────────────────────────────────────────────

    /** Save a checkpoint for every currently-online player. */
    public void saveAllOnline() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            saveCheckpoint(p, null);
        }
    }

    /**
     * Capture the player's current state and persist a checkpoint.
     *
     * @param player the player to snapshot
     * @param label  optional user-supplied label (may be null)
     * @return the captured record
     */
    public CheckpointRecord saveCheckpoint(Player player, String label) {
        CheckpointRecord rec = capture(player, label);
        // The repository prunes the player's oldest checkpoints so that the count stays at the
        // configured maximum after this insert.
        repo.save(rec, cfg.maxCheckpointsPerPlayer);
        return rec;
    }

    /** Captures live player state into an unsaved CheckpointRecord. */
    public CheckpointRecord capture(Player player, String label) {
        PlayerInventory inv = player.getInventory();

        // Fall back to 20 HP if the max-health attribute is unavailable
        double maxHp = 20.0;
        // Max health is used only to cap the stored health. If the attribute is absent or the
        // lookup throws, 20 is used.
        try {
            AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
            if (attr != null) maxHp = attr.getValue();
        } catch (Exception ignored) { }

        Location loc = player.getLocation();

        // Inventory contents are cloned. Armor is copied slot by slot into a fresh array, helmet
        // first, to match the order applyCheckpoint reads.
        return new CheckpointRecord(
            0L,
            player.getUniqueId(),
            player.getName(),
            System.currentTimeMillis(),
            label,
            inv.getContents().clone(),
            new ItemStack[]{ inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots() },
            inv.getItemInOffHand(),
            player.getLevel(),
            player.getExp(),
            Math.min(player.getHealth(), maxHp),
            player.getFoodLevel(),
            player.getSaturation(),
            player.getGameMode(),
            player.getWorld().getName(),
            loc.getX(), loc.getY(), loc.getZ(),
            loc.getYaw(), loc.getPitch()
        );
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    public List<CheckpointRecord> getCheckpoints(UUID uuid) {
        return repo.getCheckpoints(uuid, cfg.maxCheckpointsPerPlayer);
    }

    // ── Restore ───────────────────────────────────────────────────────────────

    /**
     * Rollback target to checkpoint at {@code index} (1-based, 1 = newest).
     *
     * @return true if rollback was performed
     */
    public boolean restore(Player admin, Player target,
                           int checkpointIndex) {
        // This is the same newest-first list that listings show, so index 1 always means the
        // newest entry.
        List<CheckpointRecord> records = repo.getCheckpoints(target.getUniqueId(), cfg.maxCheckpointsPerPlayer);
        // A null admin is the console, which gets the same outcome messages.
        CommandSender reply = admin != null ? admin : Bukkit.getConsoleSender();
        if (records.isEmpty()) {
            reply.sendMessage(cfg.prefix()
                    + ColorUtil.color("&cNo checkpoints found for &e" + target.getName() + "&c."));
            return false;
        }
        // Example: index 1 selects records.get(0), the newest. Index 0, or any index past the list
        // size, is rejected.
        int idx = checkpointIndex - 1; // 0-based
        if (idx < 0 || idx >= records.size()) {
            reply.sendMessage(cfg.prefix()
                    + ColorUtil.color("&cCheckpoint index out of range. Max: &e" + records.size()));
            return false;
        }
        // rec is read before the backup is saved. If that save prunes the oldest row, the record
        // already in memory is still the one applied.
        CheckpointRecord rec = records.get(idx);
        // Save a pre-rollback backup of the current state first
        saveCheckpoint(target, "pre_rollback_backup");
        // Apply checkpoint
        applyCheckpoint(target, rec);

        String ts = TimeUtil.format(rec.timestamp);
        reply.sendMessage(cfg.prefix()
                + ColorUtil.color("&aRolled back &e" + target.getName() + " &ato checkpoint #"
                        + checkpointIndex + " (" + ts + ")."));
        target.sendMessage(cfg.prefix()
                + ColorUtil.color("&aYour inventory has been restored to checkpoint #"
                        + checkpointIndex + " (" + ts + ") by an admin."));
        log.info("[Rollback] " + (admin != null ? admin.getName() : "CONSOLE")
                + " rolled back " + target.getName()
                + " to checkpoint #" + checkpointIndex);
        return true;
    }

    /**
     * Apply a stored record by DB id directly to a player (used by pending-restore on join).
     */
    public boolean restoreById(Player target, long checkpointId) {
        // The lookup is by row id rather than list position, so newer checkpoints do not shift
        // which one is applied.
        Optional<CheckpointRecord> opt = repo.getById(checkpointId);
        if (opt.isEmpty()) return false;
        applyCheckpoint(target, opt.get());
        return true;
    }

    /** Apply a checkpoint record to a live player. */
    private void applyCheckpoint(Player player, CheckpointRecord rec) {
        PlayerInventory inv = player.getInventory();
        // Clear & restore main inventory
        inv.clear();
        if (rec.inventory != null) {
            // Only the 36 main slots are written. Armor and offhand are restored from their own
            // fields below.
            for (int i = 0; i < Math.min(rec.inventory.length, 36); i++) {
                inv.setItem(i, rec.inventory[i]);
            }
        }
        // Restore armor
        if (rec.armor != null && rec.armor.length == 4) {
            inv.setHelmet(rec.armor[0]);
            inv.setChestplate(rec.armor[1]);
            inv.setLeggings(rec.armor[2]);
            inv.setBoots(rec.armor[3]);
        }
        // Sub-systems
        inv.setItemInOffHand(rec.offhand);
        player.setLevel(rec.expLevel);
        // Clamped to the 0–1 range that setExp accepts.
        player.setExp(Math.max(0f, Math.min(1f, rec.expProgress)));

        double maxHp = 20.0;
        try {
            AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
            if (attr != null) maxHp = attr.getValue();
        } catch (Exception ignored) { }

        // Bukkit rejects health above the max. The 1.0 floor keeps a restore from leaving the
        // player at zero health.
        player.setHealth(Math.max(1.0, Math.min(rec.health, maxHp)));
        // Food is kept within 0–20; saturation only has a lower bound.
        player.setFoodLevel(Math.max(0, Math.min(20, rec.foodLevel)));
        player.setSaturation(Math.max(0f, rec.saturation));

        if (cfg.restoreGamemode) {
            // A record without a game mode falls back to survival.
            player.setGameMode(rec.gameMode != null ? rec.gameMode : GameMode.SURVIVAL);
        }

        if (cfg.restoreLocation && rec.worldName != null) {
            // If the world is not loaded, the teleport is skipped and the rest of the state is
            // still applied.
            World world = Bukkit.getWorld(rec.worldName);
            if (world != null) {
                player.teleport(new Location(world, rec.locX, rec.locY, rec.locZ,
                        rec.locYaw, rec.locPitch));
            }
        }

        // Pushes the changed slots to the client.
        player.updateInventory();
    }
}
