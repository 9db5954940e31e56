/*
 * Lets a player turn AutoTools on or off, or ask for its current state, while the per-player flag
 * is kept in AutoToolsService. onCommand applies the player, permission and config checks in that
 * order before it touches the service. onTabComplete suggests the single status sub-command.
 */
package com.zallara.onedropcore.commands;

import com.zallara.onedropcore.autotools.AutoToolsService;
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
 * Handles {@code /autotools}
 * toggle per-player on/off.
 */
public class AutoToolsCommand implements CommandExecutor, TabCompleter {

    private final ConfigManager cfg;
    private final AutoToolsService service;

    public AutoToolsCommand(ConfigManager cfg, AutoToolsService service) {
        this.cfg = cfg;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each early exit returns true so Bukkit adds no usage message of its own; the config
        // switch comes last, so a player without the permission sees the denial first.
        if (!PermissionUtil.requirePlayer(sender)) return true;
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.autotools")) return true;

        if (!cfg.autoToolsEnabled) {
            sender.sendMessage(cfg.prefix() +
            ColorUtil.color("&cAutoTools is disabled in the server config."));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            // toggle returns the new state, and that value picks the message: true means AutoTools
            // was just switched on.
            boolean on = service.toggle(player);
            player.sendMessage(cfg.prefix() +
                ColorUtil.color(on
                    ? "&aAutoTools &2enabled&a. Your hotbar will auto-switch to the best tool."
                    : "&cAutoTools &4disabled&c."));
            return true;
        }

        // Only "status" in any letter case is accepted here; isEnabled reads the flag without
        // changing it.
        if ("status".equalsIgnoreCase(args[0])) {
            boolean on = service.isEnabled(player);
            player.sendMessage(cfg.prefix() +
            ColorUtil.color("&7AutoTools: " + (on ? "&aEnabled" : "&cDisabled")));
            return true;
        }

        // Any other argument, such as "/autotools on", prints usage and leaves the setting
        // unchanged.
        player.sendMessage(cfg.prefix() + ColorUtil.color("&cUsage: /autotools [status]"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Non-players and players without the permission get no suggestions; otherwise "st" or an
        // empty first argument completes to status, and later arguments get nothing.
        if (!(sender instanceof Player)) return Collections.emptyList();
        if (!sender.hasPermission("onedropcore.autotools")) return Collections.emptyList();
        if (args.length == 1) {
            return Arrays.stream(new String[]{"status"})
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        return Collections.emptyList();
    }
}
