/*
 * Dispatches the /rollinv admin command to handlers that list, save and restore player inventory
 * checkpoints, and supplies its tab completion. onCommand checks the rollback permission and then
 * routes on the lowercased first argument. Each handler validates its own arguments, replies to
 * the sender with the configured prefix, and hands the work to the checkpoint service, the
 * repository or the pending-restore queue. Online players are restored at once through the
 * service. For offline players, the chosen checkpoint is resolved here to a stored record id and
 * queued for their next login. Limits such as the highest checkpoint index are read from the
 * shared ConfigManager fields at call time.
 */
package com.zallara.onedropcore.commands;

import com.zallara.onedropcore.checkpoint.CheckpointRecord;
import com.zallara.onedropcore.checkpoint.CheckpointRepository;
import com.zallara.onedropcore.checkpoint.CheckpointService;
import com.zallara.onedropcore.checkpoint.PendingRestoreService;
import com.zallara.onedropcore.config.ConfigManager;
import com.zallara.onedropcore.util.ColorUtil;
import com.zallara.onedropcore.util.PermissionUtil;
import com.zallara.onedropcore.util.TimeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /rollinv subcommands:
 *
 *   /rollinv checkpoint <username> <number>  (1=newest)
 *   /rollinv list <username>
 *   /rollinv save <username>
 *   /rollinv saveall
 *   /rollinv restorelatest <username>
 *   /rollinv help
 */
public class RollInvCommand implements CommandExecutor, TabCompleter {

    /**
     * Its fields are read on every command rather than copied here, so values changed by a config
     * reload apply to the next command.
     */
    private final ConfigManager cfg;
    private final CheckpointService checkpoints;
    /**
     * Used only for read lookups of stored checkpoints by UUID, which work whether or not the
     * player is online.
     */
    private final CheckpointRepository repo;
    /**
     * Receives a stored record id for a player who is offline, to be applied on their next login.
     */
    private final PendingRestoreService pendingRestore;

