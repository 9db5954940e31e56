/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * One world kept in memory: blocks in a sparse map (AIR where unset), entities in a list. A chunk
 * is loaded once a block is set, an entity is put or a player stands in it, until it is unloaded.
 */
public final class StandInWorld implements World {

    private record Pos(int x, int y, int z) {}

    private record ChunkPos(int x, int z) {}

    private final StandInServer server;
    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Set<ChunkPos> loaded = new HashSet<>();
    private final Set<ChunkPos> forced = new HashSet<>();
    private final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }

    // ── Blocks ──

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    Material getType(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), Material.AIR); }

    void setType(int x, int y, int z, Material type) {
        if (type.isAir()) {
            blocks.remove(new Pos(x, y, z));
        } else {
            blocks.put(new Pos(x, y, z), type);
            load(x, z);
        }
    }

    // ── Chunks ──

    /** Marks the chunk holding block column x, z as loaded. */
    void load(int x, int z) { loaded.add(new ChunkPos(x >> 4, z >> 4)); }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.stream().map(c -> new StandInChunk(this, c.x(), c.z())).toArray(Chunk[]::new);
    }

    private boolean isLoaded(Location l) { return loaded.contains(new ChunkPos(l.getBlockX() >> 4, l.getBlockZ() >> 4)); }

    @Override
    public boolean isChunkForceLoaded(int x, int z) { return forced.contains(new ChunkPos(x, z)); }

    @Override
    public void setChunkForceLoaded(int x, int z, boolean force) {
        if (force) forced.add(new ChunkPos(x, z)); else forced.remove(new ChunkPos(x, z));
    }

    /** Unloads the chunk unless it is force-loaded or a player stands in it. */
    @Override
    public boolean unloadChunkRequest(int x, int z) {
        boolean occupied = getPlayers().stream().anyMatch(p ->
                p.getLocation().getBlockX() >> 4 == x && p.getLocation().getBlockZ() >> 4 == z);
        if (occupied || isChunkForceLoaded(x, z)) return false;
        return loaded.remove(new ChunkPos(x, z));
    }

    // ── Entities ──

    /** Puts an entity into the world and loads its chunk. */
    public <T extends StandInEntity> T add(T entity) {
        entities.add(entity);
        load(entity.getLocation().getBlockX(), entity.getLocation().getBlockZ());
        return entity;
    }

    /** The entities of the loaded chunks, players included. */
    @Override
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : entities) if (isLoaded(e.getLocation())) out.add(e);
        out.addAll(getPlayers());
        return out;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Ages the entities of the loaded chunks by one tick. */
    void tick() {
        for (Entity e : getEntities()) ((StandInEntity) e).tick();
    }
}
