/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/** A mineable tag answered from each material's tool kind. */
public final class MaterialTag implements Tag<Material> {

    private final NamespacedKey key;
    private final String tool;

    public MaterialTag(String key, String tool) {
        this.key = NamespacedKey.minecraft(key);
        this.tool = tool;
    }

    @Override
    public boolean isTagged(Material item) { return tool.equals(item.mineableWith()); }

    @Override
    public NamespacedKey getKey() { return key; }
}