    public RollInvCommand(ConfigManager cfg, CheckpointService checkpoints,
                          CheckpointRepository repo, PendingRestoreService pendingRestore) {
        this.cfg = cfg;
        this.checkpoints = checkpoints;
        this.repo = repo;
        this.pendingRestore = pendingRestore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand first needs onedropcore.rollback, including list and save, which then
        // check their own permission as well; a sender with only onedropcore.checkpoint.list is
        // refused here.
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.rollback")) return true;

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Matching ignores case. An unknown subcommand shows help rather than an error, and
        // returning true in every case stops Bukkit from printing the plugin.yml usage text.
        switch (args[0].toLowerCase()) {
            case "checkpoint" -> handleCheckpoint(sender, args);
            case "list" -> handleList(sender, args);
            case "save" -> handleSave(sender, args);
            case "saveall" -> handleSaveAll(sender);
            case "restorelatest" -> handleRestoreLatest(sender, args);
            case "help" -> sendHelp(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    // ------------------------------------------------------------------
    // /rollinv checkpoint <username> <number>  (1 = newest)
    // ------------------------------------------------------------------

    private void handleCheckpoint(CommandSender sender, String[] args) {
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.rollback")) return;

        if (args.length < 3) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cUsage: /rollinv checkpoint <username> <1-10>"));
            return;
        }

        String targetName = args[1];
        int index;
        try {
            index = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cCheckpoint index must be a number between 1 and 10."));
            return;
        }

        // The upper bound is the configured per-player limit, which is also the count requested
        // from the repository below, so an index that passes here can still fail later when fewer
        // checkpoints are stored.
        if (index < 1 || index > cfg.maxCheckpointsPerPlayer) {
            sender.sendMessage(cfg.prefix()
                    + ColorUtil.color("&cCheckpoint index must be between 1 and "
                    + cfg.maxCheckpointsPerPlayer + "."));
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null && target.isOnline()) {
            // Player is online — restore immediately
            Player admin = sender instanceof Player p ? p : null;
            // The online path passes the 1-based index to the service unchanged. A console sender
            // passes a null admin, and the service then answers the console.
            checkpoints.restore(admin, target, index);
        } else {
            // Player is offline
            if (!cfg.pendingRestoreForOffline) {
                sender.sendMessage(cfg.prefix()
                        + ColorUtil.color("&cPlayer &e" + targetName
                        + " &cis offline and pending_restore_for_offline_players is disabled."));
                return;
            }

            // Resolves the name without the player being online; null means the server has no
            // record of them joining.
            UUID targetUuid = findUuidByName(targetName);
            if (targetUuid == null) {
                sender.sendMessage(cfg.prefix()
                        + ColorUtil.color("&cCould not find player data for &e" + targetName
                        + "&c. They must have joined at least once."));
                return;
            }

            // Requests at most the configured number of records. The call and limit match
            // handleList, so #n here is the same entry that /rollinv list shows as #n.
            List<CheckpointRecord> records = repo.getCheckpoints(targetUuid, cfg.maxCheckpointsPerPlayer);
            if (records.isEmpty()) {
                sender.sendMessage(cfg.prefix()
                        + ColorUtil.color("&cNo checkpoints found for &e" + targetName + "&c."));
                return;
            }
            // Converts the 1-based index to a list position. With three stored records, index 3
            // gives idx 2, the last entry; index 4 gives idx 3, and the size check below replies
            // "Max: 3".
            int idx = index - 1;
            if (idx >= records.size()) {
                sender.sendMessage(cfg.prefix()
                        + ColorUtil.color("&cCheckpoint #" + index + " does not exist. Max: &e" + records.size()));
                return;
            }
            CheckpointRecord rec = records.get(idx);
            // The record's id is queued rather than the index, so the choice stays tied to this
            // record if newer checkpoints change the numbering before the player logs in.
            pendingRestore.queueRestore(targetUuid, rec.id);
            sender.sendMessage(cfg.prefix()
                    + ColorUtil.color("&aQueued rollback to checkpoint #" + index
                    + " for &e" + targetName + " &a– will be applied on next login."));
        }
    }

    // ------------------------------------------------------------------
    // /rollinv list <username>
    // ------------------------------------------------------------------

    private void handleList(CommandSender sender, String[] args) {
        // Checked after the rollback gate in onCommand, so listing needs both permissions.
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.checkpoint.list")) return;

        if (args.length < 2) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cUsage: /rollinv list <username>"));
            return;
        }

        String name = args[1];
        // Accepts offline players who have joined before, unlike save and restorelatest.
        UUID uuid = findUuidByName(name);
        if (uuid == null) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cPlayer &e" + name + " &cnot found."));
            return;
        }

        List<CheckpointRecord> records = repo.getCheckpoints(uuid, cfg.maxCheckpointsPerPlayer);
        if (records.isEmpty()) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&7No checkpoints found for &e" + name + "&7."));
            return;
        }

