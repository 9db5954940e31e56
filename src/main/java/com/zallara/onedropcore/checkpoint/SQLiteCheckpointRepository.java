/*
 * Stores checkpoint snapshots and queued offline restores in a SQLite file through one JDBC
 * connection opened in the constructor. save trims a player's oldest rows and then inserts the new
 * snapshot, with item arrays turned into text by ItemSerializationUtil. getCheckpoints and getById
 * rebuild records through mapRow. No method lets an SQLException escape: writes only log it, and
 * reads log it and return an empty list or Optional, so callers cannot tell a failure from "no
 * data". close ends the connection, and later calls fail and are logged.
 */
package com.zallara.onedropcore.checkpoint;

import com.zallara.onedropcore.util.ItemSerializationUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;

/**
 * SQLite-backed {@link CheckpointRepository}.
 *
 * Uses a single connection opened at construction; all public methods are
 * synchronized on this instance.
 */
public class SQLiteCheckpointRepository implements CheckpointRepository {

    /**
     * Shared by every method; because the public methods synchronize on this instance, calls never
     * overlap on the connection.
     */
    private Connection conn;
    private final Logger log;

    public SQLiteCheckpointRepository(File dbFile, Logger log) throws SQLException {
        this.log = log;
        try {
            // Loading the driver class registers it with DriverManager so the jdbc:sqlite URL
            // below resolves; a missing driver reaches the caller as an SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found", e);
        }
        // SQLite creates the database file itself but not missing directories, so they are made
        // first.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        // Each statement commits on its own, so the prune and the insert in save are separate
        // commits.
        conn.setAutoCommit(true);
        // Tables must exist before any query runs; IF NOT EXISTS makes reopening an existing file
        // harmless and leaves existing columns as they are.
        initSchema();
    }

    // ── Schema ─────────────────────────────────────────────────────────────────

    private static final String CREATE_CHECKPOINTS = """
            CREATE TABLE IF NOT EXISTS checkpoints (
                id          INTEGER PRIMARY KEY AUTOINCREMENT,
                player_uuid TEXT    NOT NULL,
                player_name TEXT    NOT NULL,
                timestamp   INTEGER NOT NULL,
                label       TEXT,
                inventory   TEXT,
                armor       TEXT,
                offhand     TEXT,
                exp_level   INTEGER NOT NULL DEFAULT 0,
                exp_progress REAL   NOT NULL DEFAULT 0.0,
                health      REAL    NOT NULL DEFAULT 20.0,
                food_level  INTEGER NOT NULL DEFAULT 20,
                saturation  REAL    NOT NULL DEFAULT 5.0,
                game_mode   TEXT    NOT NULL DEFAULT 'SURVIVAL',
                world_name  TEXT,
                loc_x       REAL,
                loc_y       REAL,
                loc_z       REAL,
                loc_yaw     REAL,
                loc_pitch   REAL
            );
            """;

    /**
     * The player_uuid primary key allows at most one queued restore per player. checkpoint_id has
     * no foreign key, so it can point at a row that has since been pruned.
     */
    private static final String CREATE_PENDING = """
            CREATE TABLE IF NOT EXISTS pending_restores (
                player_uuid  TEXT    PRIMARY KEY,
                checkpoint_id INTEGER NOT NULL
            );
            """;

