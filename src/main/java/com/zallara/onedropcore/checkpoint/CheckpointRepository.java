package com.zallara.onedropcore.checkpoint;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Storage contract for checkpoint persistence.
 *
 * All methods are synchronous.
 */
public interface CheckpointRepository {

    // ── Checkpoint CRUD ────────────────────────────────────────────────────────

    /** Persist a new checkpoint for the given record's player. */
    void save(CheckpointRecord record, int maxPerPlayer);

    /**
     * Return up to {@code limit} most-recent checkpoints for the given player,
     * ordered newest-first (index 0 = newest, index N = oldest).
     */
    List<CheckpointRecord> getCheckpoints(UUID playerUuid, int limit);

    /** Load a single checkpoint by its auto-increment ID. */
    Optional<CheckpointRecord> getById(long id);

    /** Delete all checkpoints owned by the player. */
    void deleteAll(UUID playerUuid);

    // ── Offline pending-restore ────────────────────────────────────────────────

    void savePendingRestore(UUID playerUuid, long checkpointId);
    /**
     * Empty when nothing is queued for the player. The SQLite store keeps at most one id per
     * player, the most recently queued.
     */
    Optional<Long> getPendingRestore(UUID playerUuid);
    /**
     * Callers remove the entry before applying it, so a restore whose checkpoint is gone is not
     * retried.
     */
    void deletePendingRestore(UUID playerUuid);

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    void close();
}
