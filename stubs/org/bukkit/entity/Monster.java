/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.entity;

/** A kind of living entity. */
public interface Monster extends LivingEntity {
}
