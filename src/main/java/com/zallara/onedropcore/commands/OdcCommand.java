/*
 * Sends the admin command's sub-commands for config reload, server status, optimization and the
 * web dashboard to their handlers. onCommand checks the admin permission once, then dispatches on
 * the first argument to a private handler. handleOptimize and handleWeb then dispatch again on the
 * second argument, and unknown or missing words fall back to help or a usage line. Reports come
 * from OptimizationService, either built fresh by buildProfile or taken from the last stored
 * cycle. Web details are read directly from ConfigManager fields. onTabComplete follows the same
 * two-level tree through a shared prefix filter.
 */
package com.zallara.onedropcore.commands;

import com.zallara.onedropcore.OneDropCorePlugin;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.optimization.OptimizationReport;
import com.zallara.onedropcore.optimization.OptimizationService;
import com.zallara.onedropcore.util.ColorUtil;
import com.zallara.onedropcore.util.PermissionUtil;
import com.zallara.onedropcore.util.TimeUtil;
import com.zallara.onedropcore.web.WebServerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles the parent {@code /odc} command.
 *
 * Sub-commands:
 *   /odc reload - reload configuration
 *   /odc status - brief server status summary
 *   /odc optimize now - trigger an immediate optimization cycle
 *   /odc optimize status - show last optimization report
 *   /odc optimize profile - show current server profile
 *   /odc web status - web server state, auth and refresh interval
 *   /odc web token - reveal the full auth token
 */
public class OdcCommand implements CommandExecutor, TabCompleter {

    private final OneDropCorePlugin plugin;
    private final ConfigManager cfg;
    /**
     * Supplies both the live profile (buildProfile) and the stored result of the most recent cycle
     * (getLastReport).
     */
    private final OptimizationService optimizer;
    /**
     * Only isRunning is queried; the host, port and auth values shown next to it come from the
     * config, not from this service.
     */
    private final WebServerService webServer;

    public OdcCommand(OneDropCorePlugin plugin, ConfigManager cfg,
                      OptimizationService optimizer, WebServerService webServer) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.optimizer = optimizer;
        this.webServer = webServer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Unlike /autominer and /autotools there is no player check, so the console can run every
        // sub-command; the admin node is the one gate for all of them except optimize, which asks
        // for one more.
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.admin")) return true;