        sender.sendMessage(cfg.prefix() + ColorUtil.color("&eCheckpoints for &f" + name + " &e(newest first):"));
        // Numbers start at 1 in the same order the checkpoint subcommand indexes, so an admin can
        // pass a listed number straight to /rollinv checkpoint.
        for (int i = 0; i < records.size(); i++) {
            CheckpointRecord r = records.get(i);
            // A label is appended only when it is non-null and non-empty; otherwise the line shows
            // just the number and formatted time.
            String label = (r.label != null && !r.label.isEmpty()) ? " &8[" + r.label + "&8]" : "";
            sender.sendMessage(ColorUtil.color("  &f#" + (i + 1) + " &7" + TimeUtil.format(r.timestamp) + label));
        }
    }

    // ------------------------------------------------------------------
    // /rollinv save <username>
    // ------------------------------------------------------------------

    private void handleSave(CommandSender sender, String[] args) {
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.checkpoint.save")) return;

        if (args.length < 2) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cUsage: /rollinv save <username>"));
            return;
        }

        // Only online players are found here, so save cannot snapshot someone who is offline.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cPlayer &e" + args[1] + " &cis not online."));
            return;
        }

        // Saved with the label "manual", which /rollinv list shows next to the entry.
        checkpoints.saveCheckpoint(target, "manual");
        sender.sendMessage(cfg.prefix() + ColorUtil.color("&aCheckpoint saved for &e" + target.getName() + "&a."));
    }

    // ------------------------------------------------------------------
    // /rollinv saveall
    // ------------------------------------------------------------------

    private void handleSaveAll(CommandSender sender) {
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.checkpoint.save")) return;
        // One call covers every online player; the confirmation below does not report how many
        // were saved.
        checkpoints.saveAllOnline();
        sender.sendMessage(cfg.prefix() + ColorUtil.color("&aCheckpoints saved for all online players."));
    }

    // ------------------------------------------------------------------
    // /rollinv restorelatest <username>
    // ------------------------------------------------------------------

    private void handleRestoreLatest(CommandSender sender, String[] args) {
        if (!PermissionUtil.checkOrDeny(sender, "onedropcore.rollback")) return;

        if (args.length < 2) {
            sender.sendMessage(cfg.prefix() + ColorUtil.color("&cUsage: /rollinv restorelatest <username>"));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        // This path has no offline queueing; for an offline player the same result needs /rollinv
        // checkpoint <user> 1, which can queue.
        if (target == null || !target.isOnline()) {
            sender.sendMessage(cfg.prefix()
                    + ColorUtil.color("&cPlayer &e" + args[1] + " &cmust be online for restorelatest."));
            return;
        }

        // A console sender yields a null admin, as in the online checkpoint path.
        Player admin = sender instanceof Player p ? p : null;
        // Index 1 is the newest checkpoint, so this matches /rollinv checkpoint <user> 1 for an
        // online player.
        checkpoints.restore(admin, target, 1);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Looks up a UUID from the online player list or falls back to OfflinePlayer. */
    @SuppressWarnings("deprecation")
    private UUID findUuidByName(String name) {
        // Online players are resolved directly, before the name-based offline lookup.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();

        // The name-based getOfflinePlayer is deprecated in Bukkit, hence the suppression.
        // hasPlayedBefore rejects names this server has never seen, so such names give null rather
        // than a UUID.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(name);
        if (offlinePlayer != null && offlinePlayer.hasPlayedBefore()) {
            return offlinePlayer.getUniqueId();
        }
        return null;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(cfg.prefix() + ColorUtil.color("&e--- RollInv Commands ---"));
        // The "1-10" range here is fixed text and does not follow the configured per-player
        // maximum.
        sender.sendMessage(ColorUtil.color("  &f/rollinv checkpoint <user> <1-10> &7- Restore a checkpoint (1=newest)"));
        sender.sendMessage(ColorUtil.color("  &f/rollinv list <user> &7- List saved checkpoints"));
        sender.sendMessage(ColorUtil.color("  &f/rollinv save <user> &7- Manually save a checkpoint"));
        sender.sendMessage(ColorUtil.color("  &f/rollinv saveall &7- Save all online players"));
        sender.sendMessage(ColorUtil.color("  &f/rollinv restorelatest <user> &7- Restore newest checkpoint"));
        sender.sendMessage(ColorUtil.color("  &f/rollinv help &7- Show this help"));
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is gated only by the rollback permission, matching the gate in onCommand.
        if (!sender.hasPermission("onedropcore.rollback")) return Collections.emptyList();

        if (args.length == 1) {
            // Filters by the lowercased prefix typed so far; for example "SA" yields "save" and
            // "saveall".
            return Arrays.stream(new String[]{"checkpoint", "list", "save", "saveall", "restorelatest", "help"})
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // saveall and help take no username, so they get no name suggestions.
            if (List.of("checkpoint", "list", "save", "restorelatest").contains(sub)) {
                // Only online names are offered, even for list and checkpoint, which also accept
                // players who are offline.
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
        }
        if (args.length == 3 && "checkpoint".equals(args[0].toLowerCase())) {
            // Offers 1 through the configured maximum, filtered by prefix; with a maximum of 10
            // and "1" typed, it suggests "1" and "10".
            return IntStream.rangeClosed(1, cfg.maxCheckpointsPerPlayer)
                    .mapToObj(Integer::toString)
                    .filter(s -> s.startsWith(args[2]))
                    .toList();
        }
        return Collections.emptyList();
    }
}
