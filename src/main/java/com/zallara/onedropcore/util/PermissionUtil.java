package com.zallara.onedropcore.util;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PermissionUtil {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private PermissionUtil() {}

    /**
     * Checks whether the sender has the given permission.
     */
    public static boolean check(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }

    /**
     * Checks permission and sends a denial message if not permitted.
     *
     * @return true if the sender has the permission
     */
    public static boolean checkOrDeny(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        // The message goes out only on denial, so callers can return the false result at once
        // without sending their own text.
        sender.sendMessage(ColorUtil.color("&cYou do not have permission to do that."));
        return false;
    }

    /**
     * Returns true if the sender is a Player.
     */
    public static boolean isPlayer(CommandSender sender) {
        return sender instanceof Player;
    }

    /**
     * Sends a deny message if the sender is not a Player.
     *
     * @return true if the sender IS a Player
     */
    public static boolean requirePlayer(CommandSender sender) {
        if (sender instanceof Player) return true;
        // Console and command-block senders get this notice; the cast to Player is left to the
        // caller.
        sender.sendMessage(ColorUtil.color("&cThis command can only be used by a player."));
        return false;
    }
}
