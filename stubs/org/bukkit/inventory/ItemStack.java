/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInMeta;

/** A stack of one material, with its meta and enchantments. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private StandInMeta meta = new StandInMeta();
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the item's meta; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new StandInMeta() : (StandInMeta) itemMeta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return Collections.unmodifiableMap(enchantments); }

    public int getEnchantmentLevel(Enchantment ench) { return enchantments.getOrDefault(ench, 0); }

    public void addUnsafeEnchantment(Enchantment ench, int level) { enchantments.put(ench, level); }

    // ── Byte form ──

    /** The item as bytes that {@link #deserializeBytes} reads back. */
    public byte[] serializeAsBytes() {
        // Only air is refused. Paper also refuses a stack whose amount is zero or less.
        if (type.isAir()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeInt(meta.getDamage());
            out.writeBoolean(meta.hasDisplayName());
            if (meta.hasDisplayName()) out.writeUTF(meta.getDisplayName());
            List<String> lore = meta.hasLore() ? meta.getLore() : List.of();
            out.writeInt(lore.size());
            for (String line : lore) out.writeUTF(line);
            out.writeInt(enchantments.size());
            for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
                out.writeUTF(e.getKey().getKey().getKey());
                out.writeInt(e.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads an item written by {@link #serializeAsBytes}. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            item.meta.setDamage(in.readInt());
            if (in.readBoolean()) item.meta.setDisplayName(in.readUTF());
            int loreLines = in.readInt();
            if (loreLines > 0) {
                List<String> lore = new ArrayList<>();
                for (int i = 0; i < loreLines; i++) lore.add(in.readUTF());
                item.meta.setLore(lore);
            }
            for (int i = in.readInt(); i > 0; i--) {
                Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(in.readUTF()));
                item.enchantments.put(ench, in.readInt());
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }

    // ── Object ──

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            copy.enchantments = new LinkedHashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack i && type == i.type && amount == i.amount
                && meta.equals(i.meta) && enchantments.equals(i.enchantments);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta, enchantments); }

    @Override
    public String toString() {
        // This format differs from Bukkit's, which prints ItemStack{TYPE x amount, meta}.
        return type + " x" + amount + (meta.getDamage() > 0 ? " damage=" + meta.getDamage() : "")
                + (meta.hasDisplayName() ? " name=" + meta.getDisplayName() : "")
                + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
