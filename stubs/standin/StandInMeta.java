/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.Damageable;

/** The meta of every item: display name, lore and damage. */
public final class StandInMeta implements Damageable {

    private String displayName;
    private List<String> lore;
    private int damage;

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = value; }

    @Override
    public StandInMeta clone() {
        StandInMeta copy = new StandInMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.damage = damage;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInMeta m && damage == m.damage && Objects.equals(displayName, m.displayName)
                && Objects.equals(getLore(), m.getLore());
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, damage); }
}
