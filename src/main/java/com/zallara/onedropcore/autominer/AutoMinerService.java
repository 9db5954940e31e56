/*
 * Tracks per-player AutoMiner state and starts at most one AutoMinerTask per player when a toggled
 * player breaks a block. onBlockBreak passes through the config, toggle, recursion-guard, cooldown
 * and running-task checks. It then collects target locations with a breadth-first vein scan or a
 * directional tunnel scan and schedules the task to run every tick. The task calls markAutomining
 * and unmarkAutomining around each break it performs, and calls taskFinished when done, which
 * frees the player's slot and starts the cooldown. All state lives in concurrent maps and sets
 * keyed by player UUID.
 */
package com.zallara.onedropcore.autominer;

import com.zallara.onedropcore.OneDropCorePlugin;
import com.zallara.onedropcore.config.ConfigManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Manages AutoMiner state for all players.
 *
 * Responsibilities:
 *  - Per-player toggle state
 *  - Per-player mode state
 *  - Active task registry
 *  - Cooldown tracking
 *
 * Safety contract:
 *  - automining Set prevents BlockBreakEvent recursion
 */
public class AutoMinerService {

    private final OneDropCorePlugin plugin;
    private final ConfigManager cfg;
    private final Logger log;

    // ── State ──
    private final Set<UUID>                     toggled      = ConcurrentHashMap.newKeySet();
    /**
     * Filled lazily: a player without an entry gets the configured default through getMode.
     */
    private final Map<UUID, AutoMinerMode>      modes        = new ConcurrentHashMap<>();
    /**
     * Holds at most one running task per player; onBlockBreak refuses to start another while an
     * entry exists, and stopTask or taskFinished removes it.
     */
    private final Map<UUID, AutoMinerTask>      activeTasks  = new ConcurrentHashMap<>();
    /** Players whose block breaks are currently being performed by an AutoMiner task. */
    private final Set<UUID>  automining      = ConcurrentHashMap.newKeySet();
    /**
     * Millisecond time at which each player's last task finished; only taskFinished writes it.
     */
    private final Map<UUID, Long>               cooldowns    = new ConcurrentHashMap<>();

