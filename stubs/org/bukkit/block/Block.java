/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block of a world. */
public interface Block {

    Material getType();

    void setType(Material type);

    Block getRelative(BlockFace face);

    Location getLocation();

    World getWorld();
}
