/*
 * Ties the player lifecycle to the plugin's per-player services. On join, any pending restore is
 * applied and the inventory snapshot is refreshed. On quit, a checkpoint may be saved before
 * per-player state in the auto-miner, auto-tools and snapshot services is dropped. On death, only
 * the auto-miner task stops. Each handler runs at MONITOR priority, after other plugins' handlers
 * for the same event.
 */
package com.zallara.onedropcore.listeners;

import com.zallara.onedropcore.autominer.AutoMinerService;
import com.zallara.onedropcore.autotools.AutoToolsService;
import com.zallara.onedropcore.checkpoint.CheckpointService;
import com.zallara.onedropcore.checkpoint.PendingRestoreService;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.web.InventorySnapshotService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final ConfigManager cfg;
    private final CheckpointService checkpoints;
    private final PendingRestoreService pendingRestore;
    private final InventorySnapshotService snapshots;
    private final AutoMinerService autoMiner;
    private final AutoToolsService autoTools;

    public PlayerListener(ConfigManager cfg, CheckpointService checkpoints,
                          PendingRestoreService pendingRestore,
                          InventorySnapshotService snapshots,
                          AutoMinerService autoMiner,
                          AutoToolsService autoTools) {
        this.cfg = cfg;
        this.checkpoints = checkpoints;
        this.pendingRestore = pendingRestore;
        this.snapshots = snapshots;
        this.autoMiner = autoMiner;
        this.autoTools = autoTools;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Apply any pending restore from previous session
        pendingRestore.applyIfPending(player);
        // Refresh inventory snapshot
        snapshots.refreshPlayer(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Both config flags must be set, and the checkpoint is written before the services below
        // drop this player's state.
        if (cfg.saveOnQuit && cfg.checkpointsEnabled) {
            // Save a checkpoint on quit
            checkpoints.saveCheckpoint(player, null);
        }
        // State in these three services is keyed by UUID and cleared here so none of it lingers
        // after the player leaves.
        autoMiner.removePlayer(player.getUniqueId());
        autoTools.disable(player.getUniqueId());
        snapshots.removePlayer(player.getUniqueId());
    }

    /**
     * Death only stops the running auto-miner task. Unlike quit, the player's auto-miner entry and
     * auto-tools toggle are kept.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // Stop auto-miner on death
        autoMiner.stopTask(event.getEntity().getUniqueId());
    }
}
