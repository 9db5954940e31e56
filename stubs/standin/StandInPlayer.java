/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

/**
 * A player of the stand-in server. The UUID is derived from the name as on an offline-mode
 * server, and the object keeps its state across quit and rejoin.
 */
public final class StandInPlayer extends StandInEntity.Living implements Player {

    private final StandInServer server;
    private final String name;
    private final StandInInventory inventory = new StandInInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private int level;
    private float exp;
    private int foodLevel = 20;
    private float saturation = 5f;
    private boolean op;
    boolean online;
    boolean playedBefore;

    StandInPlayer(StandInServer server, String name, Location spawn) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), spawn);
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int value) { level = value; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public void updateInventory() {}
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }

    /** An op has every permission; another player has the nodes that default to true. */
    @Override
    public boolean hasPermission(String node) { return op || server.isDefaultPermission(node); }

    @Override
    public void sendMessage(String message) { server.print("[to " + name + "] " + ChatColor.stripColor(message)); }

    /**
     * Fires BlockBreakEvent; unless it is cancelled, the block turns to air, an item of it drops
     * there, and a held tool takes one damage, breaking at its max durability.
     */
    @Override
    public boolean breakBlock(Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(Material.AIR);
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        ((StandInWorld) block.getWorld()).add(new StandInEntity.DroppedItem(at, new ItemStack(type), 10));
        ItemStack tool = inventory.getItemInMainHand();
        int max = tool.getType().getMaxDurability();
        if (max > 0 && tool.getItemMeta() instanceof Damageable meta) {
            meta.setDamage(meta.getDamage() + 1);
            if (meta.getDamage() >= max) inventory.setItemInMainHand(null); else tool.setItemMeta(meta);
        }
        return true;
    }
}
