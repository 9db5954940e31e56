/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.entity;

/** An orb of experience. */
public interface ExperienceOrb extends Entity {
}
