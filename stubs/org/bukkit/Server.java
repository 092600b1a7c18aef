// Stand-in for the Paper server in stubs/, not the real thing: two worlds, the players, the plug-in loaded from its
// plugin.yml, the scheduler's ticks, and the console, which prints what players would see.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final class Task {
        final BukkitRunnable runnable;
        final long period;
        long nextTick;

        Task(BukkitRunnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER));
    /** Everyone who has ever joined, online or not. */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private long currentTick;

    /** folder is the server's folder, which holds plugins/. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Loads the plug-in that plugin.yml names, as a server does, enables it and runs the first tick. */
    public void start() throws IOException, ReflectiveOperationException {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            // Only each command's own name is registered and lookups match it exactly, so
            // plugin.yml aliases are not found, while a server's command map also resolves
            // aliases.
            commands.put(command.toString(), new PluginCommand(command.toString()));
        }
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        pluginManager.addPlugin(name, plugin);
        plugin.onEnable();
        tick();
    }

    public void stop() {
        plugin.onDisable();
        tasks.clear();
    }

    /** Prints a line, with each colour code shown as & and its letter. */
    public void print(String text) {
        out.println(text.replace('\u00a7', '&'));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** The player joins at spawn in world with full health, its UUID derived from the name as in offline mode. */
    public Player join(String name, boolean op) {
        UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (players.containsKey(uniqueId) && players.get(uniqueId).isOnline()) {
            // A second join under an online name throws here, where a server would kick the older
            // connection.
            throw new IllegalArgumentException(name + " is online already");
        }
        // A new Player at spawn replaces any earlier one with this UUID, so location, health and
        // op status do not carry over from a former session, as saved player data does on a
        // server.
        Player player = new Player(this, name, uniqueId, new Location(getWorld("world"), 0.5, 64, 0.5, 0F));
        player.setOp(op);
        player.setOnline(true);
        players.put(uniqueId, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** An online player by name, ignoring case. */
    public Player getPlayer(String name) {
        // Only a whole name matches here; Bukkit's getPlayer(String) on a server also accepts the
        // start of a name and takes the closest match.
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uniqueId) {
        Player player = players.get(uniqueId);
        return player != null && player.isOnline() ? player : null;
    }

    /** Anyone who has joined; for others a player with no name. */
    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        OfflinePlayer known = players.get(uniqueId);
        return known != null ? known : new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return uniqueId;
            }
        };
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        for (Player player : online) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return online.size();
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        // Every bar made is kept for the console's screen line; a server's getBossBars lists only
        // keyed bars.
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars() {
        return bossBars;
    }

    public void schedule(BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1L, delay), period));
    }

    /** One tick: runs the tasks that are due; a task that throws is logged and the server goes on. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.runnable.isCancelled()) {
                tasks.remove(task);
                continue;
            }
            if (task.nextTick > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Task failed", e);
            }
            if (task.period < 0) {
                tasks.remove(task);
            } else {
                task.nextTick += Math.max(1L, task.period);
            }
        }
    }
}
