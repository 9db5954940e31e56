package com.zallara.onedropcore.web;

import com.zallara.onedropcore.OneDropCorePlugin;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.web.dto.PlayerSnapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Maintains an in-memory cache of player inventory snapshots.
 *
 * <p>On start, a repeating task refreshes all online players every
 * {@link ConfigManager#webRefreshSeconds} seconds. Single players can
 * also be refreshed or removed on demand.
 */
public class InventorySnapshotService {

    /** player UUID → last snapshot */
    private final Map<UUID, PlayerSnapshot> cache = new ConcurrentHashMap<>();

    private final OneDropCorePlugin plugin;
    private final ConfigManager     cfg;

    /**
     * Null whenever the repeating task is not running.
     */
    private BukkitTask updateTask;

    public InventorySnapshotService(OneDropCorePlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg    = cfg;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Starts the background repeat-task that refreshes inventory data.
     */
    public void start() {
        // Minecraft runs 20 ticks per second, so 5 seconds gives 100 ticks; the long factor keeps
        // large settings from overflowing int.
        long intervalTicks = cfg.webRefreshSeconds * 20L;
        // Warm up after 2 seconds, then repeat at configured interval
        updateTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::refresh, 40L, intervalTicks);
    }

    /**
     * Cancels the repeat-task and clears the in-memory cache.
     */
    public void stop() {
        // The null check lets stop run before start, or twice, without error.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        cache.clear();
    }

    // ── Updates ───────────────────────────────────────────────────────────────

    /**
     * Takes a fresh snapshot of every online player and replaces the cache.
     * Offline players are removed.
     */
    private void refresh() {
        // Online players are written before the prune, so the retain step removes only entries
        // whose players have left; runTaskTimer runs this on the main server thread.
        for (Player p : Bukkit.getOnlinePlayers()) {
            cache.put(p.getUniqueId(), PlayerSnapshot.of(p));
        }
        // Remove players who are no longer online
        cache.keySet().retainAll(
                Bukkit.getOnlinePlayers().stream()
                      .map(OfflinePlayer::getUniqueId)
                      .collect(Collectors.toSet()));
    }

    /**
     * Immediately refreshes a single player (e.g. on join).
     *
     * @param player the player to snapshot
     */
    public void refreshPlayer(Player player) {
        // Overwrites any existing entry; the next scheduled refresh replaces it again.
        cache.put(player.getUniqueId(), PlayerSnapshot.of(player));
    }

    /**
     * Removes a player from the cache (e.g. on quit).
     *
     * @param uuid player UUID
     */
    public void removePlayer(UUID uuid) {
        cache.remove(uuid);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /** @return unmodifiable view of the current cache */
    public Collection<PlayerSnapshot> getAllSnapshots() {
        // The view is live, so later refreshes show through, and callers cannot change the cache
        // through it.
        return Collections.unmodifiableCollection(cache.values());
    }

    /**
     * Returns the snapshot for a specific player UUID.
     *
     * @param uuid player UUID
     * @return snapshot, or empty Optional if not found
     */
    public Optional<PlayerSnapshot> getSnapshot(UUID uuid) {
        // A null UUID throws, since ConcurrentHashMap rejects null keys.
        return Optional.ofNullable(cache.get(uuid));
    }

    /**
     * Looks up a snapshot by case-insensitive player name.
     *
     * @param name player name
     * @return snapshot, or empty Optional
     */
    public Optional<PlayerSnapshot> getSnapshotByName(String name) {
        // Linear scan over all snapshots; if two names match ignoring case, which one is returned
        // is undefined, and a null name matches none.
        return cache.values().stream()
                .filter(s -> s.name.equalsIgnoreCase(name))
                .findFirst();
    }
}
