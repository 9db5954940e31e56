/*
 * Routes each player's block events to the auto-tools and auto-miner services. The global config
 * switch gates both, and the player's own toggle also gates auto-tools. A tool switch is tried
 * when a block is first damaged and again when it breaks. The auto-miner sees only breaks that no
 * handler cancelled.
 */
package com.zallara.onedropcore.listeners;

import com.zallara.onedropcore.autominer.AutoMinerService;
import com.zallara.onedropcore.autotools.AutoToolsService;
import com.zallara.onedropcore.config.ConfigManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;

public class BlockListener implements Listener {

    private final ConfigManager cfg;
    private final AutoToolsService autoTools;
    private final AutoMinerService autoMiner;

    public BlockListener(ConfigManager cfg, AutoToolsService autoTools, AutoMinerService autoMiner) {
        this.cfg = cfg;
        this.autoTools = autoTools;
        this.autoMiner = autoMiner;
    }

    // AutoTools: switch on damage (before break starts)
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        if (!cfg.autoToolsEnabled) return;
        if (!autoTools.isEnabled(player)) return;
        // At LOWEST priority the held tool changes before later handlers act on the same damage
        // event.
        autoTools.switchTool(player, event.getBlock().getType());
    }

    // AutoMiner: handle actual break
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Repeating the switch here covers a break that had no handled damage event before it.
        if (cfg.autoToolsEnabled && autoTools.isEnabled(player)) {
            autoTools.switchTool(player, event.getBlock().getType());
        }
        if (cfg.autoMinerEnabled) {
            // At MONITOR with ignoreCancelled, the auto-miner runs after every other handler and
            // only for breaks none of them cancelled.
            autoMiner.onBlockBreak(player, event.getBlock());
        }
    }
}
