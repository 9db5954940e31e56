/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment, known by its key. */
public abstract class Enchantment implements Keyed {

    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment EFFICIENCY = of("efficiency");
    public static final Enchantment FORTUNE = of("fortune");
    public static final Enchantment SILK_TOUCH = of("silk_touch");
    public static final Enchantment UNBREAKING = of("unbreaking");
    public static final Enchantment MENDING = of("mending");
    public static final Enchantment SHARPNESS = of("sharpness");
    public static final Enchantment PROTECTION = of("protection");

    private static Enchantment of(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        Enchantment e = new Enchantment() {
            @Override
            public NamespacedKey getKey() { return k; }
        };
        BY_KEY.put(key, e);
        return e;
    }

    /** The enchantment with the given minecraft key, or null. */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key.getKey()); }

    @Override
    public String toString() { return getKey().getKey(); }
}
