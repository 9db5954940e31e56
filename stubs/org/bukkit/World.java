/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A world of blocks, chunks and entities. */
public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    List<Player> getPlayers();

    boolean isChunkForceLoaded(int x, int z);

    void setChunkForceLoaded(int x, int z, boolean forced);

    boolean unloadChunkRequest(int x, int z);
}
