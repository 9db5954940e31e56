/*
 * Reads config.yml into public fields grouped by feature, so other classes read settings as plain
 * field accesses instead of querying the configuration. load writes the bundled default file if
 * none exists and then parses; reload only re-reads and parses. Both end in parseAll, which
 * overwrites every field with the stored value, or with a built-in default when the key is absent.
 * Code holding this instance sees the new values after a reload. The message prefix is stored raw
 * and colorized on each request.
 */
package com.zallara.onedropcore.config;

import com.zallara.onedropcore.OneDropCorePlugin;
import com.zallara.onedropcore.util.ColorUtil;

import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Central config reader.  All values are cached once on load/reload.
 */
public class ConfigManager {

    private final OneDropCorePlugin plugin;

    private final Logger log;

    /**
     * Null until load or reload runs; parseAll reads through it and must not be called before.
     */
    private FileConfiguration cfg;

    // ---- Optimization ------------------------------------------------
    public boolean optimizationEnabled;
    public int checkIntervalSeconds;
    /**
     * A value on a 0–100 percent scale, as the 85.0 default shows, not a fraction.
     */
    public double highMemoryPercent;
    public double criticalMemoryPercent;
    public double lowTpsThreshold;
    public int removeDroppedItemsOlderThanSeconds;
    public int removeXpOrbsOlderThanSeconds;
    public int maxMonstersPerChunk;
    public int maxAnimalsPerChunk;
    public boolean unloadUnusedChunks;
    public boolean allowSystemGc;
    public int batchSize;

    // ---- Checkpoints -------------------------------------------------
    public boolean checkpointsEnabled;
    public int checkpointIntervalMinutes;
    /**
     * Also bounds the checkpoint indexes accepted by /rollinv and the number of records requested
     * from the repository.
     */
    public int maxCheckpointsPerPlayer;
    public boolean saveOnQuit;
    public boolean saveOnDisable;
    public boolean restoreLocation;
    public boolean restoreGamemode;
    /**
     * When false, /rollinv checkpoint refuses offline targets instead of queueing a restore.
     */
    public boolean pendingRestoreForOffline;

    // ---- Web ---------------------------------------------------------
    public boolean webEnabled;
    public String webHost;
    public int webPort;
    public int webRefreshSeconds;
    public String webTitle;
    public boolean webAuthEnabled;
    /**
     * The default "CHANGE_ME" triggers a startup warning in parseAll.
     */
    public String webAuthToken;

    // ---- AutoTools ---------------------------------------------------
    public boolean autoToolsEnabled;
    public boolean autoToolsHotbarOnly;
    public boolean autoToolsProtectLowDurability;
    public int autoToolsMinDurability;
    public boolean autoToolsPreferFortune;
    public boolean autoToolsPreferSilkTouch;
    public long autoToolsCooldownMillis;

    // ---- AutoMiner ---------------------------------------------------
    public boolean autoMinerEnabled;
    public String autoMinerDefaultMode;
    public int autoMinerMaxBlocksPerActivation;
    public int autoMinerBlocksPerTick;
    public int autoMinerCooldownSeconds;
    public double autoMinerStopTps;
    public double autoMinerStopMemory;
    public boolean autoMinerAllowTunnel;
    public int autoMinerTunnelRadius;
    public int autoMinerTunnelHeight;
    /**
     * Rebuilt as a new set on every parse.
     */
    public Set<Material> autoMinerBlacklist;

    // ---- Messages ----------------------------------------------------
    public String messagePrefix;

