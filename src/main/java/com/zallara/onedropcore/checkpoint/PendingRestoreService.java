package com.zallara.onedropcore.checkpoint;

import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.util.ColorUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Handles the "rollback-when-offline" flow:
 *
 * 1. {@link #queueRestore} — admin queues a rollback for an offline player.
 *    The checkpoint id to apply on next login is persisted in the DB.
 *
 * 2. {@link #applyIfPending} — if a pending restore exists for the joining
 *    player it is cleared and then applied.
 */
public class PendingRestoreService {

    private final ConfigManager cfg;
    private final CheckpointRepository repo;
    private final CheckpointService checkpointService;
    private final Logger log;

    public PendingRestoreService(ConfigManager cfg, CheckpointRepository repo,
                                 CheckpointService checkpointService, Logger log) {
        this.cfg = cfg;
        this.repo = repo;
        this.checkpointService = checkpointService;
        this.log = log;
    }

    /**
     * Store a pending restore for an offline player.
     * No-op if pending restores for offline players are disabled in config.
     *
     * @param playerUuid target player
     * @param checkpointId DB id of the checkpoint to apply on join
     */
    public void queueRestore(UUID playerUuid, long checkpointId) {
        // When disabled, nothing is stored and nothing is logged.
        if (!cfg.pendingRestoreForOffline) return;
        repo.savePendingRestore(playerUuid, checkpointId);
        log.info("[PendingRestore] Queued restore for UUID=" + playerUuid
                + " checkpointId=" + checkpointId);
    }

    /**
     * If a pending restore exists for the player it is removed and applied.
     *
     * @param player the player who just joined
     */
    public void applyIfPending(Player player) {
        // Runs on every join; a player with nothing queued costs one lookup.
        Optional<Long> pending = repo.getPendingRestore(player.getUniqueId());
        if (pending.isEmpty()) return;

        long checkpointId = pending.get();
        // The entry is removed before applying, so a missing checkpoint does not repeat the
        // failure message on every later join.
        repo.deletePendingRestore(player.getUniqueId());

        // Applied by row id. If pruning or deleteAll has since removed that checkpoint,
        // restoreById returns false and the warning branch runs.
        boolean ok = checkpointService.restoreById(player, checkpointId);
        if (ok) {
            player.sendMessage(ColorUtil.color(cfg.messagePrefix
                    + "&aA pending inventory restore was applied on login."));
            log.info("[PendingRestore] Applied restore for "
                    + player.getName() + " (id=" + checkpointId + ")");
        } else {
            player.sendMessage(ColorUtil.color(cfg.messagePrefix
                    + "&cA pending restore was queued but the checkpoint data was not found."));
            log.warning("[PendingRestore] Checkpoint id=" + checkpointId
                    + " not found for " + player.getName());
        }
    }
}