    private void initSchema() throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute(CREATE_CHECKPOINTS);
            s.execute(CREATE_PENDING);
        }
    }

    // ── CheckpointRepository ───────────────────────────────────────────────────

    @Override
    public synchronized void save(CheckpointRecord record, int maxPerPlayer) {
        try {
            // Prune oldest records beyond the limit BEFORE inserting
            pruneOldest(record.playerUuid, maxPerPlayer - 1);

            // id is left out so AUTOINCREMENT assigns it; the passed record is immutable and keeps
            // its id of 0.
            String sql = """
                    INSERT INTO checkpoints
                    (player_uuid,player_name,timestamp,label,inventory,armor,offhand,
                     exp_level,exp_progress,health,food_level,saturation,game_mode,
                     world_name,loc_x,loc_y,loc_z,loc_yaw,loc_pitch)
                    VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    """;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // UUIDs are stored as their string form, which every lookup here also binds.
                ps.setString(1,  record.playerUuid.toString());
                ps.setString(2,  record.playerName);
                ps.setLong(3,    record.timestamp);
                ps.setString(4,  record.label);
                // Nulls inside the inventory array are empty slots; the armor array keeps its
                // helmet-to-boots order as one serialized value.
                ps.setString(5,  ItemSerializationUtil.serialize(record.inventory, log));
                ps.setString(6,  ItemSerializationUtil.serialize(record.armor, log));
                ps.setString(7,  ItemSerializationUtil.serializeSingle(record.offhand, log));
                ps.setInt(8,     record.expLevel);
                ps.setFloat(9,   record.expProgress);
                ps.setDouble(10, record.health);
                ps.setInt(11,    record.foodLevel);
                ps.setFloat(12,  record.saturation);
                // The enum name is stored as text; mapRow turns it back with valueOf.
                ps.setString(13, record.gameMode.name());
                ps.setString(14, record.worldName);
                ps.setDouble(15, record.locX);
                ps.setDouble(16, record.locY);
                ps.setDouble(17, record.locZ);
                ps.setFloat(18,  record.locYaw);
                ps.setFloat(19,  record.locPitch);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            // The error is only logged, so the caller still gets its record back. Rows already
            // deleted by pruning stay deleted because of auto-commit.
            log.severe("[CheckpointDB] Failed to save checkpoint for "
                    + record.playerName + ": " + e.getMessage());
        }
    }

    /**
     * Deletes enough of the oldest rows to leave at most keepMax. For example, with maxPerPlayer
     * 10 and 12 stored rows, keepMax is 9 and 3 rows go, so the insert brings the count to 10.
     * With maxPerPlayer 0, keepMax is -1, so every row is deleted and only the new one remains.
     */
    private void pruneOldest(UUID uuid, int keepMax) throws SQLException {
        // Count existing records
        String countSql = "SELECT COUNT(*) FROM checkpoints WHERE player_uuid = ?";
        try (PreparedStatement ps = conn.prepareStatement(countSql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so this return does not happen in normal use.
                if (!rs.next()) return;
                int count = rs.getInt(1);
                if (count <= keepMax) return;
                int toDelete = count - keepMax;
                // Timestamp ascending selects the oldest rows; the order among rows with equal
                // timestamps is unspecified.
                String deleteSql = """
                        DELETE FROM checkpoints WHERE id IN (
                            SELECT id FROM checkpoints WHERE player_uuid = ?
                            ORDER BY timestamp ASC LIMIT ?
                        )
                        """;
                try (PreparedStatement del = conn.prepareStatement(deleteSql)) {
                    del.setString(1, uuid.toString());
                    del.setInt(2, toDelete);
                    del.executeUpdate();
                }
            }
        }
    }

    @Override
    public synchronized List<CheckpointRecord> getCheckpoints(UUID playerUuid, int limit) {
        // Rows come back newest first, at most limit of them; an empty list means no rows or a
        // logged error.
        List<CheckpointRecord> result = new ArrayList<>();
        String sql = """
                SELECT * FROM checkpoints WHERE player_uuid = ?
                ORDER BY timestamp DESC LIMIT ?
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(mapRow(rs));
            }
        } catch (SQLException e) {
            log.severe("[CheckpointDB] Failed to list checkpoints: " + e.getMessage());
        }
        return result;
    }

    @Override
    public synchronized Optional<CheckpointRecord> getById(long id) {
        String sql = "SELECT * FROM checkpoints WHERE id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // id is the primary key, so at most one row can match.
                if (rs.next()) return Optional.of(mapRow(rs));
            }
        } catch (SQLException e) {
            log.severe("[CheckpointDB] getById failed: " + e.getMessage());
        }
        return Optional.empty();
    }

    @Override
    public synchronized void deleteAll(UUID playerUuid) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM checkpoints WHERE player_uuid = ?")) {
            ps.setString(1, playerUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.severe("[CheckpointDB] deleteAll failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void savePendingRestore(UUID playerUuid, long checkpointId) {
        // Queuing again for the same player replaces the earlier checkpoint id, so the most recent
        // request wins.
        String sql = """
                INSERT OR REPLACE INTO pending_restores (player_uuid, checkpoint_id)
                VALUES (?, ?)
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setLong(2,   checkpointId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.severe("[CheckpointDB] savePendingRestore failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized Optional<Long> getPendingRestore(UUID playerUuid) {
        String sql = "SELECT checkpoint_id FROM pending_restores WHERE player_uuid = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(rs.getLong(1));
            }
        } catch (SQLException e) {
            log.severe("[CheckpointDB] getPendingRestore failed: " + e.getMessage());
        }
        return Optional.empty();
    }

    @Override
    public synchronized void deletePendingRestore(UUID playerUuid) {
        // Deleting when nothing is queued affects no rows and is not an error.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM pending_restores WHERE player_uuid = ?")) {
            ps.setString(1, playerUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.severe("[CheckpointDB] deletePendingRestore failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        try {
            // Checking isClosed makes a second close a no-op.
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException e) {
            log.warning("[CheckpointDB] Error closing connection: " + e.getMessage());
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private CheckpointRecord mapRow(ResultSet rs) throws SQLException {
        GameMode gm;
        try {
            // A NULL or unrecognised mode name makes valueOf throw, and the catch falls back to
            // SURVIVAL.
            gm = GameMode.valueOf(rs.getString("game_mode"));
        } catch (Exception e) {
            gm = GameMode.SURVIVAL;
        }
        ItemStack[] inv   = ItemSerializationUtil.deserialize(rs.getString("inventory"), log);
        ItemStack[] armor = ItemSerializationUtil.deserialize(rs.getString("armor"), log);
        ItemStack  offhand = ItemSerializationUtil.deserializeSingle(rs.getString("offhand"), log);

        // JDBC getDouble and getFloat return 0 for SQL NULL, so rows with no location load at
        // 0,0,0 with zero yaw and pitch.
        return new CheckpointRecord(
            rs.getLong("id"),
            UUID.fromString(rs.getString("player_uuid")),
            rs.getString("player_name"),
            rs.getLong("timestamp"),
            rs.getString("label"),
            inv, armor, offhand,
            rs.getInt("exp_level"),
            rs.getFloat("exp_progress"),
            rs.getDouble("health"),
            rs.getInt("food_level"),
            rs.getFloat("saturation"),
            gm,
            rs.getString("world_name"),
            rs.getDouble("loc_x"),
            rs.getDouble("loc_y"),
            rs.getDouble("loc_z"),
            rs.getFloat("loc_yaw"),
            rs.getFloat("loc_pitch")
        );
    }
}
