/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit;

import java.util.regex.Pattern;

/** Minecraft's colour and format codes. */
public enum ChatColor {
    ;

    public static final char COLOR_CHAR = '\u00A7';

    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    /** Removes every colour and format code. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    /** Turns {@code altChar} followed by a code character into Minecraft's code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
