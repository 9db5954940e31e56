/*
 * Lets a player switch the AutoMiner on or off, check its state and choose its mining mode, while
 * the state itself lives in AutoMinerService. onCommand applies its gates in a fixed order: player
 * sender, the autominer permission, then the config switch. Only after those does it read or
 * change the service's per-player toggle and mode. Tunnel mode also needs its own config flag and
 * permission, but vein mode has no extra check. onTabComplete offers the same sub-commands and
 * mode names, filtered by what has been typed.
 */
package com.zallara.onedropcore.commands;

import com.zallara.onedropcore.autominer.AutoMinerMode;
import com.zallara.onedropcore.autominer.AutoMinerService;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.util.ColorUtil;
import com.zallara.onedropcore.util.PermissionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles {@code /autominer} and toggles the
 * AutoMiner on and off. Mining works in vein mode or, if allowed,
 * tunnel mode.
 *
 * Sub-commands: <br>
 * /autominer - toggle on/off <br>
 * /autominer status - show whether AutoMiner is active and the current mode <br>
 * /autominer mode <vein|tunnel> - set the mining mode
 */
public class AutoMinerCommand implements CommandExecutor, TabCompleter {

    private final ConfigManager cfg;
    /**
     * Source of the per-player toggle, stored mode and active-task flag that this command reads
     * and updates.
     */
    private final AutoMinerService service;

    public AutoMinerCommand(ConfigManager cfg, AutoMinerService service) {
        this.cfg = cfg;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every early exit returns true, which stops Bukkit from printing the plugin.yml usage
        // text.
        if (!PermissionUtil.requirePlayer(sender)) return true;
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.autominer")) return true;

        // The config switch is checked after the permission, so a player without the permission
        // gets the denial rather than this message.
        if (!cfg.autoMinerEnabled) {
            sender.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cAutoMiner is disabled in the server config."));
            return true;
        }

        Player player = (Player) sender;

        // With no arguments the command toggles; toggle returns the new state, and true means
        // AutoMiner was just switched on.
        if (args.length == 0) {
            boolean on = service.toggle(player);
            if (on) {
                // The mode is read after toggling, so the enable message names the mode currently
                // stored for the player.
                AutoMinerMode mode = service.getMode(player);
                player.sendMessage(cfg.prefix() +
                ColorUtil.color("&aAutoMiner &2enabled&a. Mode: &f"
                + mode.name() + "&a. Break any block to start mining the vein/tunnel."));
            } else {
                player.sendMessage(cfg.prefix() + ColorUtil.color("&cAutoMiner &4disabled&c."));
            }
        return true;
        }

        // Sub-command names match in any letter case, e.g. "STATUS" and "Status" both reach the
        // status branch.
        switch (args[0].toLowerCase()) {

            case "status" -> {
                // Toggle state and running task come from separate service calls and are shown
                // separately, so "Enabled" can appear next to "Active task: No".
                boolean on = service.isToggled(player);
                AutoMinerMode mode = service.getMode(player);
                boolean active = service.hasActiveTask(player);
                player.sendMessage(cfg.prefix() + ColorUtil.color(
                        "&7AutoMiner: " + (on ? "&aEnabled" : "&cDisabled")
                        + " &7| Mode: &f" + mode.name()
                        + " &7| Active task: " + (active ? "&aYes" : "&7No")
                ));
            }

            case "mode" -> {
                // A bare "/autominer mode" returns here and leaves the stored mode unchanged.
                if (args.length < 2) {
                    player.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUsage: /autominer mode <vein|tunnel>"));
                    return true;
                }
                // Upper-casing lets "tunnel", "Tunnel" and "TUNNEL" all match the constant names
                // compared below.
                String modeStr = args[1].toUpperCase();
                if ("TUNNEL".equals(modeStr)) {
                    // The server-wide flag is checked before the player permission, so when tunnel
                    // is off in config even permitted players get the config message and keep
                    // their mode.
                    if (!cfg.autoMinerAllowTunnel) {
                        player.sendMessage(cfg.prefix() +
                        ColorUtil.color("&cTunnel mode is disabled in the server config."));
                        return true;
                    }
                    if (!player.hasPermission("onedropcore.autominer.tunnel")) {
                        player.sendMessage(cfg.prefix() +
                        ColorUtil.color("&cYou don't have permission to use tunnel mode."));
                        return true;
                    }
                    service.setMode(player, AutoMinerMode.TUNNEL);
                    player.sendMessage(cfg.prefix() +
                    ColorUtil.color("&aAutoMiner mode set to &fTUNNEL&a."));

                } else if ("VEIN".equals(modeStr)) {
                    // Vein mode needs no config flag or permission beyond the base autominer node
                    // already checked.
                    service.setMode(player, AutoMinerMode.VEIN);
                    player.sendMessage(cfg.prefix() +
                    ColorUtil.color("&aAutoMiner mode set to &fVEIN&a."));

                } else {
                    // Any other text, e.g. "/autominer mode strip", leaves the stored mode as it
                    // was.
                    player.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUnknown mode. Use: &fvein &cor &ftunnel"));
                }
            }

            // An unknown first argument prints usage instead of toggling.
            default -> player.sendMessage(cfg.prefix() +
                    ColorUtil.color("&cUsage: /autominer [status|mode <vein|tunnel>]"));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Consoles and players without the base permission get no suggestions, which matches the
        // first checks in onCommand.
        if (!(sender instanceof Player)) return Collections.emptyList();
        if (!sender.hasPermission("onedropcore.autominer")) return Collections.emptyList();
        if (args.length == 1) {
            // The typed text is lower-cased before it is matched against lowercase candidates, so
            // "Mo" yields [mode] and an empty argument yields both options.
            return Arrays.stream(new String[]{"status", "mode"})
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        // Mode names are suggested only in the second position, and only after "mode" in any
        // letter case.
        if (args.length == 2 && "mode".equalsIgnoreCase(args[0])) {
            return Arrays.stream(new String[]{"vein", "tunnel"})
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return Collections.emptyList();
    }
}
