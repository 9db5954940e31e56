/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in for a Paper server, in memory: it loads the plug-in named by plugin.yml on the class
 * path, runs its tasks by ticks, hands events to its listeners and console lines to its commands,
 * and keeps one world with its players. Every line it prints goes to standard output and is kept.
 */
public final class StandInServer implements Server, PluginManager {

    private record Handled(Listener listener, Method method, EventHandler spec) {}

    private final File folder;
    private final Logger log;
    private final StandInScheduler scheduler;
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Boolean> defaultTrue = new HashMap<>();
    private final List<Handled> handlers = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;
    private double tps = 20.0;

    public StandInServer(File folder) {
        this.folder = folder;
        this.log = logger("Server", "");
        this.scheduler = new StandInScheduler(log);
    }

    // ── Output ──

    /** Prints a line to standard output and keeps it. */
    public synchronized void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    /** Every line printed so far. */
    public synchronized List<String> output() { return new ArrayList<>(output); }

    private Logger logger(String name, String tag) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                        + r.getLevel() + "]: " + tag + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    // ── Lifecycle ──

    /** Loads the plug-in from plugin.yml on the class path and enables it. */
    public void start() {
        Bukkit.setServer(this);
        log.info("Starting stand-in Paper server in " + folder.getAbsolutePath());
        Map<String, Object> desc;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            desc = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("plugin.yml not found on the class path", e);
        }
        String name = (String) desc.get("name");
        // Only each command's usage is read; aliases and the permission a command declares are
        // ignored. Unlike Paper, no alias works and no permission is checked before the executor
        // runs.
        map(desc.get("commands")).forEach((cmd, spec) -> commands.put(cmd.toLowerCase(), new PluginCommand(
                cmd, String.valueOf(map(spec).getOrDefault("usage", "")))));
        // Only the default of each node is read, and true and not op grant the node to every
        // non-op. Children are ignored, and ops hold every node. Paper grants children and
        // withholds not op nodes from ops.
        map(desc.get("permissions")).forEach((node, spec) -> defaultTrue.put(node,
                List.of("true", "not op").contains(String.valueOf(map(spec).get("default")))));
        try {
            plugin = (JavaPlugin) Class.forName((String) desc.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(folder, "plugins/" + name), logger(name, "[" + name + "] "), commands);
            log.info("Enabling " + name + " v" + desc.get("version"));
            plugin.onEnable();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed enable is only logged and the plug-in stays set. Its listeners and tasks
            // stay live, and stop later runs onDisable. Paper disables a plug-in whose onEnable
            // throws.
            log.log(Level.SEVERE, "Error occurred while enabling " + name, e);
        }
        log.info("Done! Type a command, or stop.");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : Map.of(); }

    /** Disables the plug-in, once. */
    public void stop() {
        log.info("Stopping server");
        if (plugin == null) return;
        log.info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        // Tasks are cancelled but the listeners stay registered, so events still reach them after
        // stop; Paper unregisters a disabled plug-in's listeners.
        scheduler.cancelTasks(plugin);
        plugin = null;
    }

    /** Runs n ticks: scheduled tasks first, then the world's entities age. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            world.tick();
        }
    }

    // ── Server ──

    @Override public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase());
        return p != null && p.online ? p : null;
    }

    /** A known player, or one who never joined, with the name's offline-mode UUID. */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = players.get(name.toLowerCase());
        return p != null ? p : new StandInPlayer(this, name, spawn());
    }

    /**
     * The name must match exactly here; Paper looks worlds up without regard to case.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * All three averages are the value last set by the tps console line, 20 at first; Paper
     * reports measured averages over 1, 5 and 15 minutes.
     */
    @Override public double[] getTPS() { return new double[]{tps, tps, tps}; }

    public StandInWorld world() { return world; }

    /** A player who has joined at least once, or null. */
    public StandInPlayer player(String name) { return players.get(name.toLowerCase()); }

    boolean isDefaultPermission(String node) { return defaultTrue.getOrDefault(node, false); }

    private Location spawn() { return new Location(world, 0.5, 65, 0.5); }

    // ── Events ──

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, and the owner is ignored; Paper also finds non-public
        // handlers and refuses listeners of a disabled plug-in.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handled(listener, m, spec));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    /** Hands the event to each handler of its type, LOWEST to MONITOR. */
    @Override
    public void callEvent(Event event) {
        for (Handled h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                // Reached when the listener's class is not public; Paper makes handler methods
                // accessible, so such listeners work there.
                throw new IllegalStateException(e);
            }
        }
    }

    // ── Commands ──

    /** Runs a command line for the sender, as typed in chat without the slash. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        // A command without an executor is reported unknown here; in Paper a plug-in command's
        // executor defaults to the plug-in's own onCommand.
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!cmd.getExecutor().onCommand(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length))
                    && !cmd.getUsage().isEmpty()) {
                sender.sendMessage(cmd.getUsage().replace("<command>", words[0]));
            }
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions of the last word of the line; a trailing space starts an empty word. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        // Without a completer the list is empty; Paper falls back to the plug-in's onTabComplete
        // and, when that gives null, to matching online player names.
        if (cmd == null || cmd.getTabCompleter() == null || words.length < 2) return List.of();
        return cmd.getTabCompleter().onTabComplete(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ── Console ──

    /** Runs one console line and returns the lines it printed. */
    public List<String> run(String line) {
        int from;
        synchronized (this) {
            from = output.size();
        }
        try {
            console(line.startsWith("/") ? line.substring(1) : line);
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
        synchronized (this) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    private void console(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase()) {
            case "join" -> join(w[1]);
            case "quit" -> quit(online(w[1]));
            case "kill" -> kill(online(w[1]));
            case "op" -> {
                known(w[1]).setOp(true);
                print("Made " + w[1] + " a server operator");
            }
            case "deop" -> {
                known(w[1]).setOp(false);
                print("Made " + w[1] + " no longer a server operator");
            }
            case "as" -> dispatch(online(w[1]), line.trim().split("\\s+", 3)[2]);
            case "give" -> give(online(w[1]), w);
            case "setblock" -> {
                block(w, 1).setType(Material.valueOf(w[4].toUpperCase()));
                print("Changed the block at " + w[1] + ", " + w[2] + ", " + w[3]);
            }
            case "fill" -> {
                Material m = Material.valueOf(w[7].toUpperCase());
                int[] a = ints(w, 1, 6);
                int n = 0;
                for (int x = Math.min(a[0], a[3]); x <= Math.max(a[0], a[3]); x++)
                    for (int y = Math.min(a[1], a[4]); y <= Math.max(a[1], a[4]); y++)
                        for (int z = Math.min(a[2], a[5]); z <= Math.max(a[2], a[5]); z++, n++)
                            world.getBlockAt(x, y, z).setType(m);
                print("Successfully filled " + n + " block(s)");
            }
            case "break" -> {
                StandInPlayer p = online(w[1]);
                Block b = block(w, 2);
                BlockDamageEvent damage = new BlockDamageEvent(b, p);
                callEvent(damage);
                if (!damage.isCancelled()) p.breakBlock(b);
                print(p.getName() + " dug " + w[2] + " " + w[3] + " " + w[4] + ": now " + b.getType());
            }
            case "tp" -> {
                StandInPlayer p = online(w[1]);
                p.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        w.length > 5 ? Float.parseFloat(w[5]) : p.getLocation().getYaw(), 0f));
                print("Teleported " + p.getName() + " to " + p.getLocation() + " facing " + p.getFacing());
            }
            case "summon" -> summon(w);
            case "tps" -> {
                tps = Double.parseDouble(w[1]);
                print("TPS set to " + tps);
            }
            case "tick" -> {
                tick(Integer.parseInt(w[1]));
                print("Ran " + w[1] + " tick(s)");
            }
            case "block" -> print("Block at " + w[1] + " " + w[2] + " " + w[3] + ": " + block(w, 1).getType());
            case "inv" -> inv(known(w[1]));
            case "complete" -> {
                String rest = line.stripLeading().split("\\s+", 3)[2];
                CommandSender who = w[1].equalsIgnoreCase("console") ? console : online(w[1]);
                print("Completions: " + complete(who, rest));
            }
            default -> dispatch(console, line);
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = known(name);
        if (!p.online) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static int[] ints(String[] w, int from, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = Integer.parseInt(w[from + i]);
        return out;
    }

    private Block block(String[] w, int from) {
        int[] a = ints(w, from, 3);
        return world.getBlockAt(a[0], a[1], a[2]);
    }

    /** Joins the player at the spawn point, or where the player left. */
    public StandInPlayer join(String name) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name, spawn()));
        if (p.online) throw new IllegalArgumentException(name + " is already online");
        p.online = true;
        p.teleport(p.getLocation());
        print(p.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(p));
        p.playedBefore = true;
        return p;
    }

    public void quit(StandInPlayer p) {
        print(p.getName() + " left the game");
        callEvent(new PlayerQuitEvent(p));
        p.online = false;
    }

    /** The player dies and respawns at the spawn point. */
    public void kill(StandInPlayer p) {
        // Items and experience stay with the player and the respawn is immediate. In Paper the
        // player drops the inventory and experience unless the event keeps them, and respawns only
        // when the client asks.
        p.setHealth(0);
        print(p.getName() + " died");
        callEvent(new PlayerDeathEvent(p));
        p.setHealth(20.0);
        p.setFoodLevel(20);
        p.teleport(spawn());
    }

    private void give(StandInPlayer p, String[] w) {
        ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase()), 1);
        for (int i = 3; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if (kv.length == 1) {
                item.setAmount(Integer.parseInt(kv[0]));
            } else if (kv[0].equalsIgnoreCase("damage")) {
                Damageable meta = (Damageable) item.getItemMeta();
                meta.setDamage(Integer.parseInt(kv[1]));
                item.setItemMeta(meta);
            } else {
                Enchantment e = Enchantment.getByKey(NamespacedKey.minecraft(kv[0].toLowerCase()));
                if (e == null) throw new IllegalArgumentException("Unknown enchantment " + kv[0]);
                item.addUnsafeEnchantment(e, Integer.parseInt(kv[1]));
            }
        }
        Map<Integer, ItemStack> left = p.getInventory().addItem(item);
        print("Gave " + item + " to " + p.getName() + (left.isEmpty() ? "" : "; no room for " + left.get(0).getAmount()));
    }

    private void summon(String[] w) {
        int count = 1;
        String name = null;
        boolean tamed = false;
        for (int i = 5; i < w.length; i++) {
            if (w[i].startsWith("name=")) name = w[i].substring(5);
            else if (w[i].equalsIgnoreCase("tamed")) tamed = true;
            else count = Integer.parseInt(w[i]);
        }
        Location at = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        for (int i = 0; i < count; i++) {
            StandInEntity e = world.add(StandInEntity.create(w[1], at));
            e.setCustomName(name);
            if (e instanceof Tameable t) t.setTamed(tamed);
        }
        print("Summoned " + count + " " + w[1].toLowerCase());
    }

    private void inv(StandInPlayer p) {
        print(p.getName() + ": held slot " + p.getInventory().getHeldItemSlot() + ", health " + p.getHealth()
                + ", food " + p.getFoodLevel() + ", level " + p.getLevel() + ", " + p.getGameMode()
                + ", at " + p.getLocation() + (p.online ? "" : " (offline)"));
        ItemStack[] slots = p.getInventory().getContents();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) print("  slot " + i + ": " + slots[i]);
        }
    }

    // ── Start ──

    /**
     * Runs the server in the folder given as the first argument (run/ by default), 20 ticks a
     * second, with console lines from standard input until "stop" or the end of input.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
        main.submit(server::start).get();
        main.scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop"); ) {
            String command = line;
            if (!command.isBlank()) main.submit(() -> server.run(command)).get();
        }
        main.submit(server::stop).get();
        main.shutdownNow();
    }
}
