/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.entity;

/** An animal that a player can tame. */
public interface Tameable extends Animals {

    boolean isTamed();

    void setTamed(boolean tamed);
}
