/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.inventory.meta;

/** Item data with the damage a tool or armour piece has taken. */
public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);
}
