/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 41 slots; getters hand out the stored stacks, setters store copies. */
public final class StandInInventory implements PlayerInventory {

    private static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    @Override public ItemStack[] getContents() { return slots.clone(); }
    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            // The stack limit is 1 for items with durability and 64 for all others; Paper uses
            // each material's own limit, such as 16 for ender pearls and 1 for potions.
            int max = rest.getType().getMaxDurability() > 0 ? 1 : 64;
            // Partial stacks of the same item fill first, then empty slots.
            for (int pass = 0; pass < 2; pass++) {
                for (int s = 0; s < 36 && rest.getAmount() > 0; s++) {
                    ItemStack in = slots[s];
                    int moved = Math.min(rest.getAmount(), in == null ? max : max - in.getAmount());
                    if (pass == 0 && in != null && similar(in, rest) && moved > 0) {
                        in.setAmount(in.getAmount() + moved);
                    } else if (pass == 1 && in == null) {
                        slots[s] = rest.clone();
                        slots[s].setAmount(moved);
                    } else {
                        continue;
                    }
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    private static boolean similar(ItemStack a, ItemStack b) {
        ItemStack one = b.clone();
        one.setAmount(a.getAmount());
        return a.equals(one);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < 36; i++) if (slots[i] == null) return i;
        return -1;
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public ItemStack getHelmet() { return slots[HELMET]; }
    @Override public ItemStack getChestplate() { return slots[CHESTPLATE]; }
    @Override public ItemStack getLeggings() { return slots[LEGGINGS]; }
    @Override public ItemStack getBoots() { return slots[BOOTS]; }
    @Override public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    @Override public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    @Override public void setLeggings(ItemStack item) { setItem(LEGGINGS, item); }
    @Override public void setBoots(ItemStack item) { setItem(BOOTS, item); }
    @Override public ItemStack getItemInMainHand() { return orAir(slots[held]); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(slots[OFF_HAND]); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }
}
