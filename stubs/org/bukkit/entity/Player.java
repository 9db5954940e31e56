/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player in the game. */
public interface Player extends LivingEntity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    PlayerInventory getInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    int getFoodLevel();

    void setFoodLevel(int food);

    float getSaturation();

    void setSaturation(float saturation);

    void updateInventory();

    /** Breaks the block as if this player had mined it with the held item. */
    boolean breakBlock(Block block);

    boolean isOp();

    void setOp(boolean op);
}
