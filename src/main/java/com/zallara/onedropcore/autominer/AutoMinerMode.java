/*
 * Two AutoMiner modes, parsed case-insensitively; null or unknown text becomes VEIN.
 */
package com.zallara.onedropcore.autominer;

public enum AutoMinerMode {
    VEIN,
    TUNNEL;

    public static AutoMinerMode fromString(String s) {
        if (s == null) return VEIN;
        return switch (s.toUpperCase()) {
            case "TUNNEL" -> TUNNEL;
            default       -> VEIN;
        };
    }
}