    /**
     * The six axis-aligned neighbours followed by the vein flood-fill; diagonal blocks are never
     * reached.
     */
    private static final BlockFace[] FACES = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
            BlockFace.WEST,  BlockFace.UP,    BlockFace.DOWN
    };

    public AutoMinerService(OneDropCorePlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg    = cfg;
        this.log    = plugin.getLogger();
    }

    // ────────────────────────────────────────────────────
    //  Toggle
    // ────────────────────────────────────────────────────

    public boolean isToggled(Player player) {
        return toggled.contains(player.getUniqueId());
    }

    /**
     * Toggles AutoMiner for the player.
     * @return New state (true = now enabled).
     */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (toggled.contains(id)) {
            toggled.remove(id);
            // Turning off also cancels any running task, without recording a cooldown.
            stopTask(id);
            return false;
        } else {
            toggled.add(id);
            // Fills only a missing mode, so a mode chosen earlier with setMode survives toggling
            // off and on.
            if (!modes.containsKey(id)) {
                modes.put(id, AutoMinerMode.fromString(cfg.autoMinerDefaultMode));
            }
            return true;
        }
    }

    public void setMode(Player player, AutoMinerMode mode) {
        modes.put(player.getUniqueId(), mode);
    }

    public AutoMinerMode getMode(Player player) {
        // The default string is parsed on every lookup, so a changed default applies to every
        // player who never chose a mode.
        return modes.getOrDefault(player.getUniqueId(),
                AutoMinerMode.fromString(cfg.autoMinerDefaultMode));
    }

    /** Clears all AutoMiner state for the player. */
    public void removePlayer(UUID uuid) {
        toggled.remove(uuid);
        modes.remove(uuid);
        cooldowns.remove(uuid);
        // stopTask cancels without calling taskFinished, so no new cooldown is written after the
        // old one was removed.
        stopTask(uuid);
    }

    // ────────────────────────────────────────────────────
    //  Trigger
    // ────────────────────────────────────────────────────

    /**
     * Attempts to start an AutoMiner vein/tunnel from {@code block}.
     * Caller must guarantee {@code player} is non-null.
     */
    public void onBlockBreak(Player player, Block block) {
        if (!cfg.autoMinerEnabled)    return;
        if (!isToggled(player))       return;
        // Breaks performed by the player's own running task are flagged in automining, so if they
        // reach this method they return before starting a nested activation.
        if (isAutomining(player.getUniqueId())) return;

        UUID id = player.getUniqueId();

        // Cooldown check
        long now = System.currentTimeMillis();
        Long lastDone = cooldowns.get(id);
        // Measured from the end of the previous task. With autoMinerCooldownSeconds 5 the limit is
        // 5000 ms, so a break 3200 ms after taskFinished returns here; the 1000L keeps the product
        // in long arithmetic.
        if (lastDone != null && now - lastDone < cfg.autoMinerCooldownSeconds * 1000L) return;

        // Already running?
        if (activeTasks.containsKey(id)) return;

        AutoMinerMode mode = getMode(player);
        List<Location> blocksToMine;

        // TUNNEL is used only when autoMinerAllowTunnel is set; otherwise the else branch runs the
        // same vein scan as VEIN.
        if (mode == AutoMinerMode.VEIN) {
            blocksToMine = findVein(block, cfg.autoMinerMaxBlocksPerActivation);
        } else if (mode == AutoMinerMode.TUNNEL && cfg.autoMinerAllowTunnel) {
            blocksToMine = findTunnel(player, block, cfg.autoMinerTunnelRadius, cfg.autoMinerTunnelHeight);
        } else {
            // Fallback to vein
            blocksToMine = findVein(block, cfg.autoMinerMaxBlocksPerActivation);
        }

        if (blocksToMine.isEmpty()) return;

        // Only VEIN passes the broken block's material, so the task can skip blocks whose material
        // changed since the scan; a TUNNEL-mode task gets null and does no material check.
        Material target = mode == AutoMinerMode.VEIN ? block.getType() : null;

        AutoMinerTask task = new AutoMinerTask(this, player, cfg, log, blocksToMine, target, mode);
        // Registered before scheduling, so a second break in the same tick finds the entry and
        // returns at the running-task check.
        activeTasks.put(id, task);
        // First run one tick from now, then every tick until the task cancels itself.
        task.runTaskTimer(plugin, 1L, 1L);
    }

    // ────────────────────────────────────────────────────
    //  Vein scan – BFS flood-fill
    // ────────────────────────────────────────────────────

    private List<Location> findVein(Block origin, int maxBlocks) {
        Material target = origin.getType();
        // A blacklisted origin yields an empty list, which makes onBlockBreak return without
        // creating a task.
        if (cfg.autoMinerBlacklist.contains(target)) return Collections.emptyList();

        List<Location> result  = new ArrayList<>();
        Set<Location>  visited = new HashSet<>();
        Queue<Block>   bfsQueue = new ArrayDeque<>();

        bfsQueue.add(origin);
        // The origin is marked visited but never added to the result, so only neighbours count.
        // With maxBlocks 3 and a straight line of five matching blocks east of the origin, the
        // result is the next three blocks along that line.
        visited.add(origin.getLocation());

        // Ends once maxBlocks locations are collected or the connected region of the target
        // material is exhausted.
        while (!bfsQueue.isEmpty() && result.size() < maxBlocks) {
            Block current = bfsQueue.poll();
            for (BlockFace face : FACES) {
                Block neighbour = current.getRelative(face);
                Location loc = neighbour.getLocation();
                if (visited.contains(loc)) continue;
                // Marked visited even when the material differs, so each non-matching block is
                // examined only once.
                visited.add(loc);
                if (neighbour.getType() != target) continue;
                if (cfg.autoMinerBlacklist.contains(neighbour.getType())) continue;
                result.add(loc);
                bfsQueue.add(neighbour);
                // Leaves the face loop as soon as the list is full; the while condition then ends
                // the scan.
                if (result.size() >= maxBlocks) break;
            }
        }
        return result;
    }

    // ────────────────────────────────────────────────────
    //  Tunnel scan
    // ────────────────────────────────────────────────────

    private List<Location> findTunnel(Player player, Block origin, int radius, int height) {
        List<Location> result = new ArrayList<>();
        // NORTH and SOUTH step along z, EAST steps along +x, and any other facing steps along -x.
        BlockFace direction = player.getFacing();

        Location center = origin.getLocation();
        // Slices ahead of the origin are counted by integer division, plus one. With a maximum of
        // 64, height 3 and radius 1, each slice holds 9 positions, giving 64 / 9 + 1 = 8 slices;
        // height must be at least 1 because it is a factor of the divisor.
        for (int dist = 1; dist <= cfg.autoMinerMaxBlocksPerActivation / (height * (radius * 2 + 1)) + 1; dist++) {
            // Rows start at the origin's level and rise; the origin's own slice is never scanned
            // because dist starts at 1.
            for (int h = 0; h < height; h++) {
                // r spans the tunnel width, applied to x when moving along z and to z when moving
                // along x.
                for (int r = -radius; r <= radius; r++) {
                    Location loc;
                    if (direction == BlockFace.NORTH || direction == BlockFace.SOUTH) {
                        int dz = direction == BlockFace.NORTH ? -dist : dist;
                        loc = center.clone().add(r, h, dz);
                    } else {
                        int dx = direction == BlockFace.EAST ? dist : -dist;
                        loc = center.clone().add(dx, h, r);
                    }
                    Block b = loc.getBlock();
                    // Keeps only solid, non-air blocks outside the blacklist; liquids and other
                    // non-solid blocks stay in place.
                    if (!b.getType().isAir() && !cfg.autoMinerBlacklist.contains(b.getType())
                            && b.getType().isSolid()) {
                        result.add(loc);
                    }
                    // Checked after every position, so the list never exceeds
                    // autoMinerMaxBlocksPerActivation even when the last slice is only partly
                    // scanned.
                    if (result.size() >= cfg.autoMinerMaxBlocksPerActivation) return result;
                }
            }
        }
        return result;
    }

    // ────────────────────────────────────────────────────
    //  Task lifecycle
    // ────────────────────────────────────────────────────

    /** Marks a player as actively mining to prevent BlockBreakEvent recursion. */
    void markAutomining(UUID id)   { automining.add(id); }
    /**
     * Package-private, so these guard methods are visible only within this package.
     */
    void unmarkAutomining(UUID id) { automining.remove(id); }
    boolean isAutomining(UUID id)  { return automining.contains(id); }

    /** Called by AutoMinerTask when it finishes. */
    void taskFinished(UUID id) {
        activeTasks.remove(id);
        // Removing the entry lets a later break start a new task, and this timestamp starts the
        // cooldown checked in onBlockBreak.
        cooldowns.put(id, System.currentTimeMillis());
    }

    /** Stops and cancels a running task for a player. */
    public void stopTask(UUID id) {
        AutoMinerTask task = activeTasks.remove(id);
        // The cancel check lets this run even after the task has already cancelled itself.
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    /** Stops all active mining tasks and clears all toggles (called on plugin disable). */
    public void stopAll() {
        // stopTask removes entries while this loop walks the keys; the concurrent map's iterator
        // tolerates that.
        for (UUID id : activeTasks.keySet()) {
            stopTask(id);
        }
        // Modes and cooldowns are kept; only tasks and toggles are cleared.
        toggled.clear();
    }

    public boolean hasActiveTask(Player player) {
        return activeTasks.containsKey(player.getUniqueId());
    }
}
