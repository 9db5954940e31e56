/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

/** Anything in a world that is not a block. */
public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    BlockFace getFacing();

    String getCustomName();

    void setCustomName(String name);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    int getTicksLived();

    void setTicksLived(int ticks);

    void remove();

    boolean isValid();
}
