/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An attribute of a living entity. */
public interface Attribute extends Keyed {

    Attribute MAX_HEALTH = () -> NamespacedKey.minecraft("max_health");
}
