// Stand-in for the Paper server in stubs/, not the real thing: its console. It starts the server in a folder, then
// reads lines, one action a line, that act as players and world; each turns into the call or event a server makes.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public class Console {
    private final Server server;
    private final World world;

    public Console(Server server) {
        this.server = server;
        this.world = server.getWorld("world");
    }

    /** Starts the server in the folder given, or the working directory, and runs standard input to its end or stop. */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out);
        server.start();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = in.readLine();
        while (line != null && console.run(line)) {
            line = in.readLine();
        }
        server.stop();
    }

    /** Runs one line, then one tick; false when the line is stop. Blank lines and # comments are skipped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return true;
        }
        if (words[0].equals("stop")) {
            return false;
        }
        try {
            act(line, words);
        } catch (RuntimeException e) {
            server.print("cannot run '" + line.trim() + "': " + e);
        }
        // Every line, even one that failed, is followed by exactly one tick, so scheduled tasks
        // advance only as lines run, not on a clock of their own as on a real server.
        server.tick();
        return true;
    }

    private void act(String line, String[] words) {
        switch (words[0]) {
            case "join":
                server.join(words[1], words.length > 2 && words[2].equals("op"));
                break;
            case "quit":
                server.quit(player(words[1]));
                break;
            case "setblock":
                block(world, words, 1).setType(Material.valueOf(words[4]));
                break;
            case "explode":
                explode(block(world, words, 1), words.length > 4 ? Integer.parseInt(words[4]) : 2);
                break;
            case "piston":
                piston(block(world, words, 1), BlockFace.valueOf(words[4]), words[5]);
                break;
            case "flow":
                Block from = block(world, words, 1);
                fire(new BlockFromToEvent(from, from.getRelative(BlockFace.valueOf(words[4]))));
                break;
            case "fall":
                Block falling = block(world, words, 1);
                fire(new EntityChangeBlockEvent(new Entity(falling.getLocation()), falling));
                break;
            case "wait":
                long ticks = Math.round(Double.parseDouble(words[1]) * 20);
                for (long i = 0; i < ticks; i++) {
                    sleep();
                    server.tick();
                }
                break;
            default:
                act(player(words[0]), line, words);
        }
    }

    private void act(Player player, String line, String[] words) {
        String verb = words.length > 1 ? words[1] : "";
        World at = player.getLocation().getWorld();
        if (verb.startsWith("/")) {
            PluginCommand command = server.getPluginCommand(verb.substring(1));
            if (command == null) {
                throw new IllegalArgumentException("unknown command " + verb);
            }
            command.getExecutor().onCommand(player, command, verb.substring(1), Arrays.copyOfRange(words, 2, words.length));
            return;
        }
        switch (verb) {
            case "tab":
                PluginCommand command = server.getPluginCommand("g");
                String[] args = rest(line, 2).split(" ", -1);
                List<String> completions = command.getTabCompleter().onTabComplete(player, command, "g", args);
                server.print("[" + player.getName() + " tab] " + String.join(", ", completions));
                break;
            case "chat":
                chat(player, rest(line, 2).trim());
                break;
            case "move":
                float yaw = words.length > 5 ? Float.parseFloat(words[5]) : player.getLocation().getYaw();
                World to = words.length > 6 ? server.getWorld(words[6]) : at;
                if (to == null) {
                    throw new IllegalArgumentException("no world " + words[6]);
                }
                PlayerMoveEvent move = new PlayerMoveEvent(player, player.getLocation(), new Location(to,
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), yaw));
                if (fire(move)) {
                    player.teleport(move.getTo());
                }
                break;
            case "look":
                player.lookAt(block(at, words, 2));
                break;
            case "place":
                Block placed = block(at, words, 2);
                Material type = Material.valueOf(words[5]);
                // The block takes its new type only after the event passes, so handlers still see
                // the old type; on a real server the block is already placed when BlockPlaceEvent
                // fires, and it is reverted if the event is cancelled.
                if (fire(new BlockPlaceEvent(placed, player))) {
                    placed.setType(type);
                }
                break;
            case "break":
                Block broken = block(at, words, 2);
                if (fire(new BlockBreakEvent(broken, player))) {
                    broken.setType(Material.AIR);
                }
                break;
            case "use":
                ItemStack item = words.length > 5 ? new ItemStack(Material.valueOf(words[5])) : null;
                fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block(at, words, 2), face(words, 6)));
                break;
            case "fill":
                fire(new PlayerBucketFillEvent(player, block(at, words, 2), face(words, 5)));
                break;
            case "empty":
                fire(new PlayerBucketEmptyEvent(player, block(at, words, 2), face(words, 5)));
                break;
            case "frame":
                fire(new PlayerInteractEntityEvent(player, new ItemFrame(block(at, words, 2).getLocation())));
                break;
            case "stand":
                fire(new PlayerArmorStandManipulateEvent(player, new ArmorStand(block(at, words, 2).getLocation())));
                break;
            case "hitframe":
                fire(new EntityDamageByEntityEvent(player, new ItemFrame(block(at, words, 2).getLocation()), 1.0));
                break;
            case "hit":
            case "shoot":
                Player target = player(words[2]);
                double damage = words.length > 3 ? Double.parseDouble(words[3]) : 1.0;
                Entity damager = verb.equals("hit") ? player : new Projectile(player.getLocation(), player);
                if (fire(new EntityDamageByEntityEvent(damager, target, damage))) {
                    // The damage from the line is applied, not the event's, so a handler that
                    // changes the event's damage has no effect here, unlike on a server.
                    target.damage(damage);
                }
                break;
            case "screen":
                screen(player);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + verb);
        }
    }

    private void chat(Player player, String text) {
        Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
        // The chat event runs on the calling thread, while a server fires it off the main thread
        // for players' chat.
        if (fire(new AsyncPlayerChatEvent(player, text, recipients))) {
            for (Player recipient : recipients) {
                // Each recipient gets the original text as "<name> text", so a handler's change to
                // the event's message or format is ignored, where a server formats the event's own
                // message.
                recipient.sendMessage("<" + player.getName() + "> " + text);
            }
        }
    }

    private void explode(Block centre, int radius) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = centre.getRelative(dx, dy, dz);
                    // Every non-air block within the sphere is listed whatever its blast
                    // resistance, unlike a real explosion, which traces rays from the centre.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && block.getType() != Material.AIR) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(new Entity(centre.getLocation()), blocks);
        if (fire(event)) {
            for (Block block : event.blockList()) {
                block.setType(Material.AIR);
            }
        }
    }

    /** Extending pushes the row of blocks in front (up to 12); retracting pulls the block two in front. */
    private void piston(Block piston, BlockFace face, String how) {
        List<Block> blocks = new ArrayList<>();
        if (how.equals("extend")) {
            // A row longer than 12 is cut to 12 and any block counts as movable; a real piston
            // does not extend at all past 12 blocks or against an immovable block.
            for (int i = 1; i <= 12; i++) {
                Block block = piston.getRelative(face.getModX() * i, face.getModY() * i, face.getModZ() * i);
                if (block.getType() == Material.AIR) {
                    break;
                }
                blocks.add(block);
            }
            // Only the event fires; no block moves, whether it was cancelled or not.
            fire(new BlockPistonExtendEvent(piston, blocks, face));
        } else if (how.equals("retract")) {
            Block pulled = piston.getRelative(face.getModX() * 2, face.getModY() * 2, face.getModZ() * 2);
            if (pulled.getType() != Material.AIR) {
                blocks.add(pulled);
            }
            fire(new BlockPistonRetractEvent(piston, blocks, face));
        } else {
            throw new IllegalArgumentException("extend or retract, not " + how);
        }
    }

    /** The sidebar's title and rows top to bottom, each boss bar shown to the player, and health. */
    private void screen(Player player) {
        String name = player.getName();
        Objective sidebar = player.getScoreboard() == null ? null : player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        server.print("[" + name + " sidebar] " + (sidebar == null ? "" : sidebar.getDisplayName()));
        if (sidebar != null) {
            sidebar.getScores().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(row -> server.print("[" + name + " sidebar] " + row.getKey()));
        }
        for (BossBar bar : server.getBossBars()) {
            if (bar.getPlayers().contains(player)) {
                server.print("[" + name + " boss bar] " + bar.getTitle() + String.format(" (%.2f)", bar.getProgress()));
            }
        }
        server.print("[" + name + " health] " + player.getHealth());
    }

    /** Hands the event to the plug-ins; prints cancelled and gives false when a handler cancelled it. */
    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable && event.isCancelled()) {
            server.print("cancelled");
            return false;
        }
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private static Block block(World world, String[] words, int first) {
        return world.getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]),
                Integer.parseInt(words[first + 2]));
    }

    private static BlockFace face(String[] words, int index) {
        return words.length > index ? BlockFace.valueOf(words[index]) : BlockFace.UP;
    }

    /** The line after its first count words, with its trailing spaces kept. */
    private static String rest(String line, int count) {
        String rest = line.stripLeading();
        for (int i = 0; i < count; i++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1).stripLeading();
        }
        return rest;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
