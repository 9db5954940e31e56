/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/** An entity of the stand-in world, with the kinds that the summon verb makes. */
public class StandInEntity implements Entity {

    private static final BlockFace[] FACING = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};

    private final UUID uuid;
    private Location location;
    private String customName;
    private final List<Entity> passengers = new ArrayList<>();
    private int ticksLived;
    private boolean removed;

    StandInEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    /**
     * Adds with no checks, so an entity can even ride itself, which Paper rejects; the passenger's
     * own location does not follow the vehicle here.
     */
    @Override public boolean addPassenger(Entity passenger) { return passengers.add(passenger); }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public void setTicksLived(int ticks) { ticksLived = ticks; }
    @Override public void remove() { removed = true; }
    /**
     * Only remove makes an entity invalid here; Paper also treats a dead entity, or one in an
     * unloaded chunk, as invalid.
     */
    @Override public boolean isValid() { return !removed; }

    @Override
    public boolean teleport(Location to) {
        // Always succeeds here, even for a removed entity, which Paper refuses to teleport.
        location = to.clone();
        ((StandInWorld) to.getWorld()).load(to.getBlockX(), to.getBlockZ());
        return true;
    }

    /** The horizontal direction of the yaw: 0 south, 90 west, 180 north, 270 east. */
    @Override
    public BlockFace getFacing() { return FACING[Math.floorMod(Math.round(location.getYaw() / 90f), 4)]; }

    void tick() { ticksLived++; }

    // ── Kinds ──

    /** An entity with health and a max health of 20. */
    public static class Living extends StandInEntity implements LivingEntity {
        private double health = 20.0;

        Living(UUID uuid, Location location) { super(uuid, location); }

        @Override public double getHealth() { return health; }
        @Override public boolean isDead() { return health <= 0; }

        @Override
        public void setHealth(double value) {
            if (value < 0 || value > 20.0) throw new IllegalArgumentException("Health must be between 0 and 20.0");
            health = value;
        }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            // Only MAX_HEALTH exists here, fixed at 20, which is why setHealth caps there; Paper
            // gives living entities more attributes and a max that can change.
            return attribute == Attribute.MAX_HEALTH ? () -> 20.0 : null;
        }
    }

    static final class DroppedItem extends StandInEntity implements Item {
        private final ItemStack stack;
        private int pickupDelay;

        DroppedItem(Location location, ItemStack stack, int pickupDelay) {
            super(UUID.randomUUID(), location);
            this.stack = stack;
            this.pickupDelay = pickupDelay;
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public int getPickupDelay() { return pickupDelay; }
        @Override public void setPickupDelay(int delay) { pickupDelay = delay; }

        @Override
        void tick() {
            super.tick();
            if (pickupDelay > 0) pickupDelay--;
        }
    }

    static final class Orb extends StandInEntity implements ExperienceOrb {
        Orb(Location location) { super(UUID.randomUUID(), location); }
    }

    static final class Zombie extends Living implements Monster {
        Zombie(Location location) { super(UUID.randomUUID(), location); }
    }

    static final class Cow extends Living implements Animals {
        Cow(Location location) { super(UUID.randomUUID(), location); }
    }

    static final class Horse extends Living implements Animals, Vehicle {
        Horse(Location location) { super(UUID.randomUUID(), location); }
    }

    static final class Wolf extends Living implements Tameable {
        private boolean tamed;

        Wolf(Location location) { super(UUID.randomUUID(), location); }

        @Override public boolean isTamed() { return tamed; }
        @Override public void setTamed(boolean value) { tamed = value; }
    }

    static final class VillagerEntity extends Living implements Villager {
        VillagerEntity(Location location) { super(UUID.randomUUID(), location); }
    }

    static final class Stand extends Living implements ArmorStand {
        Stand(Location location) { super(UUID.randomUUID(), location); }
    }

    /**
     * Makes an entity of the named kind: zombie, cow, horse, wolf, villager, armor_stand,
     * experience_orb, or a material name for a dropped item of it.
     */
    public static StandInEntity create(String kind, Location at) {
        return switch (kind.toLowerCase()) {
            case "zombie" -> new Zombie(at);
            case "cow" -> new Cow(at);
            case "horse" -> new Horse(at);
            case "wolf" -> new Wolf(at);
            case "villager" -> new VillagerEntity(at);
            case "armor_stand" -> new Stand(at);
            case "experience_orb" -> new Orb(at);
            default -> new DroppedItem(at, new ItemStack(Material.valueOf(kind.toUpperCase())), 0);
        };
    }
}