    public ConfigManager(OneDropCorePlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    public void load() {
        // Bukkit writes the bundled config.yml only when the file is missing, so existing edits
        // are kept.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        cfg = plugin.getConfig();
        parseAll();
    }

    public void reload() {
        // Unlike load, this does not write the default file, so a deleted config.yml is not
        // recreated by a reload.
        plugin.reloadConfig();
        cfg = plugin.getConfig();
        parseAll();
        log.info("Config reloaded.");
    }

    private void parseAll() {
        // ---- Optimization
        optimizationEnabled = cfg.getBoolean("optimization.enabled", true);
        checkIntervalSeconds = cfg.getInt("optimization.check_interval_seconds", 60);
        highMemoryPercent = cfg.getDouble("optimization.high_memory_percent", 85.0);
        criticalMemoryPercent = cfg.getDouble("optimization.critical_memory_percent", 92.0);
        lowTpsThreshold = cfg.getDouble("optimization.low_tps_threshold", 18.0);
        removeDroppedItemsOlderThanSeconds = cfg.getInt("optimization.remove_dropped_items_older_than_seconds", 300);
        removeXpOrbsOlderThanSeconds = cfg.getInt("optimization.remove_xp_orbs_older_than_seconds", 180);
        maxMonstersPerChunk = cfg.getInt("optimization.max_monsters_per_chunk", 30);
        maxAnimalsPerChunk = cfg.getInt("optimization.max_animals_per_chunk", 40);
        unloadUnusedChunks = cfg.getBoolean("optimization.unload_unused_chunks", true);
        allowSystemGc = cfg.getBoolean("optimization.allow_system_gc", false);
        batchSize = cfg.getInt("optimization.batch_size", 200);

        // ---- Checkpoints
        checkpointsEnabled = cfg.getBoolean("checkpoints.enabled", true);
        checkpointIntervalMinutes = cfg.getInt("checkpoints.interval_minutes", 30);
        maxCheckpointsPerPlayer = cfg.getInt("checkpoints.max_per_player", 10);
        saveOnQuit = cfg.getBoolean("checkpoints.save_on_quit", true);
        saveOnDisable = cfg.getBoolean("checkpoints.save_on_disable", true);
        restoreLocation = cfg.getBoolean("checkpoints.restore_location", false);
        restoreGamemode = cfg.getBoolean("checkpoints.restore_gamemode", true);
        pendingRestoreForOffline = cfg.getBoolean("checkpoints.pending_restore_for_offline_players", true);

        // ---- Web
        webEnabled = cfg.getBoolean("web.enabled", true);
        webHost = cfg.getString("web.host", "0.0.0.0");
        webPort = cfg.getInt("web.port", 8906);
        webRefreshSeconds = cfg.getInt("web.refresh_seconds", 60);
        webTitle = cfg.getString("web.title", "OneDropCore Inventory Viewer");
        webAuthEnabled = cfg.getBoolean("web.auth.enabled", true);
        webAuthToken = cfg.getString("web.auth.token", "CHANGE_ME");
        // Checked whether or not web or auth is enabled, and the warning names the configured
        // port.
        if ("CHANGE_ME".equals(webAuthToken)) {
            log.warning("Web auth token is still 'CHANGE_ME'! Change web.auth.token in config.yml before exposing port "
                    + webPort + " to the internet.");
        }

        // ---- AutoTools
        autoToolsEnabled = cfg.getBoolean("autotools.enabled", true);
        autoToolsHotbarOnly = cfg.getBoolean("autotools.hotbar_only", true);
        autoToolsProtectLowDurability = cfg.getBoolean("autotools.protect_low_durability_tools", true);
        autoToolsMinDurability = cfg.getInt("autotools.min_durability_left", 10);
        autoToolsPreferFortune = cfg.getBoolean("autotools.prefer_fortune_for_ores", true);
        autoToolsPreferSilkTouch = cfg.getBoolean("autotools.prefer_silk_touch", false);
        autoToolsCooldownMillis = cfg.getLong("autotools.cooldown_millis", 250);

        // ---- AutoMiner
        autoMinerEnabled = cfg.getBoolean("autominer.enabled", true);
        // Uppercased so "vein" and "VEIN" give the same mode string.
        autoMinerDefaultMode = cfg.getString("autominer.default_mode", "VEIN").toUpperCase();
        autoMinerMaxBlocksPerActivation = cfg.getInt("autominer.max_blocks_per_activation", 32);
        autoMinerBlocksPerTick = cfg.getInt("autominer.blocks_per_tick", 2);
        autoMinerCooldownSeconds = cfg.getInt("autominer.cooldown_seconds", 5);
        autoMinerStopTps = cfg.getDouble("autominer.stop_when_tps_below", 18.0);
        autoMinerStopMemory = cfg.getDouble("autominer.stop_when_memory_above_percent", 90.0);
        autoMinerAllowTunnel = cfg.getBoolean("autominer.allow_tunnel_mode", false);
        autoMinerTunnelRadius = cfg.getInt("autominer.tunnel_radius", 1);
        autoMinerTunnelHeight = cfg.getInt("autominer.tunnel_height", 2);
        // A fresh set, so entries removed from the file disappear on reload; a caller still
        // holding the previous set keeps the old contents.
        autoMinerBlacklist = EnumSet.noneOf(Material.class);
        for (String s : cfg.getStringList("autominer.blacklist")) {
            try {
                // Names are uppercased to match Material constants, so "diamond_ore" becomes
                // DIAMOND_ORE. An unknown name is logged and skipped, and the rest of the list
                // still loads.
                autoMinerBlacklist.add(Material.valueOf(s.toUpperCase()));
            } catch (IllegalArgumentException e) {
                log.warning("Unknown material in autominer blacklist: " + s);
            }
        }

        // ---- Messages
        messagePrefix = cfg.getString("messages.prefix", "&b&lOneDropCore &8» &r");
    }

    /** Returns the colorized message prefix. */
    public String prefix() {
        // Colorized on every call rather than cached.
        return ColorUtil.color(messagePrefix);
    }
}
