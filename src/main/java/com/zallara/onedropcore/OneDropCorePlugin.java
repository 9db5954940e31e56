/*
 * Bootstraps the plugin. onEnable loads configuration, opens the SQLite checkpoint store, then
 * builds and starts the services in dependency order before handing them to two event listeners
 * and four command handlers; onDisable stops them again. When the database cannot be opened,
 * checkpointRepo stays null and each consumer instead gets its own NoOpCheckpointRepository, so no
 * consumer ever receives a null repository. The fields keep every service reachable for onDisable,
 * whose null checks let shutdown proceed even if startup stopped partway.
 */
package com.zallara.onedropcore;

import com.zallara.onedropcore.autominer.AutoMinerService;
import com.zallara.onedropcore.autotools.AutoToolsService;
import com.zallara.onedropcore.checkpoint.CheckpointRecord;
import com.zallara.onedropcore.checkpoint.CheckpointRepository;
import com.zallara.onedropcore.checkpoint.CheckpointService;
import com.zallara.onedropcore.checkpoint.PendingRestoreService;
import com.zallara.onedropcore.checkpoint.SQLiteCheckpointRepository;
import com.zallara.onedropcore.commands.AutoMinerCommand;
import com.zallara.onedropcore.commands.AutoToolsCommand;
import com.zallara.onedropcore.commands.OdcCommand;
import com.zallara.onedropcore.commands.RollInvCommand;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.listeners.BlockListener;
import com.zallara.onedropcore.listeners.PlayerListener;
import com.zallara.onedropcore.optimization.OptimizationService;
import com.zallara.onedropcore.web.InventorySnapshotService;
import com.zallara.onedropcore.web.WebAuthService;
import com.zallara.onedropcore.web.WebServerService;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class OneDropCorePlugin extends JavaPlugin {

    private ConfigManager             configManager;
    /**
     * Stays null when the database failed to open; consumers get a NoOp instance instead, and
     * onDisable closes only this field.
     */
    private CheckpointRepository      checkpointRepo;
    private CheckpointService         checkpointService;
    private PendingRestoreService     pendingRestoreService;
    private InventorySnapshotService  snapshotService;
    private WebAuthService            webAuth;
    private WebServerService          webServer;
    private OptimizationService       optimizationService;
    private AutoToolsService          autoToolsService;
    private AutoMinerService          autoMinerService;

    @Override
    public void onEnable() {
        getLogger().info("OneDropCore starting up...");

        // ── Config ──────────────────────────────────────────────────
        configManager = new ConfigManager(this);
        // Loaded before anything else because every service, listener and command below is built
        // with configManager.
        configManager.load();

        // ── Checkpoint database ──────────────────────────────────────
        File dbFile = new File(getDataFolder(), "data/checkpoints.db");
        try {
            // The database file sits under the data subfolder of the plugin data folder; a
            // SQLException leaves checkpointRepo null rather than aborting startup.
            checkpointRepo = new SQLiteCheckpointRepository(dbFile, getLogger());
        } catch (SQLException e) {
            getLogger().severe("Failed to open SQLite database: " + e.getMessage());
            getLogger().severe("Checkpoint system will be disabled.");
            checkpointRepo = null;
        }

        // ── Checkpoint service ───────────────────────────────────────
        checkpointService = new CheckpointService(this, configManager,
                checkpointRepo != null ? checkpointRepo : new NoOpCheckpointRepository(getLogger()));
        // Must exist before the pending-restore service, which receives this instance.
        checkpointService.start();

        // ── Pending-restore service ──────────────────────────────────
        pendingRestoreService = new PendingRestoreService(configManager,
                checkpointRepo != null ? checkpointRepo : new NoOpCheckpointRepository(getLogger()),
                checkpointService, getLogger());

        // ── Web / inventory snapshot ─────────────────────────────────
        snapshotService = new InventorySnapshotService(this, configManager);
        snapshotService.start();

        webAuth = new WebAuthService(configManager);

        webServer = new WebServerService(configManager, snapshotService, webAuth,
                getDataFolder(), getLogger());
        // Started only after snapshotService and webAuth exist, since it is constructed with both.
        webServer.start();

        // ── Optimization ─────────────────────────────────────────────
        optimizationService = new OptimizationService(this, configManager);
        optimizationService.start();

        // ── Feature services ─────────────────────────────────────────
        autoToolsService = new AutoToolsService(configManager);
        // Takes the plugin so it can schedule its tasks on the server scheduler and use the plugin
        // logger.
        autoMinerService = new AutoMinerService(this, configManager);

        // ── Listeners ────────────────────────────────────────────────
        getServer().getPluginManager().registerEvents(
                new PlayerListener(configManager, checkpointService,
                        pendingRestoreService, snapshotService,
                        autoMinerService, autoToolsService), this);

        // Registered after every service it receives has been built; it shares the same AutoTools
        // and AutoMiner instances as PlayerListener.
        getServer().getPluginManager().registerEvents(
                new BlockListener(configManager, autoToolsService, autoMinerService), this);

        // ── Commands ─────────────────────────────────────────────────
        registerCommand("odc",       new OdcCommand(this, configManager, optimizationService, webServer));
        // Each null check creates a fresh NoOp, so the checkpoint service, pending-restore service
        // and this command hold separate no-op objects rather than one shared instance.
        registerCommand("rollinv",   new RollInvCommand(configManager, checkpointService,
                checkpointRepo != null ? checkpointRepo : new NoOpCheckpointRepository(getLogger()),
                pendingRestoreService));
        registerCommand("autotools", new AutoToolsCommand(configManager, autoToolsService));
        registerCommand("autominer", new AutoMinerCommand(configManager, autoMinerService));

        // ── Data folders ─────────────────────────────────────────────
        new File(getDataFolder(), "web/assets/items").mkdirs();

        getLogger().info("OneDropCore enabled successfully.");
        // The viewer address, port and auth token are logged only when the web server is enabled
        // in config.
        if (configManager.webEnabled) {
            getLogger().info("Web viewer: http://0.0.0.0:" + configManager.webPort
                    + "/?token=" + configManager.webAuthToken);
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("OneDropCore shutting down...");

        // Stop mining loops first
        if (autoMinerService != null) autoMinerService.stopAll();

        // Runs after stopAll has already cancelled the mining tasks and emptied the service's task
        // map; it then cancels every other task this plugin still has scheduled, before the
        // services shut down.
        getServer().getScheduler().cancelTasks(this);

        if (checkpointService   != null) checkpointService.stop();
        if (webServer           != null) webServer.stop();
        if (snapshotService     != null) snapshotService.stop();
        if (optimizationService != null) optimizationService.stop();
        // Closed last, after the services that use the repository have stopped; when the database
        // failed, the field is null and nothing is closed.
        if (checkpointRepo      != null) checkpointRepo.close();

        getLogger().info("OneDropCore disabled.");
    }

    /**
     * Takes Object so one call covers handlers implementing CommandExecutor, TabCompleter or both;
     * each interface is wired only if the handler implements it.
     */
    private void registerCommand(String name, Object handler) {
        PluginCommand cmd = getCommand(name);
        // getCommand returns null when the name is not declared in plugin.yml; the handler is then
        // dropped with a warning.
        if (cmd == null) {
            getLogger().warning("Command '" + name + "' not found in plugin.yml!");
            return;
        }
        if (handler instanceof CommandExecutor ce) cmd.setExecutor(ce);
        if (handler instanceof TabCompleter    tc) cmd.setTabCompleter(tc);
    }

    // ────────────────────────────────────────────────────
    //  No-op repository used when the DB failed to open
    // ────────────────────────────────────────────────────

    private static class NoOpCheckpointRepository implements CheckpointRepository {
        private final Logger log;
        NoOpCheckpointRepository(Logger log) { this.log = log; }
        /**
         * Every save attempt logs a warning, so each lost checkpoint is visible in the log while
         * the database is unavailable.
         */
        public void save(CheckpointRecord r, int max) {
            log.warning("[Checkpoint] NoOp – DB unavailable, checkpoint not saved."); }
        /**
         * Reads report nothing found and deletes or pending-restore writes do nothing, so callers
         * see an empty history.
         */
        public List<CheckpointRecord> getCheckpoints(UUID u, int limit) {
            return List.of(); }
        public Optional<CheckpointRecord> getById(long id) { return Optional.empty(); }
        public void deleteAll(UUID u) {}
        public void savePendingRestore(UUID u, long id) {}
        public Optional<Long> getPendingRestore(UUID u) { return Optional.empty(); }
        public void deletePendingRestore(UUID u) {}
        public void close() {}
    }
}
