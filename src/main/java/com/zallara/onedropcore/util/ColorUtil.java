package com.zallara.onedropcore.util;

import org.bukkit.ChatColor;

public final class ColorUtil {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private ColorUtil() {}

    /**
     * Turns {@code &} colour and format codes into Minecraft's, e.g. "&aDone" into green "Done".
     */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
