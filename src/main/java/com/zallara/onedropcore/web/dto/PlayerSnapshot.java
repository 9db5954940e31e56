/*
 * Captures an online player's health, food, experience, position, game mode and inventory at one
 * moment and renders them as JSON strings. of(Player) reads the live player and inventory, turning
 * each hotbar, storage, armor and offhand slot into an ItemSnapshot. toSummaryJson and
 * toDetailJson then serialize the stored fields through JsonBuilder. The detail form adds
 * experience, coordinates and the inventory sections, which slotsJson assembles from each
 * ItemSnapshot's own JSON. Nothing refreshes after capture, so timestamp records when the values
 * were read.
 */
package com.zallara.onedropcore.web.dto;

import com.zallara.onedropcore.util.JsonBuilder;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Full snapshot of a player's state, including inventory.
 * Provides both a detailed serialization mode and a lightweight summary mode
 * that leaves out the inventory slots.
 */
public final class PlayerSnapshot {

    /**
     * Holds the player's UUID as its toString form rather than as a UUID object.
     */
    public final String uuid;
    public final String name;
    public final double health;
    public final double maxHealth;
    public final int food;
    public final float exp;
    public final int level;
    public final String world;
    public final double x;
    public final double y;
    public final double z;
    public final String gameMode;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the moment of() ran.
     */
    public final long timestamp;

    // Inventory sections
    public final ItemSnapshot[] hotbar;
    /**
     * Has 27 entries whose slot fields hold inventory indexes 9 to 35, so storage[0].slot is 9.
     */
    public final ItemSnapshot[] storage;
    /**
     * These slot fields are the array positions 0 to 3, not inventory indexes, so they share
     * values with hotbar slots and only the section tells them apart.
     */
    public final ItemSnapshot[] armor;    // index 0=helmet … 3=boots
    /**
     * Its slot field is 40, which of() passes explicitly.
     */
    public final ItemSnapshot   offhand;

    private PlayerSnapshot(String uuid, String name, double health, double maxHealth,
                           int food, float exp, int level, String world,
                           double x, double y, double z, String gameMode,
                           long timestamp,
                           ItemSnapshot[] hotbar, ItemSnapshot[] storage,
                           ItemSnapshot[] armor, ItemSnapshot offhand) {
        this.uuid      = uuid;
        this.name      = name;
        this.health    = health;
        this.maxHealth = maxHealth;
        this.food      = food;
        this.exp       = exp;
        this.level     = level;
        this.world     = world;
        this.x         = x;
        this.y         = y;
        this.z         = z;
        this.gameMode  = gameMode;
        this.timestamp = timestamp;
        this.hotbar    = hotbar;
        this.storage   = storage;
        this.armor     = armor;
        this.offhand   = offhand;
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    /**
     * Snapshots the given player's full state and inventory.
     *
     * @param player the online player to capture
     * @return new snapshot instance
     */
    public static PlayerSnapshot of(Player player) {
        // Stays at 20 when the attribute is absent or its lookup throws, so maxHealth is always
        // set.
        double maxHp = 20.0;
        try {
            AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
            if (attr != null) maxHp = attr.getValue();
        } catch (Exception ignored) { /* keep the default of 20 */ }

        PlayerInventory inv = player.getInventory();

        // Hotbar: slots 0-8
        ItemSnapshot[] hotbar = new ItemSnapshot[9];
        // ItemSnapshot.of turns null or air into an empty snapshot, so every array element is
        // non-null, which slotsJson depends on.
        for (int i = 0; i < 9; i++) {
            hotbar[i] = ItemSnapshot.of(i, inv.getItem(i));
        }

        // Storage: slots 9-35
        ItemSnapshot[] storage = new ItemSnapshot[27];
        // The index is shifted by 9, so i=0 reads inventory slot 9 and i=26 reads slot 35.
        for (int i = 0; i < 27; i++) {
            storage[i] = ItemSnapshot.of(i + 9, inv.getItem(i + 9));
        }

        // Armor in display order: 0=helmet, 1=chestplate, 2=leggings, 3=boots
        ItemStack[] armorItems = {
                inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots()
        };
        ItemSnapshot[] armor = new ItemSnapshot[4];
        for (int i = 0; i < 4; i++) {
            armor[i] = ItemSnapshot.of(i, armorItems[i]);
        }

        ItemSnapshot offhand = ItemSnapshot.of(40, inv.getItemInOffHand());

        Location loc = player.getLocation();

        // The argument order must match the constructor exactly, since several neighbouring
        // parameters share a type, such as x, y and z.
        return new PlayerSnapshot(
                player.getUniqueId().toString(),
                player.getName(),
                player.getHealth(),
                maxHp,
                player.getFoodLevel(),
                player.getExp(),
                player.getLevel(),
                player.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(),
                player.getGameMode().name(),
                System.currentTimeMillis(),
                hotbar, storage, armor, offhand);
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    /**
     * Returns a lightweight JSON summary without full inventory arrays.
     *
     * @return compact JSON object string
     */
    public String toSummaryJson() {
        // Rounds health to one decimal by scaling, rounding and dividing: 17.46 becomes 174.6,
        // rounds to 175, then 17.5.
        return new JsonBuilder()
                .field("uuid",      uuid)
                .field("name",      name)
                .field("health",    Math.round(health    * 10.0) / 10.0)
                .field("maxHealth", Math.round(maxHealth * 10.0) / 10.0)
                .field("food",      food)
                .field("level",     level)
                .field("world",     world)
                .field("gameMode",  gameMode)
                .field("timestamp", timestamp)
                .build();
    }

    /**
     * Returns a full JSON representation including all inventory arrays.
     *
     * @return full JSON object string including inventory sections
     */
    public String toDetailJson() {
        // Experience keeps three decimals, for example 0.12345 becomes 123.45, rounds to 123, then
        // 0.123. Coordinates keep one decimal, like health.
        return new JsonBuilder()
                .field("uuid",      uuid)
                .field("name",      name)
                .field("health",    Math.round(health    * 10.0) / 10.0)
                .field("maxHealth", Math.round(maxHealth * 10.0) / 10.0)
                .field("food",      food)
                .field("exp",       Math.round(exp * 1000.0) / 1000.0)
                .field("level",     level)
                .field("world",     world)
                .field("x",         Math.round(x * 10.0) / 10.0)
                .field("y",         Math.round(y * 10.0) / 10.0)
                .field("z",         Math.round(z * 10.0) / 10.0)
                .field("gameMode",  gameMode)
                .field("timestamp", timestamp)
                .fieldRaw("hotbar",  slotsJson(hotbar))
                .fieldRaw("storage", slotsJson(storage))
                .fieldRaw("armor",   slotsJson(armor))
                .fieldRaw("offhand", offhand.toJson())
                .build();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private static String slotsJson(ItemSnapshot[] slots) {
        // Joins each element's toJson with commas between them, so an empty array yields "[]" and
        // three slots yield "[a,b,c]".
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < slots.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(slots[i].toJson());
        }
        sb.append(']');
        return sb.toString();
    }
}
