/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16 x 16 column of a world. */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();
}
