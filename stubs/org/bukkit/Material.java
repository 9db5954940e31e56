/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit;

/**
 * Blocks and items. Each block names the tool kind that mines it ("pickaxe", "axe", "shovel",
 * "hoe" or null), which answers the stand-in's mineable tags.
 */
public enum Material implements Keyed {
    AIR(false, null, 0),
    STONE(true, "pickaxe", 0),
    COBBLESTONE(true, "pickaxe", 0),
    DEEPSLATE(true, "pickaxe", 0),
    GRANITE(true, "pickaxe", 0),
    NETHERRACK(true, "pickaxe", 0),
    OBSIDIAN(true, "pickaxe", 0),
    COAL_ORE(true, "pickaxe", 0),
    IRON_ORE(true, "pickaxe", 0),
    COPPER_ORE(true, "pickaxe", 0),
    GOLD_ORE(true, "pickaxe", 0),
    REDSTONE_ORE(true, "pickaxe", 0),
    LAPIS_ORE(true, "pickaxe", 0),
    DIAMOND_ORE(true, "pickaxe", 0),
    EMERALD_ORE(true, "pickaxe", 0),
    DEEPSLATE_IRON_ORE(true, "pickaxe", 0),
    DEEPSLATE_DIAMOND_ORE(true, "pickaxe", 0),
    ANCIENT_DEBRIS(true, "pickaxe", 0),
    SPAWNER(true, "pickaxe", 0),
    BEDROCK(true, null, 0),
    DIRT(true, "shovel", 0),
    GRASS_BLOCK(true, "shovel", 0),
    SAND(true, "shovel", 0),
    GRAVEL(true, "shovel", 0),
    CLAY(true, "shovel", 0),
    OAK_LOG(true, "axe", 0),
    BIRCH_LOG(true, "axe", 0),
    SPRUCE_LOG(true, "axe", 0),
    OAK_PLANKS(true, "axe", 0),
    OAK_LEAVES(true, "hoe", 0),
    HAY_BLOCK(true, "hoe", 0),
    GLASS(true, null, 0),
    WATER(false, null, 0),
    LAVA(false, null, 0),
    TORCH(false, null, 0),
    SHORT_GRASS(false, null, 0),
    WOODEN_PICKAXE(false, null, 59),
    WOODEN_AXE(false, null, 59),
    WOODEN_SHOVEL(false, null, 59),
    WOODEN_HOE(false, null, 59),
    WOODEN_SWORD(false, null, 59),
    STONE_PICKAXE(false, null, 131),
    STONE_AXE(false, null, 131),
    STONE_SHOVEL(false, null, 131),
    STONE_HOE(false, null, 131),
    STONE_SWORD(false, null, 131),
    IRON_PICKAXE(false, null, 250),
    IRON_AXE(false, null, 250),
    IRON_SHOVEL(false, null, 250),
    IRON_HOE(false, null, 250),
    IRON_SWORD(false, null, 250),
    GOLDEN_PICKAXE(false, null, 32),
    GOLDEN_AXE(false, null, 32),
    GOLDEN_SHOVEL(false, null, 32),
    GOLDEN_HOE(false, null, 32),
    GOLDEN_SWORD(false, null, 32),
    DIAMOND_PICKAXE(false, null, 1561),
    DIAMOND_AXE(false, null, 1561),
    DIAMOND_SHOVEL(false, null, 1561),
    DIAMOND_HOE(false, null, 1561),
    DIAMOND_SWORD(false, null, 1561),
    NETHERITE_PICKAXE(false, null, 2031),
    NETHERITE_AXE(false, null, 2031),
    NETHERITE_SHOVEL(false, null, 2031),
    NETHERITE_HOE(false, null, 2031),
    NETHERITE_SWORD(false, null, 2031),
    IRON_HELMET(false, null, 165),
    IRON_CHESTPLATE(false, null, 240),
    IRON_LEGGINGS(false, null, 225),
    IRON_BOOTS(false, null, 195),
    DIAMOND_HELMET(false, null, 363),
    DIAMOND_CHESTPLATE(false, null, 528),
    DIAMOND_LEGGINGS(false, null, 495),
    DIAMOND_BOOTS(false, null, 429),
    SHIELD(false, null, 336),
    DIAMOND(false, null, 0),
    EMERALD(false, null, 0),
    COAL(false, null, 0),
    RAW_IRON(false, null, 0),
    IRON_INGOT(false, null, 0),
    GOLD_INGOT(false, null, 0),
    STICK(false, null, 0),
    TOTEM_OF_UNDYING(false, null, 0),
    BREAD(false, null, 0),
    APPLE(false, null, 0),
    COOKED_BEEF(false, null, 0),
    GOLDEN_APPLE(false, null, 0);

    private final boolean solid;
    private final String mineableWith;
    private final short maxDurability;

    Material(boolean solid, String mineableWith, int maxDurability) {
        this.solid = solid;
        this.mineableWith = mineableWith;
        this.maxDurability = (short) maxDurability;
    }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase()); }

    /**
     * Only AIR counts here. Bukkit's isAir also answers true for CAVE_AIR and VOID_AIR, which this
     * stub does not define.
     */
    public boolean isAir() { return this == AIR; }

    public boolean isSolid() { return solid; }

    public short getMaxDurability() { return maxDurability; }

    /** The tool kind whose mineable tag holds this block, or null. */
    public String mineableWith() { return mineableWith; }
}