        // A bare /odc, and any unknown first word through the default branch, shows the full help
        // listing.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload"   -> handleReload(sender);
            case "status"   -> handleStatus(sender);
            case "optimize" -> handleOptimize(sender, args);
            case "web"      -> handleWeb(sender, args);
            default         -> sendHelp(sender);
        }
        return true;
    }

    private void handleReload(CommandSender sender) {
        // The confirmation is sent only after reload returns, so a reload that throws sends no
        // message.
        cfg.reload();
        sender.sendMessage(cfg.prefix() + ColorUtil.color("&aConfiguration reloaded."));
    }

    private void handleStatus(CommandSender sender) {
        // A new profile is built on every call instead of reusing the last optimization report, so
        // the figures reflect the moment the command runs.
        OptimizationReport r = optimizer.buildProfile();
        sender.sendMessage(cfg.prefix() + ColorUtil.color("&e--- OneDropCore Status ---"));
        sender.sendMessage(ColorUtil.color("  &7" + r.summary()));
        // Only the port is shown here; the host appears in /odc web status.
        sender.sendMessage(ColorUtil.color("  &7Web: &f" +
                (webServer.isRunning() ? "Running on port " + cfg.webPort : "Stopped")));
    }

    private void handleOptimize(CommandSender sender, String[] args) {
        // This is checked on top of the admin node, so an admin without onedropcore.optimize can
        // still use reload, status and web but is denied every optimize sub-command, including the
        // read-only ones.
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.optimize")) return;

        if (args.length < 2) {
            sender.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUsage: /odc optimize <now|status|profile>"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "now" -> {
                // The confirmation is sent as soon as runNow returns; no results are printed here,
                // and optimize status reads the stored report instead.
                optimizer.runNow();
                sender.sendMessage(cfg.prefix() + ColorUtil.color("&aOptimization cycle triggered."));
            }
            case "status" -> {
                OptimizationReport last = optimizer.getLastReport();
                // Null is reported to the sender as no cycle having run yet; returning here avoids
                // dereferencing it below.
                if (last == null) {
                    sender.sendMessage(cfg.prefix() +
                            ColorUtil.color("&7No optimization cycle has run yet."));
                    return;
                }
                sender.sendMessage(cfg.prefix() +
                        ColorUtil.color("&eLast optimization cycle (" +
                                TimeUtil.format(last.timestamp) + "):"));
                sender.sendMessage(ColorUtil.color("  &7" + last.summary()));
                sender.sendMessage(ColorUtil.color("  &7Actions: " + last.actionSummary()));
            }
            case "profile" -> {
                OptimizationReport r = optimizer.buildProfile();
                sender.sendMessage(cfg.prefix() + ColorUtil.color("&eCurrent server profile:"));
                // memoryPercent is rounded to one decimal (73.46 prints as 73.5), and the TPS
                // values below to two (19.987 prints as 19.99).
                sender.sendMessage(ColorUtil.color("  &7RAM: &f" + r.usedMemoryMb + "MB / " +
                        r.maxMemoryMb + "MB &7(" +
                        String.format("%.1f", r.memoryPercent) + "%)"));
                sender.sendMessage(ColorUtil.color("  &7TPS: &f" + String.format("%.2f", r.tps1m) +
                        " &7(1m), &f" + String.format("%.2f", r.tps5m) + " &7(5m)"));
                sender.sendMessage(ColorUtil.color("  &7Chunks loaded: &f" + r.loadedChunks));
                sender.sendMessage(ColorUtil.color("  &7Entities: &f" + r.totalEntities +
                        " &7(dropped items: &f" + r.droppedItems + "&7, XP orbs: &f" + r.xpOrbs + "&7)"));
                sender.sendMessage(ColorUtil.color("  &7Players online: &f" + r.onlinePlayers));
            }
            default -> sender.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUnknown sub-command. Use: now / status / profile"));
        }
    }

    private void handleWeb(CommandSender sender, String[] args) {
        // A missing second word prints usage instead of defaulting to status.
        if (args.length < 2) {
            sender.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUsage: /odc web <status|token>"));
            return;
        }
        switch (args[1].toLowerCase()) {
            case "status" -> {
                // Auth and refresh details are printed only while the server is running; when it
                // is stopped a single line is sent.
                if (webServer.isRunning()) {
                    sender.sendMessage(cfg.prefix() +
                            ColorUtil.color("&aWeb server is running on &f" +
                                    cfg.webHost + ":" + cfg.webPort));
                    sender.sendMessage(ColorUtil.color("  &7Auth: " +
                            (cfg.webAuthEnabled ? "&aEnabled" : "&cDisabled")));
                    sender.sendMessage(ColorUtil.color("  &7Refresh interval: &f" +
                            cfg.webRefreshSeconds + "s"));
                } else {
                    sender.sendMessage(cfg.prefix() + ColorUtil.color("&cWeb server is not running."));
                }
            }
            case "token" -> {
                // With auth off nothing about the token is printed, even if a token value is set
                // in the config.
                if (!cfg.webAuthEnabled) {
                    sender.sendMessage(cfg.prefix() +
                            ColorUtil.color("&7Web auth is disabled – no token required."));
                    return;
                }
                // The token is sent in chat in full, and the next line builds a query-string URL
                // from the configured port and the same token value.
                sender.sendMessage(cfg.prefix() +
                        ColorUtil.color("&eWeb token: &f" + cfg.webAuthToken));
                sender.sendMessage(ColorUtil.color("  &7URL: &fhttp://<server-ip>:" +
                        cfg.webPort + "/?token=" + cfg.webAuthToken));
            }
            default -> sender.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUnknown sub-command. Use: status / token"));
        }
    }

    /**
     * Lists every sub-command, including the optimize entries that need the extra optimize
     * permission.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(cfg.prefix() + ColorUtil.color("&e--- OneDropCore Commands ---"));
        sender.sendMessage(ColorUtil.color("  &f/odc reload &7- Reload configuration"));
        sender.sendMessage(ColorUtil.color("  &f/odc status &7- Show server status"));
        sender.sendMessage(ColorUtil.color("  &f/odc optimize now &7- Trigger optimization now"));
        sender.sendMessage(ColorUtil.color("  &f/odc optimize status &7- Last optimization report"));
        sender.sendMessage(ColorUtil.color("  &f/odc optimize profile &7- Current server profile"));
        sender.sendMessage(ColorUtil.color("  &f/odc web status &7- Web server status"));
        sender.sendMessage(ColorUtil.color("  &f/odc web token &7- Show web auth token"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Suggestions are gated on the admin node alone.
        if (!sender.hasPermission("onedropcore.admin")) return Collections.emptyList();
        if (args.length == 1) {
            // The first argument completes against the four top-level words; "o" gives [optimize],
            // and an empty argument gives all four.
            return filter(args[0], "reload", "status", "optimize", "web");
        }
        if (args.length == 2) {
            // Second-level choices depend on the first word in any letter case; other first words,
            // and any third or later argument, get no suggestions.
            return switch (args[0].toLowerCase()) {
                case "optimize" -> filter(args[1], "now", "status", "profile");
                case "web"      -> filter(args[1], "status", "token");
                default         -> Collections.emptyList();
            };
        }
        return Collections.emptyList();
    }

    /**
     * The typed prefix is lower-cased before startsWith, so matching ignores case as long as the
     * options are lowercase, as every caller here passes them.
     */
    private List<String> filter(String prefix, String... options) {
        return Arrays.stream(options)
                .filter(s -> s.startsWith(prefix.toLowerCase()))
                .toList();
    }
}
