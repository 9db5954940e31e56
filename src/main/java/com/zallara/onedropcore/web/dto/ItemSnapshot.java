package com.zallara.onedropcore.web.dto;

import com.zallara.onedropcore.util.JsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lightweight representation of a single inventory slot.
 * Uses {@code String} material names instead of {@link org.bukkit.Material} enums.
 */
public final class ItemSnapshot {

    public final int slot;
    /** Material enum name, e.g. "DIAMOND_SWORD" */
    public final String material;
    /** Lowercase material key, e.g. "diamond_sword" */
    public final String materialKey;
    public final int amount;
    /** Current damage / durability stored in the meta */
    public final int damage;
    /** Maximum durability for this material type (0 when not applicable) */
    public final int maxDurability;
    public final String displayName;
    /** Item lore lines (ChatColor stripped) */
    public final List<String> lore;
    /** Enchantment entries formatted as "enchant_name:level" */
    public final List<String> enchantments;
    public final boolean empty;

    private ItemSnapshot(int slot, String material, String materialKey, int amount,
                         int damage, int maxDurability, String displayName,
                         List<String> lore, List<String> enchantments, boolean empty) {
        this.slot          = slot;
        this.material      = material;
        this.materialKey   = materialKey;
        this.amount        = amount;
        this.damage        = damage;
        this.maxDurability = maxDurability;
        this.displayName   = displayName;
        this.lore          = lore;
        this.enchantments  = enchantments;
        this.empty         = empty;
    }

    // ── Factory methods ───────────────────────────────────────────────────────

    /** Creates a snapshot for an empty (null or air) slot. */
    public static ItemSnapshot empty(int slot) {
        // An empty slot reports "AIR", amount 0 and empty immutable lists, with the empty flag
        // set.
        return new ItemSnapshot(slot, "AIR", "air", 0, 0, 0, "", List.of(), List.of(), true);
    }

    /**
     * Takes a full snapshot of the given {@link ItemStack}.
     *
     * @param slot inventory slot index (caller decides the mapping)
     * @param item the item to capture (may be null or air)
     * @return populated snapshot
     */
    public static ItemSnapshot of(int slot, ItemStack item) {
        // Null and air both become a placeholder that keeps its slot index, so snapshot arrays
        // never hold null.
        if (item == null || item.getType().isAir()) return empty(slot);

        String mat    = item.getType().name();
        String matKey = mat.toLowerCase();
        int damage    = 0;
        int maxDur    = 0;
        String dName  = "";
        List<String> loreLines = new ArrayList<>();
        List<String> encList   = new ArrayList<>();

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                // Color codes are stripped so JSON consumers get plain text.
                dName = ChatColor.stripColor(meta.getDisplayName());
            }
            // Lore lines are stored without color codes; an item with no lore yields an empty
            // list, not null.
            if (meta.hasLore() && meta.getLore() != null) {
                for (String line : meta.getLore()) {
                    loreLines.add(ChatColor.stripColor(line));
                }
            }
            // Only damageable meta fills these; other items keep 0 and 0. Remaining uses are
            // maxDurability minus damage, e.g. 1561 - 100 = 1461 for a diamond sword.
            if (meta instanceof Damageable dmg) {
                damage = dmg.getDamage();
                maxDur = item.getType().getMaxDurability();
            }
        }

        for (Map.Entry<Enchantment, Integer> e : item.getEnchantments().entrySet()) {
            // Goes from Enchantment to NamespacedKey to its bare key, dropping the namespace, so
            // Sharpness V becomes "sharpness:5".
            encList.add(e.getKey().getKey().getKey() + ":" + e.getValue());
        }

        return new ItemSnapshot(
                slot, mat, matKey,
                item.getAmount(),
                damage, maxDur,
                dName, loreLines, encList,
                false);
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    /**
     * Encodes this snapshot as a JSON object string.
     *
     * @return JSON string, e.g. {@code {"slot":0,"material":"DIRT",...}}
     */
    public String toJson() {
        // Each entry is quoted here, and the arrays go in through fieldRaw so they are not quoted
        // a second time; an empty list gives "[]".
        StringBuilder enchJson = new StringBuilder("[");
        for (int i = 0; i < enchantments.size(); i++) {
            if (i > 0) enchJson.append(',');
            enchJson.append(JsonBuilder.quote(enchantments.get(i)));
        }
        enchJson.append(']');

        StringBuilder loreJson = new StringBuilder("[");
        for (int i = 0; i < lore.size(); i++) {
            if (i > 0) loreJson.append(',');
            loreJson.append(JsonBuilder.quote(lore.get(i)));
        }
        loreJson.append(']');

        return new JsonBuilder()
                .field("slot",          slot)
                .field("material",      material)
                .field("materialKey",   materialKey)
                .field("amount",        amount)
                .field("damage",        damage)
                .field("maxDurability", maxDurability)
                .field("displayName",   displayName)
                .fieldRaw("lore",         loreJson.toString())
                .fieldRaw("enchantments", enchJson.toString())
                .field("empty",         empty)
                .build();
    }
}
