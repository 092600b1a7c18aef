// Stand-in for the Paper API in stubs/, not the real thing: a player, whose messages the stand-in server prints.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player whose messages go to the server's print; unlike Paper, hasPermission answers only by
 * operator status, health 0 fires the death event and restores full health at once with no respawn
 * wait, and getTargetBlockExact checks only the block given to lookAt, ignoring blocks in between.
 */
public class Player extends Entity implements CommandSender, OfflinePlayer {
    private static final double MAX_HEALTH = 20.0;

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private boolean op;
    private boolean online;
    private double health = MAX_HEALTH;
    private Scoreboard scoreboard;
    private Block target;

    public Player(Server server, String name, UUID uniqueId, Location location) {
        super(location);
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An operator has every permission, others none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void sendActionBar(String message) {
        server.print("[" + name + " action bar] " + message);
    }

    public void lookAt(Block block) {
        target = block;
    }

    /** The block looked at, when it is not AIR and its centre is within range of the eyes. */
    public Block getTargetBlockExact(int range) {
        if (target == null || target.getType() == Material.AIR) {
            return null;
        }
        Location eyes = getLocation().add(0, 1.62, 0);
        double dx = target.getX() + 0.5 - eyes.getX();
        double dy = target.getY() + 0.5 - eyes.getY();
        double dz = target.getZ() + 0.5 - eyes.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= range ? target : null;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public double getHealth() {
        return health;
    }

    /** At 0 the player dies and respawns at full health. */
    public void setHealth(double health) {
        this.health = health;
        if (health <= 0) {
            server.getPluginManager().callEvent(new PlayerDeathEvent(this));
            this.health = MAX_HEALTH;
        }
    }

    public void damage(double amount) {
        setHealth(Math.max(0.0, health - amount));
    }
}
