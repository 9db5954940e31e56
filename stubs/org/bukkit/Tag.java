/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit;

import standin.MaterialTag;

/** A named group of materials. */
public interface Tag<T extends Keyed> extends Keyed {

    Tag<Material> MINEABLE_PICKAXE = new MaterialTag("mineable/pickaxe", "pickaxe");
    Tag<Material> MINEABLE_AXE = new MaterialTag("mineable/axe", "axe");
    Tag<Material> MINEABLE_SHOVEL = new MaterialTag("mineable/shovel", "shovel");
    Tag<Material> MINEABLE_HOE = new MaterialTag("mineable/hoe", "hoe");

    boolean isTagged(T item);
}
