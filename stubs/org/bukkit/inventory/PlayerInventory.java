/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off-hand.
 * Empty slots read as null, but the hands read as AIR.
 */
public interface PlayerInventory {

    ItemStack[] getContents();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    int firstEmpty();

    void clear();

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    void setBoots(ItemStack item);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
