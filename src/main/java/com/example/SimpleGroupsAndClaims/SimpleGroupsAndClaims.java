/*
 * Runs a Bukkit plugin in which players form groups with one leader, moderators and members, claim
 * chunks, ally with other groups and lock containers, doors and similar blocks inside their
 * claims. All state lives in maps on the plugin instance: groups by name, each player's group, the
 * owner of each claimed chunk and each group's locks keyed by block location. saveGroups writes
 * that state to groups.yml after changes. The /g subcommands change the maps, and the event
 * handlers read them to cancel building, interaction, explosions, pistons and PvP that claim, zone
 * or lock rules forbid. A combat timer with a boss bar tracks recent PvP, and a sidebar scoreboard
 * draws a claim map that turns with the player. onEnable must load the config before the groups,
 * and must rebuild the chunk-owner map before any handler reads it.
 */
package com.example.SimpleGroupsAndClaims;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.StringUtil;
import org.bukkit.util.Vector;

/**
 * The plugin is its own event listener, command executor and tab completer, so every handler and
 * command reads and writes the same instance maps.
 */
public class SimpleGroupsAndClaims extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Only these sixteen colour values pass the setcolor and setgroupcolor checks and appear in
     * colour tab completion. Formatting codes such as BOLD, ITALIC or RESET are left out, so a
     * command cannot set one as a group's colour.
     */
    private static final Set<ChatColor> ALLOWED_COLORS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ChatColor.BLACK, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA,
            ChatColor.DARK_RED, ChatColor.DARK_PURPLE, ChatColor.GOLD, ChatColor.GRAY,
            ChatColor.DARK_GRAY, ChatColor.BLUE, ChatColor.GREEN, ChatColor.AQUA,
            ChatColor.RED, ChatColor.LIGHT_PURPLE, ChatColor.YELLOW, ChatColor.WHITE
    )));
    /**
     * Built once for the "Invalid color" messages. The set is a HashSet, so the names come out in
     * hash order rather than in the order they are listed above.
     */
    private static final String ALLOWED_COLORS_STRING = ALLOWED_COLORS.stream()
            .map(Enum::name)
            .collect(Collectors.joining(", "));
    /**
     * Top-level sections of groups.yml that hold no group, so no group may take their names.
     */
    private static final Set<String> RESERVED_SECTIONS = Set.of("pending_invites", "pending_alliance_requests",
            "spawn_safe_zones", "neutral_zones");

    /**
     * Keyed by the exact, case-sensitive group name, and each key must equal that group's
     * getName(). This is why rename removes the old key and then puts the new one.
     */
    private Map<String, Group> groups = new HashMap<>();
    /**
     * Reverse index from every leader, moderator and member UUID to their group object. Nearly
     * every permission check starts here. create and accept refuse anyone already present, which
     * keeps each player in at most one group.
     */
    private Map<UUID, Group> playerGroups = new HashMap<>();
    /**
     * One pending invite per player, holding the group's name. A newer invite from any group
     * overwrites the older one, and renaming or deleting a group rewrites or drops the entries
     * that name it.
     */
    private Map<UUID, String> pendingInvites = new HashMap<>();
    /**
     * Maps a target group's name to the names of the groups that asked to ally with it. acceptally
     * and denyally remove a key once its set is empty, and loading skips empty sets, so a present
     * key normally means at least one request is waiting.
     */
    private Map<String, Set<String>> pendingAllianceRequests = new HashMap<>();
    /**
     * Index of chunk to owning group, and it must match the union of every Group's claims set. It
     * is rebuilt from the claims in onEnable, and claim, unclaim, delete and the inactivity check
     * change both sides together.
     */
    private Map<Chunk, Group> claimedChunks = new HashMap<>();
    /**
     * Absent means the map is on, because every read uses getOrDefault(..., true). Nothing here is
     * saved to groups.yml, so the setting resets on restart.
     */
    private Map<UUID, Boolean> mapToggled = new HashMap<>();
    /**
     * Yaw at the last map redraw, compared with the current yaw in onPlayerMove to notice a
     * quarter turn.
     */
    private Map<UUID, Float> lastYaw = new HashMap<>();
    /**
     * Zone text last shown in the player's action bar. The bar is resent only when the text
     * changes.
     */
    private Map<UUID, String> lastZone = new HashMap<>();
    /**
     * Epoch milliseconds at which each player's combat timer ends. hasActivePvpTimer treats an
     * entry as active only before that time.
     */
    private Map<UUID, Long> pvpTimers = new HashMap<>();
    /**
     * Holds at most one bar per player. startPvpTimer reuses it on each new hit, and expiry, quit,
     * death and onDisable remove it.
     */
    private Map<UUID, BossBar> pvpBossBars = new HashMap<>(); // Keep BossBar active timers
    /**
     * Victim UUID to the UUID of the player who last hurt them. It is used only for the
     * combat-logging death broadcast.
     */
    private Map<UUID, UUID> lastDamager = new HashMap<>();
    /**
     * startPvpTimer cancels and replaces the previous task before storing a new one, so each
     * player has at most one task stored here.
     */
    private Map<UUID, BukkitRunnable> pvpTimerTasks = new HashMap<>(); // Track active PvP timer tasks
    /**
     * Admin-marked chunks. isSpawnSafeZone only counts them in NORMAL-environment worlds.
     */
    private Set<Chunk> spawnSafeZones = new HashSet<>();
    /**
     * Admin-marked chunks that nobody can claim, build in or let liquids, pistons or explosions
     * touch. They are checked only in NORMAL worlds.
     */
    private Set<Chunk> neutralZones = new HashSet<>();

    /**
     * Set by loadGroups and reused by every save.
     */
    private File groupsFile;
    /**
     * The same YamlConfiguration object lives for the whole run. A section removed with set(name,
     * null) therefore stays removed when saveGroups writes the file.
     */
    private FileConfiguration groupsConfig;
    /**
     * Refreshed by loadConfig, so after /g reload it points at the newly loaded config.yml.
     */
    private FileConfiguration config;

    // Config Values - Loaded in onEnable, updated on /g reload
    private int startingClaims;
    /**
     * Extra claims per full week since the group was created. It is clamped to zero or more, so a
     * group's limit never shrinks over time.
     */
    private int claimGrowthPerWeek;
    private long pvpTimerDuration; // Stored in milliseconds
    private int minGroupNameLength;
    /**
     * Raised to minGroupNameLength when configured lower, so a name length range always exists.
     */
    private int maxGroupNameLength;
    /**
     * Names matching any entry, ignoring case, are refused at create and rename.
     */
    private List<String> groupNameBlacklist;
    /**
     * Days without activity before the daily check kicks members or demotes moderators.
     */
    private long inactivityDays;
    /**
     * Per group and per chunk. Each locked block position counts once, so a locked door or double
     * chest uses two.
     */
    private int maxLocksPerChunk;

    /**
     * MAP_RADIUS 4 gives a 9 x 9 grid, drawn by updateScoreboard and redrawn by
     * updateScoreboardsForChunk.
     */
    private final int MAP_SIZE = 9;
    private final int MAP_RADIUS = 4;

    @Override
    public void onEnable() {
        // Registering the plugin as its own listener activates every @EventHandler method in this
        // class.
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null unless plugin.yml declares the "g" command, so that declaration
        // is required for enable to finish.
        getCommand("g").setExecutor(this);
        getCommand("g").setTabCompleter(this);

        loadConfig(); // Load config values first
        // loadGroups resolves worlds by UUID. Claims, locks and zones in worlds that are not
        // loaded yet are skipped, and they are gone from the file at the next save.
        loadGroups();

        // Build claimedChunks map
        for (Group group : groups.values()) {
            // Every claim of every group goes into the chunk index. Event handlers use only this
            // index to decide ownership.
            for (Chunk chunk : group.getClaims()) {
                claimedChunks.put(chunk, group);
            }
        }

        // Daily inactivity checker using Bukkit Scheduler
        new BukkitRunnable() {
            // The delay of 0 ticks makes a check run right after enable, and the period of
            // 1,728,000 ticks is one day at 20 ticks per second. The count is in server ticks, so
            // a lagging server stretches the real interval.
            @Override
            public void run() {
                // Runs on the main thread, like the commands and most events, so it can change the
                // shared maps without extra locking.
                checkInactivity();
            }
        }.runTaskTimer(this, 0L, 20L * 60L * 60L * 24L); // Run every 24 hours
    }

    /**
     * Clears the combat UI and the scheduled work before the final save, so no bar stays on a
     * player's screen and no task runs after shutdown.
     */
    @Override
    public void onDisable() {
        // Clean up any remaining boss bars
        for (BossBar bar : pvpBossBars.values()) {
            // removeAll detaches every viewer, so players who stay online across a reload lose the
            // bar.
            bar.removeAll();
        }
        pvpBossBars.clear();

        // Clean up any pending tasks
        for (BukkitRunnable task : pvpTimerTasks.values()) {
            task.cancel();
        }
        pvpTimerTasks.clear();

        // The last chance to write anything changed since the previous save.
        saveGroups();
    }

    /**
     * Called at enable and by /g reload. It reads each setting with a default, and then clamps the
     * values so later arithmetic never sees a negative count or an inverted name-length range.
     */
    private void loadConfig() {
        // Copies the bundled config.yml into the data folder only if none exists there. An edited
        // file is never overwritten.
        saveDefaultConfig(); // Ensure config exists
        config = getConfig(); // Load config values

        // Load values from config, providing defaults if keys are missing
        startingClaims = config.getInt("group.starting-claims", 10);
        claimGrowthPerWeek = config.getInt("group.claim-growth-per-week", 2);
        // Seconds in the file, milliseconds in memory. For example, 15 becomes 15000, which
        // startPvpTimer adds to the current time.
        pvpTimerDuration = config.getLong("pvp.timer-duration-seconds", 15) * 1000; // Convert seconds to milliseconds

        minGroupNameLength = config.getInt("group.name.min-length", 3);
        maxGroupNameLength = config.getInt("group.name.max-length", 20);
        groupNameBlacklist = config.getStringList("group.name.blacklist");
        inactivityDays = config.getLong("group.inactivity-days", 30);

        maxLocksPerChunk = config.getInt("group.max-locks-per-chunk", 25);

        // Ensure loaded values are valid
        if (startingClaims < 0) startingClaims = 0;
        if (claimGrowthPerWeek < 0) claimGrowthPerWeek = 0;
        if (pvpTimerDuration < 0) pvpTimerDuration = 0;
        if (minGroupNameLength < 1) minGroupNameLength = 1;
        if (maxGroupNameLength < minGroupNameLength) maxGroupNameLength = minGroupNameLength;
        if (inactivityDays < 0) inactivityDays = 0;
        if (maxLocksPerChunk < 0) maxLocksPerChunk = 0;

    }

    /**
     * True when the block directly above this one is any door block. onBlockBreak uses this to
     * drop a door's lock when its support block is broken.
     */
    private boolean isBlockSupportingDoor(Block block) {
        Block above = block.getRelative(BlockFace.UP);
        return Tag.DOORS.isTagged(above.getType());
    }

    // Helper method to compare locks for equality (including allowed list)
    private boolean isSameLock(Lock lock1, Lock lock2) {
        // Lock has no equals method, so equality here is by content: same owner, same role and the
        // same allowed set in any order. The identity test handles the common case of shared
        // instances cheaply.
        if (lock1 == lock2) return true;
        if (lock1 == null || lock2 == null) return false;
        return lock1.owner.equals(lock2.owner) &&
                lock1.role == lock2.role &&
                lock1.allowed.equals(lock2.allowed);
    }

    // Gives the blocks at these locations their own copy of a lock, which loading may share with
    // other blocks of the same contents, so that a change reaches only them.
    private Lock ownLock(Group group, Set<Location> locations, Lock lock) {
        Lock own = new Lock(lock.owner, lock.role);
        own.allowed.addAll(lock.allowed);
        for (Location location : locations) {
            // replace only changes positions that already have a lock, so an unlocked companion
            // block never gains one here.
            group.getLocks().replace(location, own);
        }
        return own;
    }

    /**
     * Reads groups.yml into the in-memory maps in several passes. Groups are read first. Allies
     * come second because they refer to other groups by name. Then come invites, alliance requests
     * and zones, and finally identical locks within each group are merged into shared instances.
     */
    private void loadGroups() {
        groupsFile = new File(getDataFolder(), "groups.yml");
        // On first start the file is created empty, and an empty file loads as a configuration
        // with no keys, so there are no groups.
        if (!groupsFile.exists()) {
            try {
                groupsFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Failed to create groups.yml: " + e.getMessage());
            }
        }
        // Load config specifically from groups.yml
        groupsConfig = YamlConfiguration.loadConfiguration(groupsFile);

        // Load groups
        for (String groupName : groupsConfig.getKeys(false)) {
            // Skip non-group sections
            if (RESERVED_SECTIONS.contains(groupName)) continue;

            // Every top-level key that is not a reserved section is read as a group section that
            // must hold a leader UUID.
            ConfigurationSection section = groupsConfig.getConfigurationSection(groupName);
            UUID leader = UUID.fromString(section.getString("leader"));
            List<UUID> members = new ArrayList<>();
            for (String uuidStr : section.getStringList("members")) {
                members.add(UUID.fromString(uuidStr));
            }
            List<UUID> moderators = new ArrayList<>();
            for (String uuidStr : section.getStringList("moderators")) {
                moderators.add(UUID.fromString(uuidStr));
            }
            Set<Chunk> claims = new HashSet<>();
            for (String claimStr : section.getStringList("claims")) {
                // Claim strings are "worldUUID:chunkX:chunkZ" in chunk coordinates, not block
                // coordinates. For example, a claim ending ":3:-2" is the chunk with x 3 and z -2.
                String[] parts = claimStr.split(":");
                UUID worldUUID = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                World world = Bukkit.getWorld(worldUUID);
                if (world != null) {
                    // getChunkAt returns the chunk object, and this works for chunks that are not
                    // currently in memory as well.
                    claims.add(world.getChunkAt(x, z));
                }
            }
            // A group saved without creationTime gets the current time. Its weekly claim growth
            // then counts from this load.
            long creationTime = section.getLong("creationTime", System.currentTimeMillis());
            Map<UUID, Long> lastActive = new HashMap<>();
            ConfigurationSection activeSection = section.getConfigurationSection("last-active");
            if (activeSection != null) {
                for (String uuidStr : activeSection.getKeys(false)) {
                    lastActive.put(UUID.fromString(uuidStr), activeSection.getLong(uuidStr));
                }
            }

            // A missing colour or a name that ChatColor.valueOf rejects leaves the group white.
            // The rejected name is only logged.
            ChatColor groupColor = ChatColor.WHITE;
            String colorName = section.getString("color");
            if (colorName != null) {
                try {
                    groupColor = ChatColor.valueOf(colorName);
                } catch (IllegalArgumentException ignored) {
                    getLogger().warning("Invalid color for group " + groupName + ": " + colorName);
                }
            }

            Group group = new Group(groupName, leader, members, moderators, claims, creationTime, lastActive, groupColor);
            // Load locks
            List<String> lockStrings = section.getStringList("locks");
            for (String lockStr : lockStrings) {
                // Lock strings are "worldUUID:x:y:z:ownerUUID:ROLE" followed by zero or more
                // ":allowedUUID" parts. For example, eight parts mean two allowed players.
                String[] parts = lockStr.split(":");
                // Basic validation for lock structure
                if (parts.length < 6) {
                    continue;
                }
                UUID worldUUID = UUID.fromString(parts[0]);
                World world = Bukkit.getWorld(worldUUID);
                if (world == null) {
                    continue;
                }
                int x = Integer.parseInt(parts[1]);
                int y = Integer.parseInt(parts[2]);
                int z = Integer.parseInt(parts[3]);
                // Built from the integer block coordinates so it matches the block-location keys
                // that commands and events look up.
                Location loc = new Location(world, x, y, z);
                UUID owner = UUID.fromString(parts[4]);
                // The role is stored by enum name, so the stored names must match the Role
                // constants.
                Role role = Role.valueOf(parts[5]);
                Lock lock = new Lock(owner, role);
                // Every part from index 6 on is one allowed UUID. An allowed UUID that appears
                // twice collapses in the set.
                for (int i = 6; i < parts.length; i++) {
                    lock.allowed.add(UUID.fromString(parts[i]));
                }
                // Each saved line gets its own Lock object here. The merge pass at the end of
                // loading joins identical ones.
                group.getLocks().put(loc, lock);
            }

            // Kept under the section key, which saveGroups also writes from getName(), so the two
            // stay equal.
            groups.put(groupName, group);
            for (UUID member : members) {
                playerGroups.put(member, group);
            }
            for (UUID moderator : moderators) {
                playerGroups.put(moderator, group);
            }
            // The leader goes into the index with the same group object as the moderators and
            // members.
            playerGroups.put(leader, group);
        }

        // Load allies
        for (String groupName : groupsConfig.getKeys(false)) {
            // Second pass, so every group already exists when ally names are turned into objects.
            // Names of groups that no longer exist are dropped.
            if (RESERVED_SECTIONS.contains(groupName)) continue;
            ConfigurationSection section = groupsConfig.getConfigurationSection(groupName);
            List<String> allyNames = section.getStringList("allies");
            Group group = groups.get(groupName);
            Set<Group> allies = allyNames.stream()
                    .map(groups::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Replaces the default empty ally set with the set built from the stream.
            group.setAllies(allies);
        }

        // Load pending invites
        ConfigurationSection invitesSection = groupsConfig.getConfigurationSection("pending_invites");
        if (invitesSection != null) {
            // Each key is an invited player's UUID, and each value is the group that invited them.
            for (String key : invitesSection.getKeys(false)) {
                UUID playerUUID = UUID.fromString(key);
                String groupName = invitesSection.getString(key);
                if (groups.containsKey(groupName)) { // Only add if group still exists
                    pendingInvites.put(playerUUID, groupName);
                }
            }
        }

        // Load pending alliance requests
        ConfigurationSection alliancesSection = groupsConfig.getConfigurationSection("pending_alliance_requests");
        if (alliancesSection != null) {
            // Keys are target group names, and values are lists of requesting group names.
            // Requesters that no longer exist are filtered out.
            for (String targetGroupName : alliancesSection.getKeys(false)) {
                if (!groups.containsKey(targetGroupName)) continue; // Target group must exist
                List<String> requesters = alliancesSection.getStringList(targetGroupName);
                Set<String> validRequesters = requesters.stream()
                        .filter(groups::containsKey) // Only add valid requesting groups
                        .collect(Collectors.toSet());
                if (!validRequesters.isEmpty()) {
                    pendingAllianceRequests.put(targetGroupName, validRequesters);
                }
            }
        }

        // Load spawn safe zones
        ConfigurationSection safeZonesSection = groupsConfig.getConfigurationSection("spawn_safe_zones");
        if (safeZonesSection != null) {
            // Zone chunks use the same "worldUUID:chunkX:chunkZ" format as claims, stored in a
            // "chunks" list.
            for (String zoneStr : safeZonesSection.getStringList("chunks")) {
                String[] parts = zoneStr.split(":");
                UUID worldUUID = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                World world = Bukkit.getWorld(worldUUID);
                if (world != null) {
                    spawnSafeZones.add(world.getChunkAt(x, z));
                }
            }
        }

        // Load neutral zones
        ConfigurationSection neutralZonesSection = groupsConfig.getConfigurationSection("neutral_zones");
        if (neutralZonesSection != null) {
            // Neutral zones are read in the same way as safe zones, and chunks in worlds that are
            // not loaded are skipped.
            for (String zoneStr : neutralZonesSection.getStringList("chunks")) {
                String[] parts = zoneStr.split(":");
                UUID worldUUID = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                World world = Bukkit.getWorld(worldUUID);
                if (world != null) {
                    neutralZones.add(world.getChunkAt(x, z));
                }
            }
        }

        // Optimize lock memory usage (Deduplicate locks)
        for (Group group : groups.values()) {
            // lockMap holds one representative for each distinct lock content. Lock has no
            // content-based hashCode, so each new lock is compared with every representative
            // through isSameLock. For example, the two halves of a locked double chest saved as
            // identical strings end up sharing one object. ownLock splits such a shared object
            // before an edit meant for only one block.
            Map<Lock, Lock> lockMap = new HashMap<>();
            Map<Location, Lock> newLocks = new HashMap<>();
            for (Map.Entry<Location, Lock> entry : group.getLocks().entrySet()) {
                Location loc = entry.getKey();
                Lock lock = entry.getValue();
                boolean found = false;
                // Check if an identical lock (based on isSameLock) already exists
                for (Map.Entry<Lock, Lock> existing : lockMap.entrySet()) {
                    if (isSameLock(existing.getKey(), lock)) {
                        newLocks.put(loc, existing.getValue()); // Reuse existing lock instance
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    lockMap.put(lock, lock); // Add new lock to map
                    newLocks.put(loc, lock); // Add new lock to locations map
                }
            }
            // Clears and refills the group's own map rather than replacing it, so the map object
            // that Group holds stays the same.
            group.getLocks().clear();
            group.getLocks().putAll(newLocks); // Replace with deduplicated locks
        }
    }

    /**
     * Writes every group and every global section into groupsConfig and then to disk.
     * createSection replaces a whole section, so fields removed in memory do not linger. A group
     * that is no longer in the map keeps its old section unless the caller first clears it with
     * set(name, null), as delete, rename and the inactivity check do.
     */
    private void saveGroups() {
        // Save groups
        for (Group group : groups.values()) {
            ConfigurationSection section = groupsConfig.createSection(group.getName());
            section.set("leader", group.getLeader().toString());
            List<String> members = new ArrayList<>();
            for (UUID member : group.getMembers()) {
                members.add(member.toString());
            }
            section.set("members", members);
            List<String> moderators = new ArrayList<>();
            for (UUID moderator : group.getModerators()) {
                moderators.add(moderator.toString());
            }
            section.set("moderators", moderators);
            List<String> claims = new ArrayList<>();
            for (Chunk chunk : group.getClaims()) {
                // Writes the same "worldUUID:chunkX:chunkZ" format that loadGroups parses.
                claims.add(chunk.getWorld().getUID().toString() + ":" + chunk.getX() + ":" + chunk.getZ());
            }
            section.set("claims", claims);
            section.set("creationTime", group.getCreationTime());
            // A nested section keyed by player UUID with epoch-millisecond values.
            ConfigurationSection activeSection = section.createSection("last-active");
            for (Map.Entry<UUID, Long> entry : group.getLastActive().entrySet()) {
                activeSection.set(entry.getKey().toString(), entry.getValue());
            }
            // Allies are stored by name and turned back into objects in the second loading pass.
            List<String> allies = group.getAllies().stream()
                    .map(Group::getName)
                    .collect(Collectors.toList());
            section.set("allies", allies);
            // Saved by enum name and read back with ChatColor.valueOf.
            section.set("color", group.getGroupColor().name());

            // Save locks
            List<String> lockStrings = new ArrayList<>();
            // One line per block position. A lock shared by two positions is written twice as
            // identical lines, which the merge pass joins on the next load.
            for (Map.Entry<Location, Lock> entry : group.getLocks().entrySet()) {
                Location loc = entry.getKey();
                Lock lock = entry.getValue();
                StringBuilder sb = new StringBuilder();
                sb.append(loc.getWorld().getUID().toString()).append(":")
                        .append(loc.getBlockX()).append(":")
                        .append(loc.getBlockY()).append(":")
                        .append(loc.getBlockZ()).append(":")
                        .append(lock.owner.toString()).append(":")
                        .append(lock.role.name());
                // Allowed UUIDs follow the six fixed fields, in set order.
                for (UUID allowed : lock.allowed) {
                    sb.append(":").append(allowed.toString());
                }
                lockStrings.add(sb.toString());
            }
            section.set("locks", lockStrings);
        }

        // Save pending invites
        ConfigurationSection invitesSection = groupsConfig.createSection("pending_invites");
        for (Map.Entry<UUID, String> entry : pendingInvites.entrySet()) {
            invitesSection.set(entry.getKey().toString(), entry.getValue());
        }

        // Save pending alliance requests
        ConfigurationSection alliancesSection = groupsConfig.createSection("pending_alliance_requests");
        for (Map.Entry<String, Set<String>> entry : pendingAllianceRequests.entrySet()) {
            // The set is copied into a list because YAML stores lists, and loadGroups reads it
            // with getStringList.
            alliancesSection.set(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        // Save spawn safe zones
        ConfigurationSection safeZonesSection = groupsConfig.createSection("spawn_safe_zones");
        List<String> safeZones = new ArrayList<>();
        for (Chunk chunk : spawnSafeZones) {
            safeZones.add(chunk.getWorld().getUID().toString() + ":" + chunk.getX() + ":" + chunk.getZ());
        }
        safeZonesSection.set("chunks", safeZones);

        // Save neutral zones
        ConfigurationSection neutralZonesSection = groupsConfig.createSection("neutral_zones");
        List<String> neutralZones = new ArrayList<>();
        for (Chunk chunk : this.neutralZones) {
            neutralZones.add(chunk.getWorld().getUID().toString() + ":" + chunk.getX() + ":" + chunk.getZ());
        }
        neutralZonesSection.set("chunks", neutralZones);

        // Save groups config to file
        try {
            // Writes synchronously on the calling thread. A failure is only logged, and the
            // in-memory state stays as it was.
            groupsConfig.save(groupsFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save groups.yml: " + e.getMessage());
        }
    }

    // --- Group Name Validation ---
    private boolean isValidGroupName(String name, Player player) {
        // Tells the player why a name is refused and stops at the first rule that fails: length,
        // then dots or reserved names, then the blacklist. With the defaults of 3 and 20, "ab"
        // fails the first rule. Callers check for an existing group by exact, case-sensitive name;
        // only the blacklist ignores case.
        if (name.length() < minGroupNameLength) {
            player.sendMessage(ChatColor.RED + "Group name must be at least " + minGroupNameLength + " characters long.");
            return false;
        }
        if (name.length() > maxGroupNameLength) {
            player.sendMessage(ChatColor.RED + "Group name cannot exceed " + maxGroupNameLength + " characters.");
            return false;
        }
        // A dot would nest the group under another key of groups.yml.
        if (name.contains(".") || RESERVED_SECTIONS.contains(name)) {
            player.sendMessage(ChatColor.RED + "Group name is not allowed.");
            return false;
        }
        // Whole-name comparison ignoring case, so "admin" in the blacklist refuses "ADMIN" but not
        // "admins".
        if (groupNameBlacklist.stream().anyMatch(name::equalsIgnoreCase)) {
            player.sendMessage(ChatColor.RED + "Group name is not allowed.");
            return false;
        }
        return true;
    }

    /**
     * Once a day it kicks inactive members, demotes inactive moderators to members and deletes a
     * group whose leader is inactive and that has no members or moderators left. Players with no
     * lastActive entry count as inactive. The leader is never kicked, only counted toward
     * deletion.
     */
    private void checkInactivity() {
        long currentTime = System.currentTimeMillis();
        // The product is computed in long because inactivityDays is long. For example, 30 days is
        // 2,592,000,000 ms, which would overflow int. A setting of 0 makes any member whose last
        // activity is even a millisecond old inactive.
        long inactivityMillis = inactivityDays * 24 * 60 * 60 * 1000;
        List<String> groupsToDelete = new ArrayList<>();

        for (Group group : groups.values()) {
            // Check members
            List<UUID> membersToKick = new ArrayList<>();
            for (UUID member : group.getMembers()) {
                Long lastActive = group.getLastActive().get(member);
                if (lastActive == null || (currentTime - lastActive) > inactivityMillis) {
                    membersToKick.add(member);
                }
            }

            // Check moderators
            List<UUID> moderatorsToKick = new ArrayList<>();
            for (UUID moderator : group.getModerators()) {
                Long lastActive = group.getLastActive().get(moderator);
                if (lastActive == null || (currentTime - lastActive) > inactivityMillis) {
                    moderatorsToKick.add(moderator);
                }
            }

            // Check leader
            Long leaderLastActive = group.getLastActive().get(group.getLeader());
            // A leader with no recorded activity counts as inactive, in the same way as members.
            boolean leaderInactive = leaderLastActive == null || (currentTime - leaderLastActive) > inactivityMillis;

            // Kick inactive members
            for (UUID member : membersToKick) {
                // Unlike kick and leave, the kicked member's lastActive entry is kept in the
                // group's map and is saved.
                group.getMembers().remove(member);
                playerGroups.remove(member);
                // Drops the kicked player from the allowed lists of their old group's locks and of
                // every allied group's locks. Locks they own stay owned by them.
                removePlayerFromLocks(group, member);
                for (Group ally : group.getAllies()) {
                    removePlayerFromLocks(ally, member);
                }
                // Notify the player if online
                Player memberPlayer = Bukkit.getPlayer(member);
                if (memberPlayer != null) {
                    memberPlayer.sendMessage(ChatColor.RED + "You have been kicked from " + group.getName() + " due to inactivity.");
                }
                getLogger().info("Kicked member " + member + " from " + group.getName() + " due to inactivity.");
            }

            // Demote inactive moderators to members
            for (UUID moderator : moderatorsToKick) {
                group.getModerators().remove(moderator);
                // The player keeps their index entry, since a demoted moderator is still in the
                // group.
                playerGroups.put(moderator, group); // Ensure they remain in playerGroups
                group.getMembers().add(moderator); // Add to members
                // Locks this moderator created drop to MEMBER rank, so other moderators and the
                // leader gain seniority over them. updatePlayerLocks also saves to disk on each
                // call.
                updatePlayerLocks(group, moderator, Role.MEMBER); // Their locks lose moderator seniority
                // Also removes the demoted player from every allowed list in their own group and
                // in allied groups.
                removePlayerFromLocks(group, moderator);
                for (Group ally : group.getAllies()) {
                    removePlayerFromLocks(ally, moderator);
                }
                // Notify the player if online
                Player modPlayer = Bukkit.getPlayer(moderator);
                if (modPlayer != null) {
                    modPlayer.sendMessage(ChatColor.RED + "You have been demoted from moderator in " + group.getName() + " due to inactivity.");
                }
                getLogger().info("Demoted moderator " + moderator + " from " + group.getName() + " due to inactivity.");
            }

            // Delete group if leader is inactive and no members or moderators remain
            if (leaderInactive && group.getMembers().isEmpty() && group.getModerators().isEmpty()) {
                groupsToDelete.add(group.getName());
                // Clean up group resources
                for (Chunk c : group.getClaims()) {
                    // Each chunk is released from the index, and maps of nearby players are
                    // redrawn so the chunk shows as wilderness.
                    claimedChunks.remove(c);
                    updateScoreboardsForChunk(c);
                }
                for (Group ally : new HashSet<>(group.getAllies())) {
                    // Both directions of each alliance are cut, and the deleted group's players
                    // lose access to each former ally's locks.
                    ally.getAllies().remove(group);
                    removeAllyMembersFromLocks(ally, group);
                }
                // Invites naming this group and alliance requests to or from it are dropped, so
                // nobody can accept into a group that no longer exists.
                pendingInvites.entrySet().removeIf(entry -> entry.getValue().equals(group.getName()));
                pendingAllianceRequests.remove(group.getName());
                pendingAllianceRequests.values().forEach(set -> set.remove(group.getName()));
                // Only the leader is left to unindex, since members and moderators were already
                // handled above.
                playerGroups.remove(group.getLeader());
                groupsConfig.set(group.getName(), null); // Remove from config immediately
                getLogger().info("Deleted group " + group.getName() + " due to inactivity of all members, moderators, and leader.");
            }
        }

        // Remove deleted groups from the map after iteration
        for (String groupName : groupsToDelete) {
            // Groups are removed from the map only after the loop over groups.values() ends,
            // because removing during that loop would throw ConcurrentModificationException.
            groups.remove(groupName);
            Bukkit.broadcastMessage(ChatColor.YELLOW + "Group " + groupName + " has been deleted due to inactivity.");
        }

        // Saves after every daily run, whether or not anything changed.
        saveGroups();
    }

    /**
     * Removes the player only from the allowed sets of this group's locks. Locks the player owns
     * are left alone. A lock object shared by several positions changes at all of them, which is
     * harmless because they were identical.
     */
    private void removePlayerFromLocks(Group group, UUID playerUUID) {
        // Iterate over locks in the group's locations map
        for (Lock lock : group.getLocks().values()) {
            // Remove the player from the allowed set of each lock (if present)
            lock.allowed.remove(playerUUID);
        }
    }

    private void removeAllyMembersFromLocks(Group owningGroup, Group unalliedGroup) {
        // Collects every player of the group that is no longer allied: leader, moderators and
        // members.
        Set<UUID> unalliedUUIDs = new HashSet<>();
        unalliedUUIDs.add(unalliedGroup.getLeader());
        unalliedUUIDs.addAll(unalliedGroup.getMembers());
        unalliedUUIDs.addAll(unalliedGroup.getModerators());

        // Iterate over locks in the owning group's locations map and remove unallied players from allowed sets
        for (Lock lock : owningGroup.getLocks().values()) {
            // Strips those players from every allowed list in the other group's locks. Players
            // listed on no lock are unaffected by this step.
            lock.allowed.removeAll(unalliedUUIDs);
        }

        // Notify unallied players about revoked access
        for (UUID uuid : unalliedUUIDs) {
            // Every online player of that group is told their access was revoked, whether or not
            // they were on any lock.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(ChatColor.RED + "Your access to locks in " + owningGroup.getName() + "'s claims has been revoked due to the alliance ending.");
            }
        }
    }

    /**
     * Changes the recorded role only on locks this player owns. Seniority checks compare against
     * that role, so a promotion or demotion moves who may unlock or break those blocks.
     */
    private void updatePlayerLocks(Group group, UUID playerUUID, Role newRole) {
        // Update the role for locks owned by the player in the group's locations map
        for (Lock lock : group.getLocks().values()) {
            if (lock.owner.equals(playerUUID)) {
                lock.role = newRole; // Update role in place
            }
        }
        // Saves on every call. Callers that save again afterwards write the file twice.
        saveGroups(); // Save changes after updating roles
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        // Sends the help list when /g is run with no arguments.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        // Only the subcommand is lower-cased. Group and player names in later arguments keep their
        // case, and group lookups are case-sensitive.
        String sub = args[0].toLowerCase();
        Group playerGroup = playerGroups.get(player.getUniqueId());

        switch (sub) {
            case "create":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g create <name>");
                    return true;
                }
                String name = args[1];
                // Checked before name validation, so a taken name is reported as taken even when
                // it would also fail validation.
                if (groups.containsKey(name)) {
                    player.sendMessage(ChatColor.RED + "Group already exists.");
                    return true;
                }
                if (playerGroup != null) {
                    player.sendMessage(ChatColor.RED + "You are already in a group.");
                    return true;
                }
                if (!isValidGroupName(name, player)) return true;
                // The new group has only its creator as leader, no members, no claims and a
                // creation time of now, so its claim limit starts at startingClaims and grows from
                // today.
                Group newGroup = new Group(name, player.getUniqueId(), new ArrayList<>(), new ArrayList<>(), new HashSet<>(), System.currentTimeMillis(), new HashMap<>(), ChatColor.WHITE);
                // Records the creator's activity at once, so the daily check does not treat the
                // new leader as never active.
                newGroup.getLastActive().put(player.getUniqueId(), System.currentTimeMillis());
                groups.put(name, newGroup);
                playerGroups.put(player.getUniqueId(), newGroup);
                player.sendMessage(ChatColor.GREEN + "Group " + name + " created.");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has created the group: " + name);
                saveGroups();
                break;
            case "rename":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g rename <newname>");
                    return true;
                }
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Only the leader can rename the group.");
                    return true;
                }
                String newName = args[1];
                if (groups.containsKey(newName)) {
                    player.sendMessage(ChatColor.RED + "A group with that name already exists.");
                    return true;
                }
                if (!isValidGroupName(newName, player)) return true;

                String oldName = playerGroup.getName();
                // The old key is removed before setName, because the map key must equal the
                // group's current name.
                groups.remove(oldName);
                playerGroup.setName(newName);
                groups.put(newName, playerGroup);

                // Update pending invites
                pendingInvites.replaceAll((uuid, groupName) -> groupName.equals(oldName) ? newName : groupName);

                // Update pending alliance requests
                pendingAllianceRequests.replaceAll((target, requesters) -> {
                    Set<String> updated = new HashSet<>(requesters);
                    if (updated.contains(oldName)) {
                        updated.remove(oldName);
                        updated.add(newName);
                    }
                    return updated;
                });
                // Update requests *to* this group as well
                Set<String> pendingForGroup = pendingAllianceRequests.remove(oldName);
                if (pendingForGroup != null) {
                    pendingAllianceRequests.put(newName, pendingForGroup);
                }

                // Re-add to allies' sets
                for (Group ally : playerGroup.getAllies()) {
                    ally.getAllies().remove(playerGroup); // Uses reference equality, works because it's the same object
                    ally.getAllies().add(playerGroup);
                }

                // Remove old config entry
                groupsConfig.set(oldName, null);

                player.sendMessage(ChatColor.GREEN + "Group renamed to " + newName + ".");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has renamed their group from " + oldName + " to " + newName);
                saveGroups();
                break;
            case "invite":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g invite <player>");
                    return true;
                }
                // Inviting needs the leader or a moderator.
                if (playerGroup == null || !(playerGroup.getLeader().equals(player.getUniqueId()) || playerGroup.getModerators().contains(player.getUniqueId()))) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to invite.");
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // The target must be online, because Bukkit.getPlayer searches online players, and
                // must not be in any group.
                if (playerGroups.containsKey(target.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is already in a group.");
                    return true;
                }
                // Replaces any earlier invite the target had from another group.
                pendingInvites.put(target.getUniqueId(), playerGroup.getName());
                target.sendMessage(ChatColor.GREEN + "You have been invited to " + playerGroup.getName() + ". Use /g accept " + playerGroup.getName());
                player.sendMessage(ChatColor.GREEN + "Invited " + target.getName());
                saveGroups();
                break;
            case "uninvite":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g uninvite <player>");
                    return true;
                }
                if (playerGroup == null || !(playerGroup.getLeader().equals(player.getUniqueId()) || playerGroup.getModerators().contains(player.getUniqueId()))) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to uninvite.");
                    return true;
                }
                Player uninviteTarget = Bukkit.getPlayer(args[1]);
                if (uninviteTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                String pendingGroup = pendingInvites.get(uninviteTarget.getUniqueId());
                if (pendingGroup == null || !pendingGroup.equals(playerGroup.getName())) {
                    player.sendMessage(ChatColor.RED + "No pending invite for that player.");
                    return true;
                }
                pendingInvites.remove(uninviteTarget.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "Revoked invite for " + uninviteTarget.getName() + ".");
                uninviteTarget.sendMessage(ChatColor.RED + "Your invite to " + playerGroup.getName() + " has been revoked.");
                saveGroups();
                break;
            case "accept":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g accept <group>");
                    return true;
                }
                String inviteGroup = args[1];
                // A missing invite and an invite from a different group both fail this exact,
                // case-sensitive comparison.
                if (!pendingInvites.getOrDefault(player.getUniqueId(), "").equals(inviteGroup)) {
                    player.sendMessage(ChatColor.RED + "No pending invite for that group.");
                    return true;
                }
                Group groupToJoin = groups.get(inviteGroup);
                if (groupToJoin == null) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                // The invite is kept when this check fails, so it can still be accepted after the
                // player leaves their current group.
                if (playerGroup != null) {
                    player.sendMessage(ChatColor.RED + "You are already in a group.");
                    return true;
                }
                // No group-full check; the invite is consumed once the player joins.
                groupToJoin.getMembers().add(player.getUniqueId());
                groupToJoin.getLastActive().put(player.getUniqueId(), System.currentTimeMillis());
                playerGroups.put(player.getUniqueId(), groupToJoin);
                pendingInvites.remove(player.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "Joined " + inviteGroup);
                saveGroups();
                break;
            case "kick":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g kick <player>");
                    return true;
                }
                // Only the leader may kick.
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to kick.");
                    return true;
                }
                Player kickTarget = Bukkit.getPlayer(args[1]);
                if (kickTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (!playerGroup.getMembers().contains(kickTarget.getUniqueId()) && !playerGroup.getModerators().contains(kickTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player not in your group.");
                    return true;
                }
                if (kickTarget.getUniqueId().equals(playerGroup.getLeader())) {
                    player.sendMessage(ChatColor.RED + "You cannot kick the group leader.");
                    return true;
                }
                // The player is removed from both role sets and from lastActive. Removing from a
                // set that does not hold them does nothing.
                playerGroup.getMembers().remove(kickTarget.getUniqueId());
                playerGroup.getModerators().remove(kickTarget.getUniqueId());
                playerGroup.getLastActive().remove(kickTarget.getUniqueId());
                playerGroups.remove(kickTarget.getUniqueId());
                // The kicked player loses their place on allowed lists in this group and its
                // allies. Locks they own stay as they are.
                removePlayerFromLocks(playerGroup, kickTarget.getUniqueId());
                for (Group ally : playerGroup.getAllies()) {
                    removePlayerFromLocks(ally, kickTarget.getUniqueId());
                }
                kickTarget.sendMessage(ChatColor.RED + "You have been kicked from " + playerGroup.getName());
                player.sendMessage(ChatColor.GREEN + "Kicked " + kickTarget.getName());
                saveGroups();
                break;
            case "promote":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g promote <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to promote.");
                    return true;
                }
                Player promoteTarget = Bukkit.getPlayer(args[1]);
                if (promoteTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // Only plain members can be promoted, so a moderator or the leader is refused
                // here.
                if (!playerGroup.getMembers().contains(promoteTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is not a member of your group.");
                    return true;
                }
                if (playerGroup.getModerators().contains(promoteTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is already a moderator.");
                    return true;
                }
                // A player is in exactly one role set at a time, so promotion moves them from
                // members to moderators.
                playerGroup.getMembers().remove(promoteTarget.getUniqueId());
                playerGroup.getModerators().add(promoteTarget.getUniqueId());
                // Locks this player owns are raised to MODERATOR rank. Other moderators then lose
                // seniority over those locks, and only the owner and the leader may unlock or
                // break them.
                updatePlayerLocks(playerGroup, promoteTarget.getUniqueId(), Role.MODERATOR); // Saves internally
                player.sendMessage(ChatColor.GREEN + promoteTarget.getName() + " has been promoted to moderator.");
                promoteTarget.sendMessage(ChatColor.GREEN + "You have been promoted to moderator in " + playerGroup.getName() + ".");
                saveGroups(); // Save group changes
                break;
            case "demote":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g demote <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to demote.");
                    return true;
                }
                Player demoteTarget = Bukkit.getPlayer(args[1]);
                if (demoteTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // Only current moderators can be demoted.
                if (!playerGroup.getModerators().contains(demoteTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is not a moderator in your group.");
                    return true;
                }
                playerGroup.getModerators().remove(demoteTarget.getUniqueId());
                playerGroup.getMembers().add(demoteTarget.getUniqueId());
                // The demoted player's locks drop to MEMBER rank, so moderators and the leader
                // gain seniority over them again.
                updatePlayerLocks(playerGroup, demoteTarget.getUniqueId(), Role.MEMBER); // Saves internally
                player.sendMessage(ChatColor.GREEN + demoteTarget.getName() + " has been demoted to member.");
                demoteTarget.sendMessage(ChatColor.RED + "You have been demoted to member in " + playerGroup.getName() + ".");
                saveGroups(); // Save group changes
                break;
            case "transfer":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g transfer <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to transfer leadership.");
                    return true;
                }
                // The new leader must be online and already a member or moderator of this group.
                Player newLeader = Bukkit.getPlayer(args[1]);
                if (newLeader == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (!playerGroup.getMembers().contains(newLeader.getUniqueId()) && !playerGroup.getModerators().contains(newLeader.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is not in your group.");
                    return true;
                }
                // The new leader is taken out of both role sets, because the leader is held only
                // in the leader field. The old leader becomes a plain member, not a moderator.
                playerGroup.setLeader(newLeader.getUniqueId());
                playerGroup.getMembers().remove(newLeader.getUniqueId()); // Remove from specific roles
                playerGroup.getModerators().remove(newLeader.getUniqueId());
                playerGroup.getMembers().add(player.getUniqueId()); // Add old leader back as member
                // Lock ranks follow the new roles. The old leader's locks become MEMBER locks, and
                // the new leader's become LEADER locks, which no one else outranks.
                updatePlayerLocks(playerGroup, player.getUniqueId(), Role.MEMBER); // Demote old leader lock role
                updatePlayerLocks(playerGroup, newLeader.getUniqueId(), Role.LEADER); // Promote new leader lock role
                player.sendMessage(ChatColor.GREEN + "Leadership transferred to " + newLeader.getName() + ".");
                newLeader.sendMessage(ChatColor.GREEN + "You are now the leader of " + playerGroup.getName() + ".");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has transferred leadership of " + playerGroup.getName() + " to " + newLeader.getName() + ".");
                saveGroups(); // Save group changes
                break;
            case "leave":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                // A group always keeps a leader, so the leader must delete the group or transfer
                // leadership first.
                if (playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Leaders cannot leave. Use /g delete or /g transfer instead.");
                    return true;
                }
                // Leaving undoes membership in the same way as kick: both role sets, the activity
                // entry, the index, and allowed lists in this group and its allies.
                playerGroup.getMembers().remove(player.getUniqueId());
                playerGroup.getModerators().remove(player.getUniqueId());
                playerGroup.getLastActive().remove(player.getUniqueId());
                playerGroups.remove(player.getUniqueId());
                removePlayerFromLocks(playerGroup, player.getUniqueId());
                for (Group ally : playerGroup.getAllies()) {
                    removePlayerFromLocks(ally, player.getUniqueId());
                }
                player.sendMessage(ChatColor.GREEN + "You have left the group.");
                saveGroups();
                break;
            case "delete":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Only the leader can delete the group.");
                    return true;
                }
                // Clean up group resources
                for (Chunk c : playerGroup.getClaims()) {
                    claimedChunks.remove(c);
                    updateScoreboardsForChunk(c);
                }
                // Cuts each alliance from the ally's side and revokes this group's players' access
                // to that ally's locks.
                for (Group ally : new HashSet<>(playerGroup.getAllies())) { // Iterate over a copy
                    ally.getAllies().remove(playerGroup);
                    removeAllyMembersFromLocks(ally, playerGroup);
                }
                // Invites to this group and alliance requests to or from it are dropped.
                pendingInvites.entrySet().removeIf(entry -> entry.getValue().equals(playerGroup.getName()));
                pendingAllianceRequests.remove(playerGroup.getName());
                pendingAllianceRequests.values().forEach(set -> set.remove(playerGroup.getName()));
                // Unindexes members, moderators and the leader, so all of them can create or join
                // another group.
                for (UUID member : playerGroup.getMembers()) {
                    playerGroups.remove(member);
                }
                for (UUID moderator : playerGroup.getModerators()) {
                    playerGroups.remove(moderator);
                }
                playerGroups.remove(playerGroup.getLeader());
                String groupName = playerGroup.getName();
                groups.remove(groupName);
                // Without this, the old section would stay in groups.yml, because saveGroups
                // writes only groups still in the map, and it would load again as a group.
                groupsConfig.set(groupName, null); // Remove from config immediately
                player.sendMessage(ChatColor.GREEN + "Group deleted.");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has destroyed their group: " + groupName);
                saveGroups();
                break;
            case "allyrequest": {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g allyrequest <group>");
                    return true;
                }
                // Only leaders may send alliance requests, and the target must exist, differ from
                // the sender's group and not already be an ally.
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to request alliance.");
                    return true;
                }
                String targetName = args[1];
                if (!groups.containsKey(targetName)) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                Group targetGroup = groups.get(targetName);
                if (targetGroup == playerGroup) {
                    player.sendMessage(ChatColor.RED + "Cannot ally your own group.");
                    return true;
                }
                if (playerGroup.getAllies().contains(targetGroup)) {
                    player.sendMessage(ChatColor.RED + "Already allied with " + targetName + ".");
                    return true;
                }
                // Stored under the target's name. Repeating the request adds nothing new, because
                // the requesters are a set.
                pendingAllianceRequests.computeIfAbsent(targetName, k -> new HashSet<>()).add(playerGroup.getName());
                // The target's leader is told only if online. The request is saved and can be
                // accepted later either way.
                Player targetLeader = Bukkit.getPlayer(targetGroup.getLeader());
                if (targetLeader != null) {
                    targetLeader.sendMessage(ChatColor.GREEN + playerGroup.getName() + " has requested an alliance. Use /g acceptally " + playerGroup.getName());
                }
                player.sendMessage(ChatColor.GREEN + "Alliance request sent to " + targetName + ".");
                saveGroups();
                break;
            }
            case "acceptally":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g acceptally <group>");
                    return true;
                }
                // Only the target group's leader can accept, and only a request that is actually
                // pending from the named group.
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to accept alliance.");
                    return true;
                }
                String requesterName = args[1];
                Set<String> pendings = pendingAllianceRequests.get(playerGroup.getName());
                if (pendings == null || !pendings.contains(requesterName)) {
                    player.sendMessage(ChatColor.RED + "No pending alliance request from " + requesterName + ".");
                    return true;
                }
                Group requesterGroup = groups.get(requesterName);
                if (requesterGroup == null) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                // An alliance is always recorded on both groups, which the lock, chat, map and PvP
                // ally checks rely on.
                playerGroup.getAllies().add(requesterGroup);
                requesterGroup.getAllies().add(playerGroup);
                pendings.remove(requesterName);
                // An empty request set is removed, so a present key always means some request is
                // waiting.
                if (pendings.isEmpty()) pendingAllianceRequests.remove(playerGroup.getName());
                player.sendMessage(ChatColor.GREEN + "Alliance accepted with " + requesterName + ".");
                Player requesterLeader = Bukkit.getPlayer(requesterGroup.getLeader());
                if (requesterLeader != null) {
                    requesterLeader.sendMessage(ChatColor.GREEN + playerGroup.getName() + " has accepted your alliance request.");
                }
                saveGroups();
                break;
            case "denyally":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g denyally <group>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to deny alliance.");
                    return true;
                }
                String deniedRequesterName = args[1];
                // Denying needs the same pending request as accepting, and only removes it. The
                // requesting group is not told.
                Set<String> denyPendings = pendingAllianceRequests.get(playerGroup.getName());
                if (denyPendings == null || !denyPendings.contains(deniedRequesterName)) {
                    player.sendMessage(ChatColor.RED + "No pending alliance request from " + deniedRequesterName + ".");
                    return true;
                }
                denyPendings.remove(deniedRequesterName);
                if (denyPendings.isEmpty()) pendingAllianceRequests.remove(playerGroup.getName());
                player.sendMessage(ChatColor.GREEN + "Alliance request from " + deniedRequesterName + " denied.");
                saveGroups();
                break;
            case "unally":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g unally <group>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to unally.");
                    return true;
                }
                String unallyName = args[1];
                if (!groups.containsKey(unallyName)) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                Group targetUnally = groups.get(unallyName);
                if (!playerGroup.getAllies().contains(targetUnally)) {
                    player.sendMessage(ChatColor.RED + "Not allied with " + unallyName + ".");
                    return true;
                }
                // Ends the alliance on both sides, then revokes each group's players from the
                // other group's locks.
                playerGroup.getAllies().remove(targetUnally);
                targetUnally.getAllies().remove(playerGroup);
                removeAllyMembersFromLocks(playerGroup, targetUnally);
                removeAllyMembersFromLocks(targetUnally, playerGroup);
                player.sendMessage(ChatColor.GREEN + "Removed alliance with " + unallyName + ".");
                Player otherLeader = Bukkit.getPlayer(targetUnally.getLeader());
                if (otherLeader != null) {
                    otherLeader.sendMessage(ChatColor.RED + playerGroup.getName() + " has ended the alliance.");
                }
                saveGroups();
                break;
            case "claim":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You must be in a group to claim.");
                    return true;
                }
                // Claiming needs the leader or a moderator.
                if (!playerGroup.getLeader().equals(player.getUniqueId()) && !playerGroup.getModerators().contains(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to claim.");
                    return true;
                }
                // Players with an active combat timer cannot claim, so territory cannot be claimed
                // during a fight.
                if (hasActivePvpTimer(player)) {
                    player.sendMessage(ChatColor.RED + "You cannot claim chunks while in combat.");
                    return true;
                }
                // The claimed chunk is the one the player is standing in.
                Chunk chunk = player.getLocation().getChunk();
                if (claimedChunks.containsKey(chunk)) {
                    player.sendMessage(ChatColor.RED + "Chunk already claimed.");
                    return true;
                }
                if (isSpawnSafeZone(chunk)) {
                    player.sendMessage(ChatColor.RED + "Cannot claim in spawn safe zone.");
                    return true;
                }
                if (isNeutralZone(chunk)) {
                    player.sendMessage(ChatColor.RED + "Cannot claim in neutral zone.");
                    return true;
                }
                // The limit grows with time through getMaxClaims. For example, 14 claims against a
                // limit of 14 is refused until the next weekly growth raises it to 16 with the
                // default growth of 2.
                if (playerGroup.getClaims().size() >= playerGroup.getMaxClaims()) {
                    player.sendMessage(ChatColor.RED + "Your group has reached the claim limit.");
                    return true;
                }
                // The group's claim set and the chunk index are updated together to keep them in
                // step.
                playerGroup.getClaims().add(chunk);
                claimedChunks.put(chunk, playerGroup);
                player.sendMessage(ChatColor.GREEN + "Chunk claimed.");
                // Redraws the map of each online player with the map on whose 9x9 window contains
                // this chunk.
                updateScoreboardsForChunk(chunk);
                saveGroups();
                break;
            case "unclaim":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You must be in a group to unclaim.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId()) && !playerGroup.getModerators().contains(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to unclaim.");
                    return true;
                }
                Chunk unclaimChunk = player.getLocation().getChunk();
                // Compared by reference with the player's own group object, so a chunk owned by an
                // ally is refused too.
                if (!claimedChunks.containsKey(unclaimChunk) || claimedChunks.get(unclaimChunk) != playerGroup) {
                    player.sendMessage(ChatColor.RED + "This is not your group's chunk.");
                    return true;
                }
                playerGroup.getClaims().remove(unclaimChunk);
                claimedChunks.remove(unclaimChunk);
                // Remove locks associated with this chunk if unclaiming
                playerGroup.getLocks().entrySet().removeIf(entry -> entry.getKey().getChunk().equals(unclaimChunk));
                player.sendMessage(ChatColor.GREEN + "Chunk unclaimed.");
                updateScoreboardsForChunk(unclaimChunk);
                saveGroups();
                break;
            case "map":
                // Absent counts as on, so a player's first /g map turns the map off, and the next
                // one turns it back on.
                boolean isToggled = mapToggled.getOrDefault(player.getUniqueId(), true);
                mapToggled.put(player.getUniqueId(), !isToggled);
                if (!isToggled) {
                    updateScoreboard(player, player.getLocation().getChunk());
                    player.sendMessage(ChatColor.GREEN + "Map enabled.");
                } else {
                    // A fresh, empty scoreboard replaces the sidebar, which hides the map until it
                    // is turned on again.
                    player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard()); // Clear scoreboard
                    player.sendMessage(ChatColor.RED + "Map disabled.");
                }
                break;
            case "setcolor":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g setcolor <color>");
                    return true;
                }
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Only the leader can set the group color.");
                    return true;
                }
                // Upper-casing lets "dark_red" match DARK_RED. Names ChatColor does not know throw
                // IllegalArgumentException, which the catch reports with the same message as
                // colours that are not allowed.
                String colorName = args[1].toUpperCase();
                try {
                    ChatColor color = ChatColor.valueOf(colorName);
                    if (!ALLOWED_COLORS.contains(color)) {
                        player.sendMessage(ChatColor.RED + "Invalid color. Use one of: " + ALLOWED_COLORS_STRING);
                        return true;
                    }
                    playerGroup.setGroupColor(color);
                    player.sendMessage(ChatColor.GREEN + "Group color set to " + colorName + ".");
                    saveGroups();
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Use one of: " + ALLOWED_COLORS_STRING);
                }
                break;
            case "setsafezone":
                // Zone commands need the SimpleGroupsAndClaims.admin permission, but no group.
                // They act on the chunk the admin stands in.
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set safe zones.");
                    return true;
                }
                Chunk safeChunk = player.getLocation().getChunk();
                spawnSafeZones.add(safeChunk); // Adds to set, no need for contains() check
                player.sendMessage(ChatColor.GREEN + "Chunk set as spawn safe zone.");
                updateScoreboardsForChunk(safeChunk);
                saveGroups();
                break;
            case "removesafezone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to remove safe zones.");
                    return true;
                }
                Chunk removeSafeChunk = player.getLocation().getChunk();
                if (spawnSafeZones.remove(removeSafeChunk)) { // remove returns true if element was present
                    player.sendMessage(ChatColor.GREEN + "Chunk removed from spawn safe zone.");
                    updateScoreboardsForChunk(removeSafeChunk);
                } else {
                    player.sendMessage(ChatColor.RED + "This chunk is not a spawn safe zone.");
                }
                // Saves even when the chunk was not a safe zone and nothing changed.
                saveGroups();
                break;
            case "setneutralzone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set neutral zones.");
                    return true;
                }
                Chunk neutralChunk = player.getLocation().getChunk();
                neutralZones.add(neutralChunk); // Adds to set, no need for contains() check
                player.sendMessage(ChatColor.GREEN + "Chunk set as neutral zone.");
                updateScoreboardsForChunk(neutralChunk);
                saveGroups();
                break;
            case "removeneutralzone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to remove neutral zones.");
                    return true;
                }
                Chunk removeNeutralChunk = player.getLocation().getChunk();
                if (neutralZones.remove(removeNeutralChunk)) {
                    player.sendMessage(ChatColor.GREEN + "Chunk removed from neutral zone.");
                    updateScoreboardsForChunk(removeNeutralChunk);
                } else {
                    player.sendMessage(ChatColor.RED + "This chunk is not a neutral zone.");
                }
                saveGroups();
                break;
            case "info":
                // With a name argument any group can be viewed, and the lookup is case-sensitive.
                // Without one, the player's own group is shown.
                Group infoGroup = null;
                if (args.length >= 2) {
                    String groupNameArg = args[1];
                    infoGroup = groups.get(groupNameArg);
                    if (infoGroup == null) {
                        player.sendMessage(ChatColor.RED + "Group not found.");
                        return true;
                    }
                } else {
                    if (playerGroup == null) {
                        player.sendMessage(ChatColor.RED + "You are not in a group.");
                        return true;
                    }
                    infoGroup = playerGroup;
                }
                displayGroupInfo(player, infoGroup);
                break;
            case "reload":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to reload the config.");
                    return true;
                }
                // reloadConfig rereads config.yml from disk. loadConfig then copies and clamps the
                // new values. groups.yml is not reread.
                reloadConfig(); // Reload the config file itself
                loadConfig();   // Update plugin variables from the reloaded config
                player.sendMessage(ChatColor.GREEN + "Configuration reloaded.");
                // Note: PvP timer duration changes won't affect active timers.
                break;
            case "setgroupcolor":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set group colors.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /g setgroupcolor <group> <color>");
                    return true;
                }
                // The admin colour command takes the group name as given, case-sensitive, and the
                // colour in any case, and checks both against the same rules as setcolor.
                String groupNameForColor = args[1];
                String adminColorName = args[2].toUpperCase();
                Group targetGroupForColor = groups.get(groupNameForColor);
                if (targetGroupForColor == null) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                try {
                    ChatColor color = ChatColor.valueOf(adminColorName);
                    if (!ALLOWED_COLORS.contains(color)) {
                        player.sendMessage(ChatColor.RED + "Invalid color. Use one of: " + ALLOWED_COLORS_STRING);
                        return true;
                    }
                    targetGroupForColor.setGroupColor(color);
                    player.sendMessage(ChatColor.GREEN + "Group " + groupNameForColor + "'s color set to " + adminColorName + ".");
                    saveGroups();
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Use one of: " + ALLOWED_COLORS_STRING);
                }
                break;
            case "lock":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                // The block the player is looking at within 5 blocks, or null when there is none.
                Block lockTarget = player.getTargetBlockExact(5);
                if (lockTarget == null || !isProtectedBlock(lockTarget.getType())) {
                    player.sendMessage(ChatColor.RED + "You must be looking at a lockable block (container, door, etc.).");
                    return true;
                }
                Chunk lockChunk = lockTarget.getChunk();
                Group lockOwningGroup = claimedChunks.get(lockChunk);
                // Compared by reference. Unclaimed chunks give null, so locking works only inside
                // the player's own group's claims.
                if (lockOwningGroup != playerGroup) {
                    player.sendMessage(ChatColor.RED + "You can only lock on your group's claims.");
                    return true;
                }
                // Both halves of a door and both sides of a double chest are locked together, so
                // neither half can be opened on its own.
                Set<Location> toLock = getCompanionLocations(lockTarget);
                for (Location l : toLock) {
                    // Refuses if any companion position is already locked, even when the clicked
                    // block is not.
                    if (playerGroup.getLocks().containsKey(l)) {
                        player.sendMessage(ChatColor.RED + "This block is already locked.");
                        return true;
                    }
                }
                // Check lock limit for the specific chunk
                int locksInChunk = 0;
                // Counts every lock the group has in this chunk by scanning all of the group's
                // locks.
                for (Location l : playerGroup.getLocks().keySet()) {
                    if (l.getChunk().equals(lockChunk)) {
                        locksInChunk++;
                    }
                }
                // Every new position counts: 24 existing locks plus a double chest (2) gives 26,
                // over a limit of 25, so it is refused.
                if (locksInChunk + toLock.size() > maxLocksPerChunk) {
                    player.sendMessage(ChatColor.RED + "Your group has reached the maximum locks in this chunk (" + maxLocksPerChunk + ").");
                    return true;
                }

                // The lock records the creator's current role. Seniority checks later compare
                // players' roles against it.
                Role lockRole = getPlayerRole(player.getUniqueId(), playerGroup);
                // A new lock starts with no allowed players. Only the owner and same-group players
                // who outrank the owner's role can open it.
                Lock newLock = new Lock(player.getUniqueId(), lockRole);
                // Add the *same* lock instance to all relevant locations for efficiency
                for (Location l : toLock) {
                    playerGroup.getLocks().put(l, newLock);
                }
                player.sendMessage(ChatColor.GREEN + "Block locked.");
                saveGroups();
                break;
            case "unlock":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                Block unlockTarget = player.getTargetBlockExact(5);
                if (unlockTarget == null || !isProtectedBlock(unlockTarget.getType())) {
                    player.sendMessage(ChatColor.RED + "You must be looking at a lockable block (container, door, etc.).");
                    return true;
                }
                Chunk unlockChunk = unlockTarget.getChunk();
                Group unlockOwningGroup = claimedChunks.get(unlockChunk);
                if (unlockOwningGroup != playerGroup) {
                    player.sendMessage(ChatColor.RED + "You can only unlock on your group's claims.");
                    return true;
                }
                Set<Location> toUnlock = getCompanionLocations(unlockTarget);
                Lock unlockLock = null;
                // Verify all companion blocks have the same lock before proceeding
                for (Location l : toUnlock) {
                    // The first lock found among the companion positions becomes the reference.
                    // Positions without a lock are skipped, so a double chest with only one half
                    // locked still unlocks.
                    Lock tempLock = playerGroup.getLocks().get(l);
                    if (tempLock != null) {
                        if (unlockLock == null) {
                            unlockLock = tempLock;
                        } else if (!isSameLock(unlockLock, tempLock)) {
                            player.sendMessage(ChatColor.RED + "Inconsistent locks on companion blocks.");
                            return true;
                        }
                    }
                }
                if (unlockLock == null) {
                    player.sendMessage(ChatColor.RED + "This block is not locked.");
                    return true;
                }
                // Unlocking uses the break rule: the owner, or a same-group player with higher
                // rank than the lock's role. Being on the allowed list does not let a player
                // unlock.
                if (!canBreakOrUnlockLock(player.getUniqueId(), unlockLock, playerGroup, playerGroup)) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to unlock this (seniority required).");
                    return true;
                }
                // Remove the lock from all relevant locations
                for (Location l : toUnlock) {
                    playerGroup.getLocks().remove(l);
                }
                player.sendMessage(ChatColor.GREEN + "Block unlocked.");
                saveGroups();
                break;
            case "lockinfo":
                // Anyone may inspect a lock, including players outside the group. Only the exact
                // targeted position is looked up, in the locks of the group that owns the chunk.
                Block infoTarget = player.getTargetBlockExact(5);
                if (infoTarget == null || !isProtectedBlock(infoTarget.getType())) {
                    player.sendMessage(ChatColor.RED + "You must be looking at a lockable block (container, door, etc.).");
                    return true;
                }
                Chunk infoChunk = infoTarget.getChunk();
                Group infoOwningGroup = claimedChunks.get(infoChunk);
                if (infoOwningGroup == null) {
                    player.sendMessage(ChatColor.RED + "This chunk is not claimed by any group.");
                    return true;
                }
                Location infoLoc = infoTarget.getLocation();
                Lock infoLock = infoOwningGroup.getLocks().get(infoLoc);
                if (infoLock == null) {
                    player.sendMessage(ChatColor.RED + "This block is not locked.");
                    return true;
                }
                OfflinePlayer ownerPlayer = Bukkit.getOfflinePlayer(infoLock.owner);
                // getName can be null for a UUID the server has never seen, so those names show as
                // "Unknown".
                String ownerName = ownerPlayer.getName() != null ? ownerPlayer.getName() : "Unknown";
                String roleStr;
                // Shows the role the lock was made with, as L, M or G, in the same letters and
                // colours used in chat and group info.
                switch (infoLock.role) {
                    case LEADER:
                        roleStr = formatRoleInfo("L", ChatColor.YELLOW);
                        break;
                    case MODERATOR:
                        roleStr = formatRoleInfo("M", ChatColor.BLUE);
                        break;
                    default:
                        roleStr = formatRoleInfo("G", ChatColor.WHITE);
                }
                player.sendMessage(ChatColor.YELLOW + "Lock Owner: " + roleStr + ownerName);

                StringBuilder allowedStr = new StringBuilder(ChatColor.YELLOW + "Allowed: " + ChatColor.WHITE);
                if (infoLock.allowed.isEmpty()) {
                    allowedStr.append("None");
                } else {
                    boolean first = true;
                    for (UUID allowedUUID : infoLock.allowed) {
                        if (!first) allowedStr.append(", ");
                        OfflinePlayer allowedPlayer = Bukkit.getOfflinePlayer(allowedUUID);
                        String allowedName = allowedPlayer.getName() != null ? allowedPlayer.getName() : "Unknown";
                        allowedStr.append(allowedName);
                        first = false;
                    }
                }
                player.sendMessage(allowedStr.toString());
                break;
            case "lockadd": {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g lockadd <player>");
                    return true;
                }
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                Block addTarget = player.getTargetBlockExact(5);
                if (addTarget == null || !isProtectedBlock(addTarget.getType())) {
                    player.sendMessage(ChatColor.RED + "You must be looking at a lockable block (container, door, etc.).");
                    return true;
                }
                Chunk addChunk = addTarget.getChunk();
                Group addOwningGroup = claimedChunks.get(addChunk);
                if (addOwningGroup != playerGroup) {
                    player.sendMessage(ChatColor.RED + "You can only manage locks on your group's claims.");
                    return true;
                }
                // Consistency Check for Companion Blocks
                Set<Location> addLocations = getCompanionLocations(addTarget);
                Lock addLock = null;
                for (Location loc : addLocations) {
                    Lock tempLock = playerGroup.getLocks().get(loc);
                    if (tempLock != null) {
                        if (addLock == null) {
                            addLock = tempLock;
                        } else if (!isSameLock(addLock, tempLock)) {
                            player.sendMessage(ChatColor.RED + "Inconsistent locks on companion blocks. Please unlock and relock the block.");
                            return true;
                        }
                    }
                }
                if (addLock == null) {
                    player.sendMessage(ChatColor.RED + "This block is not locked.");
                    return true;
                }
                // Only the lock's owner may change its allowed list. Rank does not grant this.
                if (!addLock.owner.equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the owner to add players to this lock.");
                    return true;
                }
                UUID targetUUID = null;
                String targetName = args[1];
                Player onlinePlayer = Bukkit.getPlayer(targetName);
                // Online players are matched first. Otherwise every known offline player is
                // scanned by name, ignoring case, and the first match is used.
                if (onlinePlayer == null) {
                    // Check offline players by name (case-insensitive)
                    for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                        if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(targetName)) {
                            targetUUID = offlinePlayer.getUniqueId();
                            break;
                        }
                    }
                } else {
                    targetUUID = onlinePlayer.getUniqueId();
                }
                if (targetUUID == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (targetUUID.equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You cannot add yourself to your own lock.");
                    return true;
                }
                // The player added must be in the owner's group or in one of its allies, judged by
                // the reverse index at this moment.
                boolean isAllowed = false;
                Group targetPlayerGroup = playerGroups.get(targetUUID);
                if (targetPlayerGroup != null) {
                    if (targetPlayerGroup == playerGroup) {
                        isAllowed = true; // Same group
                    } else if (playerGroup.getAllies().contains(targetPlayerGroup)) {
                        isAllowed = true; // Allied group
                    }
                }
                if (!isAllowed) {
                    player.sendMessage(ChatColor.RED + "You can only add players from your group or allied groups.");
                    return true;
                }
                if (addLock.allowed.contains(targetUUID)) {
                    player.sendMessage(ChatColor.RED + "Player is already added to this lock.");
                    return true;
                }
                // ownLock gives these positions their own copy first. Otherwise a lock object
                // shared after loading with another block of the same contents would gain the
                // player on that block too.
                ownLock(playerGroup, addLocations, addLock).allowed.add(targetUUID);
                player.sendMessage(ChatColor.GREEN + targetName + " added to the lock.");
                saveGroups();
                break;
            }
            case "lockremove":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g lockremove <player>");
                    return true;
                }
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                Block removeTarget = player.getTargetBlockExact(5);
                if (removeTarget == null || !isProtectedBlock(removeTarget.getType())) {
                    player.sendMessage(ChatColor.RED + "You must be looking at a lockable block (container, door, etc.).");
                    return true;
                }
                Chunk removeChunk = removeTarget.getChunk();
                Group removeOwningGroup = claimedChunks.get(removeChunk);
                if (removeOwningGroup != playerGroup) {
                    player.sendMessage(ChatColor.RED + "You can only manage locks on your group's claims.");
                    return true;
                }
                // Consistency Check for Companion Blocks
                Set<Location> removeLocations = getCompanionLocations(removeTarget);
                Lock removeLock = null;
                for (Location loc : removeLocations) {
                    Lock tempLock = playerGroup.getLocks().get(loc);
                    if (tempLock != null) {
                        if (removeLock == null) {
                            removeLock = tempLock;
                        } else if (!isSameLock(removeLock, tempLock)) {
                            player.sendMessage(ChatColor.RED + "Inconsistent locks on companion blocks. Please unlock and relock the block.");
                            return true;
                        }
                    }
                }
                if (removeLock == null) {
                    player.sendMessage(ChatColor.RED + "This block is not locked.");
                    return true;
                }
                if (!removeLock.owner.equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the owner to remove players from this lock.");
                    return true;
                }
                UUID removeUUID = null;
                String removeName = args[1];
                Player onlineRemovePlayer = Bukkit.getPlayer(removeName);
                if (onlineRemovePlayer == null) {
                    // Check offline players by name (case-insensitive)
                    for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                        if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(removeName)) {
                            removeUUID = offlinePlayer.getUniqueId();
                            break;
                        }
                    }
                } else {
                    removeUUID = onlineRemovePlayer.getUniqueId();
                }
                if (removeUUID == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                // The player named must already be on the list. Their current group does not
                // matter here.
                if (!removeLock.allowed.contains(removeUUID)) {
                    player.sendMessage(ChatColor.RED + "Player is not added to this lock.");
                    return true;
                }
                // Splits off a private copy before removing, for the same reason as in lockadd.
                ownLock(playerGroup, removeLocations, removeLock).allowed.remove(removeUUID);
                player.sendMessage(ChatColor.GREEN + removeName + " removed from the lock.");
                saveGroups();
                break;
            default:
                break;
        }
        return true;
    }

    // Get all locations for companion blocks (doors or double chests)
    private Set<Location> getCompanionLocations(Block block) {
        // Always contains the block's own position. A door adds its other half, and a double chest
        // adds its two sides, one of which is the block itself, so the set holds one or two
        // positions.
        Set<Location> locations = new HashSet<>();
        locations.add(block.getLocation());
        Material type = block.getType();
        if (Tag.DOORS.isTagged(type)) {
            BlockData bd = block.getBlockData();
            if (bd instanceof Door) {
                Door door = (Door) bd;
                // The top half's partner is one block below it, and the bottom half's partner is
                // one block above.
                int dy = door.getHalf() == Bisected.Half.TOP ? -1 : 1;
                Location otherLoc = block.getLocation().add(0, dy, 0);
                Block otherBlock = otherLoc.getBlock();
                // The partner is added only if it really is a door block, so a broken or lone half
                // yields just one position.
                if (Tag.DOORS.isTagged(otherBlock.getType())) {
                    locations.add(otherLoc);
                }
            }
        } else if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            BlockState state = block.getState();
            if (state instanceof Chest) {
                Chest chest = (Chest) state;
                // Check if it's part of a double chest setup
                if (chest.getInventory().getHolder() instanceof DoubleChest) {
                    DoubleChest doubleChest = (DoubleChest) chest.getInventory().getHolder();
                    Location left = ((Chest) doubleChest.getLeftSide()).getLocation();
                    Location right = ((Chest) doubleChest.getRightSide()).getLocation();
                    locations.add(left);
                    locations.add(right);
                }
            }
        }
        return locations;
    }

    /**
     * Anyone who is not the leader or a moderator of this group gets MEMBER, including players
     * from other groups. Callers test group membership separately.
     */
    private Role getPlayerRole(UUID uuid, Group group) {
        if (group.getLeader().equals(uuid)) {
            return Role.LEADER;
        } else if (group.getModerators().contains(uuid)) {
            return Role.MODERATOR;
        } else {
            return Role.MEMBER;
        }
    }

    private boolean canAccessLock(UUID playerUUID, Lock lock, Group owningGroup, Group playerGroup) {
        // Opening rule: same-group players may open their own locks and locks made with a lower
        // role than theirs; anyone on the allowed list may open regardless of group. For example,
        // a moderator (ordinal 1) opens a member's lock (ordinal 0), but not another moderator's
        // lock, because the ordinals are equal.
        boolean sameGroup = playerGroup == owningGroup;
        boolean isAllowed = lock.allowed.contains(playerUUID);
        boolean isOwner = lock.owner.equals(playerUUID);
        Role playerRole = getPlayerRole(playerUUID, owningGroup); // Get role within the lock's owning group
        // Relies on the Role declaration order MEMBER < MODERATOR < LEADER.
        boolean hasSeniority = playerRole.ordinal() > lock.role.ordinal();
        // Allow access if player is in the same group AND (is the owner OR has seniority)
        // OR if the player is explicitly allowed (regardless of group, e.g., allied player added by owner)
        return (sameGroup && (isOwner || hasSeniority)) || isAllowed;
    }

    // Unlocking and breaking locked blocks, only within the same group
    private boolean canBreakOrUnlockLock(UUID playerUUID, Lock lock, Group owningGroup, Group playerGroup) {
        // Breaking/unlocking only allowed by players in the *same* group as the chunk owner
        if (playerGroup != owningGroup) {
            // Players from allied or other groups can never break or unlock a locked block, even
            // when they are on its allowed list.
            return false;
        }
        boolean isOwner = lock.owner.equals(playerUUID);
        Role playerRole = getPlayerRole(playerUUID, owningGroup);
        boolean hasSeniority = playerRole.ordinal() > lock.role.ordinal();
        // Allow if the player is the owner OR has seniority over the lock's creation role
        return isOwner || hasSeniority;
    }
    /**
     * Sends the group's name in its colour, claims against the current limit, the members with
     * role tags, the allies, the creation date and the next weekly growth time. Dates use the
     * server's default time zone and the short localized date-time format.
     */
    private void displayGroupInfo(Player player, Group group) {
        // Use a formatter to make dates look nicer
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault());

        // Group Name
        player.sendMessage(ChatColor.YELLOW + "Group Name: " + group.getGroupColor() + group.getName());

        // Claims
        player.sendMessage(ChatColor.YELLOW + "Group Claims: " + ChatColor.WHITE + group.getClaims().size() + " / " + group.getMaxClaims());

        // Members List
        StringBuilder membersList = new StringBuilder(ChatColor.YELLOW + "Group Members: ");
        // The leader is listed first, then moderators, then members, each tagged L, M or G.
        OfflinePlayer leader = Bukkit.getOfflinePlayer(group.getLeader());
        membersList.append(formatRoleInfo("L", ChatColor.YELLOW)).append(leader.getName() != null ? leader.getName() : "Unknown");
        for (UUID moderatorId : group.getModerators()) {
            OfflinePlayer moderator = Bukkit.getOfflinePlayer(moderatorId);
            membersList.append(ChatColor.GRAY).append(", ").append(formatRoleInfo("M", ChatColor.BLUE)).append(moderator.getName() != null ? moderator.getName() : "Unknown");
        }
        for (UUID memberId : group.getMembers()) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
            membersList.append(ChatColor.GRAY).append(", ").append(formatRoleInfo("G", ChatColor.WHITE)).append(member.getName() != null ? member.getName() : "Unknown");
        }
        player.sendMessage(membersList.toString());

        // Allies
        String allies = group.getAllies().stream()
                .map(ally -> ally.getGroupColor() + ally.getName() + ChatColor.WHITE)
                .collect(Collectors.joining(ChatColor.GRAY + ", " + ChatColor.WHITE));
        player.sendMessage(ChatColor.YELLOW + "Group Allies: " + (allies.isEmpty() ? ChatColor.WHITE + "None" : allies));

        // Group Created Date
        String creationDate = formatter.format(Instant.ofEpochMilli(group.getCreationTime()));
        player.sendMessage(ChatColor.YELLOW + "Group Created: " + ChatColor.WHITE + creationDate);

        // Next Claim Growth Date
        long weekMillis = 7 * 24 * 60 * 60 * 1000L;
        // Whole weeks since creation, rounded down. For example, a group 10 days old has weeks =
        // 1, so its next growth is at creation plus 14 days.
        long weeks = (System.currentTimeMillis() - group.getCreationTime()) / weekMillis;
        long nextGrowthMillis = group.getCreationTime() + (weeks + 1) * weekMillis;
        String nextGrowth = formatter.format(Instant.ofEpochMilli(nextGrowthMillis));
        player.sendMessage(ChatColor.YELLOW + "Next Claim Growth: " + ChatColor.WHITE + nextGrowth);
    }

    private String formatRoleInfo(String role, ChatColor letterColor) {
        // For example, formatRoleInfo("L", YELLOW) gives a white "[", a yellow "L" and a white "]
        // " with a trailing space before the name.
        return ChatColor.WHITE + "[" + letterColor + role + ChatColor.WHITE + "] ";
    }

    private void sendHelp(Player player) {
        // Lists every player subcommand. The setcolor line appears only for a group leader, and
        // the admin lines only with the admin permission, matching what tab completion offers.
        Group playerGroup = playerGroups.get(player.getUniqueId());
        player.sendMessage(ChatColor.YELLOW + "/g create <name>");
        player.sendMessage(ChatColor.YELLOW + "/g rename <newname>");
        player.sendMessage(ChatColor.YELLOW + "/g invite <player>");
        player.sendMessage(ChatColor.YELLOW + "/g uninvite <player>");
        player.sendMessage(ChatColor.YELLOW + "/g accept <group>");
        player.sendMessage(ChatColor.YELLOW + "/g kick <player>");
        player.sendMessage(ChatColor.YELLOW + "/g promote <player>");
        player.sendMessage(ChatColor.YELLOW + "/g demote <player>");
        player.sendMessage(ChatColor.YELLOW + "/g transfer <player>");
        player.sendMessage(ChatColor.YELLOW + "/g leave");
        player.sendMessage(ChatColor.YELLOW + "/g delete");
        player.sendMessage(ChatColor.YELLOW + "/g allyrequest <group>");
        player.sendMessage(ChatColor.YELLOW + "/g acceptally <group>");
        player.sendMessage(ChatColor.YELLOW + "/g denyally <group>");
        player.sendMessage(ChatColor.YELLOW + "/g unally <group>");
        player.sendMessage(ChatColor.YELLOW + "/g claim");
        player.sendMessage(ChatColor.YELLOW + "/g unclaim");
        player.sendMessage(ChatColor.YELLOW + "/g map - Toggle the claim map");
        player.sendMessage(ChatColor.YELLOW + "/g info [group] - Show group information");
        player.sendMessage(ChatColor.YELLOW + "/g lock - Lock a container/door while looking at it");
        player.sendMessage(ChatColor.YELLOW + "/g unlock - Unlock a locked block while looking at it");
        player.sendMessage(ChatColor.YELLOW + "/g lockinfo - View lock info while looking at it");
        player.sendMessage(ChatColor.YELLOW + "/g lockadd <player> - Add player to lock (same/allied group)");
        player.sendMessage(ChatColor.YELLOW + "/g lockremove <player> - Remove player from lock");
        // Keep color command separate as it's leader-specific
        if (playerGroup != null && playerGroup.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.YELLOW + "/g setcolor <color> - Set your group's color in chat");
        }
        if (player.hasPermission("SimpleGroupsAndClaims.admin")) {
            player.sendMessage(ChatColor.YELLOW + "/g setsafezone - Set chunk as spawn safe zone");
            player.sendMessage(ChatColor.YELLOW + "/g removesafezone - Remove chunk from spawn safe zone");
            player.sendMessage(ChatColor.YELLOW + "/g setneutralzone - Set chunk as neutral zone");
            player.sendMessage(ChatColor.YELLOW + "/g removeneutralzone - Remove chunk from neutral zone");
            player.sendMessage(ChatColor.YELLOW + "/g setgroupcolor <group> <color> - Set group's chat color (Admin)");
            player.sendMessage(ChatColor.YELLOW + "/g reload - Reload configuration");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        List<String> commands = new ArrayList<>(Arrays.asList("create", "rename", "invite", "uninvite",
                "accept", "kick", "promote", "demote", "transfer", "leave", "delete", "allyrequest", "acceptally",
                "denyally", "unally", "claim", "unclaim", "map", "info", "lock", "unlock", "lockinfo", "lockadd",
                "lockremove"));
        // Admin-only subcommands are offered only to senders with the permission that the commands
        // themselves check.
        if (sender.hasPermission("SimpleGroupsAndClaims.admin")) {
            commands.addAll(Arrays.asList("setsafezone", "removesafezone", "setneutralzone",
                    "removeneutralzone", "setgroupcolor", "reload"));
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            Group playerGroup = playerGroups.get(player.getUniqueId());
            if (playerGroup != null && playerGroup.getLeader().equals(player.getUniqueId())) {
                commands.add("setcolor");
            }
        }

        if (args.length == 1) {
            StringUtil.copyPartialMatches(args[0], commands, completions);
        } else if (args.length == 2) {
            Group group = null;
            if (sender instanceof Player) {
                group = playerGroups.get(((Player) sender).getUniqueId());
            }
            switch (args[0].toLowerCase()) {
                case "invite":
                    // Only the leader or moderators, who may invite, get suggestions: online
                    // players who are not in any group.
                    if (group != null && (group.getLeader().equals(((Player) sender).getUniqueId())
                            || group.getModerators().contains(((Player) sender).getUniqueId()))) {
                        // Online players not already in a group
                        List<String> players = Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .filter(name -> !playerGroups.containsKey(Bukkit.getPlayer(name).getUniqueId()))
                                .collect(Collectors.toList());
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "kick":
                case "promote":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        // promote suggests online members only. kick also adds online moderators,
                        // matching who each command accepts.
                        List<String> players = group.getMembers().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        if (args[0].equalsIgnoreCase("kick")) {
                            players.addAll(group.getModerators().stream()
                                    .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList()));
                        }
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "uninvite":
                    if (group != null && (group.getLeader().equals(((Player) sender).getUniqueId())
                            || group.getModerators().contains(((Player) sender).getUniqueId()))) {
                        List<String> invitedPlayers = new ArrayList<>();
                        // Suggests online players whose pending invite is from the sender's group.
                        for (Map.Entry<UUID, String> entry : pendingInvites.entrySet()) {
                            if (entry.getValue().equals(group.getName())) {
                                Player p = Bukkit.getPlayer(entry.getKey());
                                if (p != null) {
                                    invitedPlayers.add(p.getName());
                                }
                            }
                        }
                        StringUtil.copyPartialMatches(args[1], invitedPlayers, completions);
                    }
                    break;
                case "demote":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> players = group.getModerators().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "transfer":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> players = new ArrayList<>();
                        players.addAll(group.getMembers().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));
                        players.addAll(group.getModerators().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "accept":
                    if (sender instanceof Player) {
                        // A player has at most one pending invite, so the only suggestion is that
                        // group's name.
                        String pendingGroup = pendingInvites.get(((Player) sender).getUniqueId());
                        if (pendingGroup != null) {
                            StringUtil.copyPartialMatches(args[1], Collections.singletonList(pendingGroup), completions);
                        }
                    }
                    break;
                case "allyrequest":
                case "acceptally":
                case "denyally":
                case "unally": {
                    // Starts from all groups except the sender's own. acceptally narrows this to
                    // groups with a pending request, and unally to current allies. allyrequest and
                    // denyally keep the full list.
                    List<String> groupsList = new ArrayList<>(groups.keySet());
                    if (group != null) {
                        groupsList.remove(group.getName());
                        if (args[0].equalsIgnoreCase("acceptally")) {
                            Set<String> pendings = pendingAllianceRequests.getOrDefault(group.getName(), new HashSet<>());
                            groupsList.retainAll(pendings);
                        } else if (args[0].equalsIgnoreCase("unally")) {
                            groupsList.retainAll(group.getAllies().stream()
                                    .map(Group::getName)
                                    .collect(Collectors.toSet()));
                        }
                    }
                    StringUtil.copyPartialMatches(args[1], groupsList, completions);
                    break;
                }
                case "setcolor":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> colors = ALLOWED_COLORS.stream().map(Enum::name).collect(Collectors.toList());
                        StringUtil.copyPartialMatches(args[1], colors, completions);
                    }
                    break;
                case "setgroupcolor":
                    if (sender.hasPermission("SimpleGroupsAndClaims.admin")) {
                        StringUtil.copyPartialMatches(args[1], new ArrayList<>(groups.keySet()), completions);
                    }
                    break;
                case "info":
                    StringUtil.copyPartialMatches(args[1], new ArrayList<>(groups.keySet()), completions);
                    break;
                case "lockadd":
                    // Suggests by stored name, including offline players: everyone in the sender's
                    // group except the sender, plus everyone in allied groups. This is the same
                    // set lockadd accepts.
                    if (sender instanceof Player && group != null) {
                        UUID currentPlayerId = ((Player) sender).getUniqueId();
                        Set<String> eligiblePlayers = new HashSet<>();
                        // Own group, excluding the sender
                        for (UUID memberId : group.getMembers()) {
                            if (!memberId.equals(currentPlayerId)) {
                                OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
                                if (member.getName() != null) {
                                    eligiblePlayers.add(member.getName());
                                }
                            }
                        }
                        for (UUID moderatorId : group.getModerators()) {
                            if (!moderatorId.equals(currentPlayerId)) {
                                OfflinePlayer moderator = Bukkit.getOfflinePlayer(moderatorId);
                                if (moderator.getName() != null) {
                                    eligiblePlayers.add(moderator.getName());
                                }
                            }
                        }
                        if (!group.getLeader().equals(currentPlayerId)) {
                            OfflinePlayer leader = Bukkit.getOfflinePlayer(group.getLeader());
                            if (leader.getName() != null) {
                                eligiblePlayers.add(leader.getName());
                            }
                        }
                        // Allied groups
                        for (Group ally : group.getAllies()) {
                            for (UUID memberId : ally.getMembers()) {
                                OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
                                if (member.getName() != null) {
                                    eligiblePlayers.add(member.getName());
                                }
                            }
                            for (UUID moderatorId : ally.getModerators()) {
                                OfflinePlayer moderator = Bukkit.getOfflinePlayer(moderatorId);
                                if (moderator.getName() != null) {
                                    eligiblePlayers.add(moderator.getName());
                                }
                            }
                            OfflinePlayer allyLeader = Bukkit.getOfflinePlayer(ally.getLeader());
                            if (allyLeader.getName() != null) {
                                eligiblePlayers.add(allyLeader.getName());
                            }
                        }
                        StringUtil.copyPartialMatches(args[1], new ArrayList<>(eligiblePlayers), completions);
                    }
                    break;
                case "lockremove":
                    // Suggests names from the sender's group, the sender included, and from allied
                    // groups. lockremove itself accepts any player on the list, whatever their
                    // group.
                    if (group != null) {
                        Set<String> eligiblePlayers = new HashSet<>();
                        for (UUID memberId : group.getMembers()) {
                            OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
                            if (member.getName() != null) {
                                eligiblePlayers.add(member.getName());
                            }
                        }
                        for (UUID moderatorId : group.getModerators()) {
                            OfflinePlayer moderator = Bukkit.getOfflinePlayer(moderatorId);
                            if (moderator.getName() != null) {
                                eligiblePlayers.add(moderator.getName());
                            }
                        }
                        OfflinePlayer leader = Bukkit.getOfflinePlayer(group.getLeader());
                        if (leader.getName() != null) {
                            eligiblePlayers.add(leader.getName());
                        }
                        for (Group ally : group.getAllies()) {
                            for (UUID memberId : ally.getMembers()) {
                                OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
                                if (member.getName() != null) {
                                    eligiblePlayers.add(member.getName());
                                }
                            }
                            for (UUID moderatorId : ally.getModerators()) {
                                OfflinePlayer moderator = Bukkit.getOfflinePlayer(moderatorId);
                                if (moderator.getName() != null) {
                                    eligiblePlayers.add(moderator.getName());
                                }
                            }
                            OfflinePlayer allyLeader = Bukkit.getOfflinePlayer(ally.getLeader());
                            if (allyLeader.getName() != null) {
                                eligiblePlayers.add(allyLeader.getName());
                            }
                        }
                        StringUtil.copyPartialMatches(args[1], new ArrayList<>(eligiblePlayers), completions);
                    }
                    break;
                default:
                    break;
            }
        } else if (args.length == 3 && "setgroupcolor".equalsIgnoreCase(args[0])
                && sender.hasPermission("SimpleGroupsAndClaims.admin")) {
            List<String> colors = ALLOWED_COLORS.stream().map(Enum::name).collect(Collectors.toList());
            StringUtil.copyPartialMatches(args[2], colors, completions);
        }
        // Sorted so suggestions appear in alphabetical order.
        Collections.sort(completions);
        return completions;
    }

    /**
     * Building rule: nobody may build in safe or neutral zones, anyone may build in wilderness,
     * and in a claim only that group's own players may build. Allies are treated like outsiders
     * here.
     */
    private boolean canBuildInChunk(Player player, Chunk chunk) {
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            return false;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) {
            return true; // Wilderness
        }
        Group playerGroup = playerGroups.get(player.getUniqueId());
        if (playerGroup == null) {
            return false;
        }
        return playerGroup == owningGroup;
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        Player player = event.getPlayer();
        Chunk chunk = entity.getLocation().getChunk();
        // Only item frames and armor stands are guarded here. Right-clicking other entities is
        // left alone.
        if ((entity instanceof ItemFrame || entity instanceof ArmorStand) && !canBuildInChunk(player, chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot interact with that in this territory!");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled. Left clicks, air clicks and physical triggers
        // pass through untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Player player = event.getPlayer();
        Chunk chunk = block.getChunk();

        // Placing minecarts or item frames counts as building
        if (event.getItem() != null) {
            // Minecarts and item frames held in the hand are judged by the chunk of the block they
            // would be placed into, which is the neighbour on the clicked face and may lie in a
            // different chunk.
            Material itemType = event.getItem().getType();
            if (itemType == Material.MINECART || itemType == Material.CHEST_MINECART
                    || itemType == Material.FURNACE_MINECART || itemType == Material.HOPPER_MINECART
                    || itemType == Material.TNT_MINECART) {
                Block placedBlock = block.getRelative(event.getBlockFace());
                if (!canBuildInChunk(player, placedBlock.getChunk())) {
                    event.setCancelled(true);
                    player.sendMessage(ChatColor.RED + "You cannot place minecarts in this territory!");
                    return;
                }
            } else if (itemType == Material.ITEM_FRAME || itemType == Material.GLOW_ITEM_FRAME) {
                Block placedBlock = block.getRelative(event.getBlockFace());
                if (!canBuildInChunk(player, placedBlock.getChunk())) {
                    event.setCancelled(true);
                    player.sendMessage(ChatColor.RED + "You cannot place that in this territory!");
                    return;
                }
            }
        }

        Material blockType = block.getType();
        // For protected blocks in a claim: a locked block follows canAccessLock, and an unlocked
        // one is usable only by the owning group. Protected blocks in unclaimed chunks are not
        // restricted here.
        if (isProtectedBlock(blockType)) {
            Group playerGroup = playerGroups.get(player.getUniqueId());
            Group owningGroup = claimedChunks.get(chunk);
            if (owningGroup == null) {
                return;
            }
            Location loc = block.getLocation();
            Lock lock = owningGroup.getLocks().get(loc);
            if (lock != null) {
                // Players who pass are also told who locked the block and with what role, so they
                // can see that it is locked.
                if (canAccessLock(player.getUniqueId(), lock, owningGroup, playerGroup)) {
                    OfflinePlayer lockOwner = Bukkit.getOfflinePlayer(lock.owner);
                    String ownerName = lockOwner.getName() != null ? lockOwner.getName() : "Unknown";
                    String roleSymbol;
                    switch (lock.role) {
                        case MODERATOR:
                            roleSymbol = "[M]";
                            break;
                        case LEADER:
                            roleSymbol = "[L]";
                            break;
                        default:
                            roleSymbol = "[G]";
                    }
                    player.sendMessage(ChatColor.YELLOW + "Locked by: " + roleSymbol + " " + ownerName);
                    return;
                }
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "This is locked.");
                return;
            }
            if (playerGroup == owningGroup) {
                return;
            }
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot interact with this in this territory!");
        }
    }

    private boolean isProtectedBlock(Material material) {
        // Suffix matches cover whole families. "CHEST" covers CHEST, TRAPPED_CHEST and
        // ENDER_CHEST, "_DOOR" covers every door type, and "_BED", "_BUTTON" and "_FENCE_GATE"
        // likewise. The result decides which blocks can be locked and which get the extra
        // interaction and break checks.
        return material == Material.ARMOR_STAND || material.name().endsWith("CHEST")
                || material.name().endsWith("SHULKER_BOX") || material == Material.CHEST_MINECART
                || material == Material.FURNACE_MINECART || material == Material.FURNACE
                || material == Material.BLAST_FURNACE || material == Material.SMOKER || material == Material.BARREL
                || material == Material.DISPENSER || material == Material.DROPPER || material == Material.HOPPER
                || material == Material.BREWING_STAND || material.name().endsWith("_BED") || material == Material.LEVER
                || material.name().endsWith("_BUTTON") || material == Material.REPEATER
                || material == Material.COMPARATOR || material.name().endsWith("_DOOR")
                || material.name().endsWith("_TRAPDOOR") || material.name().endsWith("_FENCE_GATE")
                || material == Material.ENCHANTING_TABLE || material == Material.BEACON
                || material == Material.NOTE_BLOCK || material == Material.JUKEBOX || material == Material.BELL
                || material == Material.RESPAWN_ANCHOR || material == Material.LODESTONE || material == Material.LECTERN
                || material == Material.ITEM_FRAME || material == Material.GLOW_ITEM_FRAME
                || material == Material.CAULDRON || material == Material.WATER_CAULDRON
                || material == Material.LAVA_CAULDRON || material == Material.POWDER_SNOW_CAULDRON
                || material == Material.COMPOSTER || material == Material.CRAFTER || material == Material.ANVIL
                || material == Material.CHIPPED_ANVIL || material == Material.DAMAGED_ANVIL
                || material == Material.BEEHIVE || material == Material.BEE_NEST
                || material == Material.DAYLIGHT_DETECTOR || material == Material.CHISELED_BOOKSHELF
                || Tag.SIGNS.isTagged(material) || material.name().endsWith("_HANGING_SIGN")
                || material.name().endsWith("_WALL_HANGING_SIGN");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        Player player = event.getPlayer();
        ArmorStand armorStand = event.getRightClicked();
        Chunk chunk = armorStand.getLocation().getChunk();
        // Taking or placing armor-stand equipment follows the same building rule as placing
        // blocks.
        if (!canBuildInChunk(player, chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot modify armor stands in this territory!");
        }
    }

    /**
     * Registered at MONITOR but still cancels; runs after other plugins have decided, and not at
     * all for a break they cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Chunk chunk = block.getChunk();
        // The building rule is checked first, so only the owning group or anyone in wilderness
        // gets as far as the lock checks.
        if (!canBuildInChunk(player, chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot break blocks in this territory.");
            return;
        }
        if (isProtectedBlock(block.getType())) {
            Group playerGroup = playerGroups.get(player.getUniqueId());
            Group owningGroup = claimedChunks.get(chunk);
            if (owningGroup == null) {
                return;
            }
            Location loc = block.getLocation();
            Lock lock = owningGroup.getLocks().get(loc);
            // A locked block may be broken only by its owner or a same-group player who outranks
            // the lock's role.
            if (lock != null && !canBreakOrUnlockLock(player.getUniqueId(), lock, owningGroup, playerGroup)) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "This is locked.");
                return;
            }
            // Remove the lock from the broken block and its companions
            Set<Location> locationsToCheck = getCompanionLocations(block);
            for (Location location : locationsToCheck) {
                Lock locationLock = owningGroup.getLocks().get(location);
                if (locationLock != null) {
                    for (Location companionLocation : getCompanionLocations(location.getBlock())) {
                        owningGroup.getLocks().remove(companionLocation);
                    }
                    player.sendMessage(ChatColor.YELLOW + "Lock removed from broken block.");
                    break;
                }
            }
            // Saves after every break of a protected block in a claim, whether or not a lock was
            // removed.
            saveGroups();
            if (owningGroup != null && playerGroup != owningGroup) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You cannot break protected blocks in allied territory.");
                return;
            }
        }
        // Breaking the block under a door also removes the door's lock, for those who may break it
        if (isBlockSupportingDoor(block)) {
            Block doorBlock = event.getBlock().getRelative(BlockFace.UP);
            if (Tag.DOORS.isTagged(doorBlock.getType())) {
                Chunk doorChunk = doorBlock.getChunk();
                Group owningGroup = claimedChunks.get(doorChunk);
                if (owningGroup != null) {
                    Lock doorLock = owningGroup.getLocks().get(doorBlock.getLocation());
                    // Breaking the support of a locked door follows the same rule as breaking the
                    // door itself.
                    if (doorLock != null && !canBreakOrUnlockLock(player.getUniqueId(), doorLock, owningGroup, playerGroups.get(player.getUniqueId()))) {
                        event.setCancelled(true);
                        player.sendMessage(ChatColor.RED + "This is locked.");
                        return;
                    }
                    Set<Location> doorLocations = getCompanionLocations(doorBlock);
                    boolean removedLock = false;
                    // Both door halves are cleared. The file is saved only if a lock was actually
                    // removed.
                    for (Location doorLoc : doorLocations) {
                        if (owningGroup.getLocks().remove(doorLoc) != null) {
                            removedLock = true;
                        }
                    }
                    if (removedLock) {
                        saveGroups();
                        player.sendMessage(ChatColor.YELLOW + "Door lock removed due to support block break.");
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        // The liquid's target is the block next to the clicked face, which can lie in a
        // neighbouring chunk, and that chunk decides.
        Block block = event.getBlockClicked().getRelative(event.getBlockFace());
        if (block == null) {
            return;
        }
        Chunk chunk = block.getChunk();
        if (!canBuildInChunk(player, chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot take that in this territory!");
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        // Emptying is judged by the chunk of the block the liquid would enter, not of the block
        // that was clicked.
        Block block = event.getBlockClicked().getRelative(event.getBlockFace());
        if (block == null) {
            return;
        }
        Chunk chunk = block.getChunk();
        if (!canBuildInChunk(player, chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place that in this territory!");
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        // Judged by the chunk of the placed block. Safe and neutral zones refuse everyone,
        // including the admins who set them.
        Chunk chunk = event.getBlock().getChunk();
        if (!canBuildInChunk(player, chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place blocks in this territory.");
        }
    }

    @EventHandler
    public void onBlockFromTo(BlockFromToEvent event) {
        // Liquid, or a block that moves this way such as dragon egg teleport, may not enter a safe
        // or neutral zone. Flow into claims is not restricted.
        Chunk toChunk = event.getToBlock().getChunk();
        if (isSpawnSafeZone(toChunk) || isNeutralZone(toChunk)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // A piston in a zone never extends. Elsewhere, every pushed block, its destination and the
        // piston head must each be in wilderness or in the piston's own group's claim.
        Chunk pistonChunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(pistonChunk) || isNeutralZone(pistonChunk)) {
            event.setCancelled(true);
            return;
        }
        Group pistonGroup = claimedChunks.get(pistonChunk);
        // A BlockFace direction is a unit vector, so the casts below give -1, 0 or 1.
        Vector direction = event.getDirection().getDirection();
        for (Block block : event.getBlocks()) {
            // Block's current chunk
            Chunk currentChunk = block.getChunk();
            if (isSpawnSafeZone(currentChunk) || isNeutralZone(currentChunk)) {
                event.setCancelled(true);
                return;
            }
            Group currentGroup = claimedChunks.get(currentChunk);
            // Blocks in wilderness may be pushed, but blocks owned by any other group, allies
            // included, may not.
            if (currentGroup != null && currentGroup != pistonGroup) {
                event.setCancelled(true);
                return;
            }
            // Chunk the block is pushed into
            int newX = block.getX() + (int) direction.getX();
            int newZ = block.getZ() + (int) direction.getZ();
            // Shifting by 4 divides by 16 and rounds toward negative infinity. For example, x = -1
            // maps to chunk -1 and x = 16 maps to chunk 1. Vertical pushes keep the same column
            // and chunk.
            Chunk destChunk = block.getWorld().getChunkAt(newX >> 4, newZ >> 4);
            if (isSpawnSafeZone(destChunk) || isNeutralZone(destChunk)) {
                event.setCancelled(true);
                return;
            }
            Group destGroup = claimedChunks.get(destChunk);
            if (destGroup != null && destGroup != pistonGroup) {
                event.setCancelled(true);
                return;
            }
        }
        // The piston head itself
        Block frontBlock = event.getBlock().getRelative(event.getDirection());
        Chunk frontChunk = frontBlock.getChunk();
        if (isSpawnSafeZone(frontChunk) || isNeutralZone(frontChunk)) {
            event.setCancelled(true);
            return;
        }
        Group frontGroup = claimedChunks.get(frontChunk);
        if (frontGroup != null && frontGroup != pistonGroup) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Chunk pistonChunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(pistonChunk) || isNeutralZone(pistonChunk)) {
            event.setCancelled(true);
            return;
        }
        Group pistonGroup = claimedChunks.get(pistonChunk);
        // Only the chunks the pulled blocks start in are checked. Pulled blocks move toward the
        // piston.
        for (Block block : event.getBlocks()) {
            Chunk currentChunk = block.getChunk();
            if (isSpawnSafeZone(currentChunk) || isNeutralZone(currentChunk)) {
                event.setCancelled(true);
                return;
            }
            Group currentGroup = claimedChunks.get(currentChunk);
            if (currentGroup != null && currentGroup != pistonGroup) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Copied so that the door-support check below looks at the explosion's original block
        // list.
        List<Block> exploded = new ArrayList<>(event.blockList());
        Set<Block> toProtect = new HashSet<>();
        for (Block block : exploded) {
            if (isSpawnSafeZone(block.getChunk()) || isNeutralZone(block.getChunk())) {
                // One block in a zone cancels the whole explosion, so blocks outside the zone are
                // kept as well.
                event.setCancelled(true);
                return;
            }
            if (isProtectedBlock(block.getType())) {
                Group owningGroup = claimedChunks.get(block.getChunk());
                // Only locked protected blocks in claims survive. Unlocked protected blocks and
                // ordinary blocks in claims still explode.
                if (owningGroup != null) {
                    Lock lock = owningGroup.getLocks().get(block.getLocation());
                    if (lock != null) {
                        boolean allowBreak = false;
                        // A locked door may break if the block supporting it is destroyed
                        if (Tag.DOORS.isTagged(block.getType())) {
                            Block lowerDoor = block;
                            BlockData bd = block.getBlockData();
                            // From a top half it moves down to the lower half, so the support is
                            // always the block under the lower half. If that support is also being
                            // blown up, the locked door is allowed to break with it.
                            if (bd instanceof Door && ((Door) bd).getHalf() == Bisected.Half.TOP) {
                                lowerDoor = block.getRelative(0, -1, 0);
                            }
                            Block below = lowerDoor.getRelative(0, -1, 0);
                            if (exploded.contains(below)) {
                                allowBreak = true;
                            }
                        }
                        if (!allowBreak) {
                            toProtect.add(block);
                        }
                    }
                }
            }
        }
        // Removing blocks from the event's own list keeps them from being destroyed, while the
        // rest of the explosion goes ahead.
        event.blockList().removeAll(toProtect);
    }

    @EventHandler
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Any entity-driven block change whose block lies in a zone chunk is cancelled.
        Chunk chunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Entity damagee = event.getEntity();

        // Item frames are protected like blocks
        if (damagee instanceof ItemFrame) {
            Player damagerPlayer = null;
            if (damager instanceof Player) {
                damagerPlayer = (Player) damager;
            } else if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
                damagerPlayer = (Player) ((Projectile) damager).getShooter();
            }
            // Damage from mobs, explosions and other non-player sources is left to other handlers.
            if (damagerPlayer == null) {
                return;
            }
            Chunk chunk = damagee.getLocation().getChunk();
            if (!canBuildInChunk(damagerPlayer, chunk)) {
                event.setCancelled(true);
                damagerPlayer.sendMessage(ChatColor.RED + "You cannot break that in this territory!");
            }
            return;
        }

        if (!(damagee instanceof Player)) {
            return;
        }
        Player pDamagee = (Player) damagee;
        Player pDamager = null;
        if (damager instanceof Player) {
            pDamager = (Player) damager;
        } else if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
            pDamager = (Player) ((Projectile) damager).getShooter();
        }
        if (pDamager == null) {
            return;
        }

        // The victim's position decides the spawn-zone rule, so an attacker standing outside the
        // zone still cannot hit someone inside it.
        Chunk chunk = pDamagee.getLocation().getChunk();
        Group groupDamager = playerGroups.get(pDamager.getUniqueId());
        Group groupDamagee = playerGroups.get(pDamagee.getUniqueId());
        double rawDamage = event.getDamage();

        // A victim who is already in combat can still be hit inside the spawn safe zone, so
        // entering it does not end a fight.
        if (isSpawnSafeZone(chunk) && !hasActivePvpTimer(pDamagee)) {
            event.setCancelled(true);
            pDamager.sendMessage(ChatColor.RED + "You cannot PvP in the spawn zone.");
            if (!event.isCancelled() && rawDamage > 0.0) {
                startPvpTimer(pDamager);
                lastDamager.put(pDamagee.getUniqueId(), pDamager.getUniqueId());
            }
            return;
        }
        // Members of the same group and of allied groups cannot damage each other. The ally check
        // is made from the attacker's side.
        if (groupDamager != null && groupDamagee != null
                && (groupDamager == groupDamagee || groupDamager.getAllies().contains(groupDamagee))) {
            event.setCancelled(true);
            pDamager.sendMessage(ChatColor.RED + "You cannot PvP group members or allies.");
            if (!event.isCancelled() && rawDamage > 0.0) {
                startPvpTimer(pDamager);
                lastDamager.put(pDamagee.getUniqueId(), pDamager.getUniqueId());
            }
            return;
        }
        // A hit that lands starts or restarts the combat timer for both players, and records who
        // hit the victim last.
        if (!event.isCancelled() && rawDamage > 0.0) {
            startPvpTimer(pDamager);
            startPvpTimer(pDamagee);
            lastDamager.put(pDamagee.getUniqueId(), pDamager.getUniqueId());
        }
    }

    @EventHandler
    public void onEntityRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Quitting counts as activity for the daily inactivity check.
        Group group = playerGroups.get(playerId);
        if (group != null) {
            group.getLastActive().put(playerId, System.currentTimeMillis());
            saveGroups();
        }
        // Combat logging kills the player
        if (hasActivePvpTimer(player)) {
            UUID damagerId = lastDamager.get(playerId);
            Player damager = damagerId != null ? Bukkit.getPlayer(damagerId) : null;
            player.setHealth(0.0);
            String deathMessage = damager != null
                    ? ChatColor.RED + player.getName() + " was killed by " + damager.getName() + " for logging out during combat."
                    : ChatColor.RED + player.getName() + " was killed for logging out during combat.";
            Bukkit.broadcastMessage(deathMessage);
        }
        // Clears every combat entry, so the player returns without a timer, bar or scheduled task.
        pvpTimers.remove(playerId);
        BossBar bar = pvpBossBars.remove(playerId);
        if (bar != null) {
            bar.removePlayer(player);
        }
        BukkitRunnable task = pvpTimerTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
        lastDamager.remove(playerId);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        // Death ends combat, so the player respawns without a timer and quitting afterwards is not
        // treated as combat logging.
        pvpTimers.remove(playerId);
        BossBar bar = pvpBossBars.remove(playerId);
        if (bar != null) {
            bar.removePlayer(player);
        }
        BukkitRunnable task = pvpTimerTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
        lastDamager.remove(playerId);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        Group group = playerGroups.get(playerId);
        // Joining counts as activity and is saved at once.
        if (group != null) {
            group.getLastActive().put(playerId, System.currentTimeMillis());
            saveGroups();
        }
        // Because absent means on, every player's map is drawn on join unless they turned it off
        // during this run.
        if (mapToggled.getOrDefault(player.getUniqueId(), true)) {
            updateScoreboard(player, player.getLocation().getChunk());
            lastYaw.put(player.getUniqueId(), player.getLocation().getYaw());
        }
        Chunk chunk = player.getLocation().getChunk();
        // Shows the current zone at once and records it, so the first move inside the same zone
        // does not resend it.
        String zone = getZoneName(chunk, player);
        ChatColor color = getChunkColor(chunk, player);
        player.sendActionBar(color + zone);
        lastZone.put(player.getUniqueId(), zone);
    }

    /**
     * Each landed hit sets the end time to now plus the configured duration and starts a fresh
     * one-second task, so repeated hits extend combat. Players who are offline are skipped.
     */
    private void startPvpTimer(Player player) {
        if (!player.isOnline()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        pvpTimers.put(playerId, currentTime + pvpTimerDuration);

        // Replace any running timer task
        BukkitRunnable oldTask = pvpTimerTasks.remove(playerId);
        if (oldTask != null) {
            oldTask.cancel();
        }

        BossBar bar = pvpBossBars.get(playerId);
        // Whole seconds for the bar's first title, with integer division. For example, 2500 ms
        // shows as 2s.
        int durationSeconds = (int) (pvpTimerDuration / 1000L);
        if (bar == null) {
            bar = Bukkit.createBossBar(ChatColor.RED + "In Combat (Do not log out): " + durationSeconds + "s",
                    BarColor.RED, BarStyle.SOLID);
            bar.addPlayer(player);
            pvpBossBars.put(playerId, bar);
        } else {
            bar.setTitle(ChatColor.RED + "In Combat (Do not log out): " + durationSeconds + "s");
            bar.setProgress(1.0);
        }

        BukkitRunnable newTask = new BukkitRunnable() {
            // End time this task was started for; a newer timer replaces it
            private final long taskTimerEnd = pvpTimers.get(playerId);

            @Override
            public void run() {
                Long timerEnd = pvpTimers.get(playerId);
                // A newer startPvpTimer call has changed the stored end time, or the entry has
                // been cleared, so this older task stops.
                if (timerEnd == null || timerEnd != taskTimerEnd) {
                    cancel();
                    return;
                }
                // At expiry the timer, task and bar are cleared, and the player is told they can
                // log out safely.
                if (System.currentTimeMillis() >= timerEnd) {
                    pvpTimers.remove(playerId);
                    pvpTimerTasks.remove(playerId);
                    BossBar bar = pvpBossBars.remove(playerId);
                    if (bar != null) {
                        bar.removePlayer(player);
                    }
                    if (player.isOnline()) {
                        player.sendActionBar(ChatColor.GREEN + "Your combat timer has expired. You can now safely log out.");
                    }
                    cancel();
                } else {
                    // Example with 15000 ms: after 4.3 s, remainingMillis is 10700, so the bar is
                    // about 0.713 full and shows ceil(10.7) = 11s. Progress is clamped to 0..1
                    // because BossBar rejects values outside that range.
                    long remainingMillis = timerEnd - System.currentTimeMillis();
                    double progress = (double) remainingMillis / pvpTimerDuration;
                    int remainingSeconds = (int) Math.ceil(remainingMillis / 1000.0);
                    BossBar bar = pvpBossBars.get(playerId);
                    if (bar != null) {
                        bar.setTitle(ChatColor.RED + "In Combat (Do not log out): " + remainingSeconds + "s");
                        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
                    }
                }
            }
        };
        pvpTimerTasks.put(playerId, newTask);
        // First run at once, then every 20 ticks, which is about once per second.
        newTask.runTaskTimer(this, 0L, 20L);
    }

    private boolean hasActivePvpTimer(Player player) {
        // Active only strictly before the end time. An entry that has passed its end counts as
        // expired even before the task removes it.
        Long timerEnd = pvpTimers.get(player.getUniqueId());
        return timerEnd != null && System.currentTimeMillis() < timerEnd;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // The event is cancelled and resent per recipient, because each recipient sees different
        // bracket colours; a message another plugin cancelled is not sent at all.
        event.setCancelled(true);
        Player speaker = event.getPlayer();
        String message = event.getMessage();
        // Copied so the main-thread task below keeps its own recipient set after the async event
        // finishes.
        Set<Player> recipients = new HashSet<>(event.getRecipients());

        // Send per-recipient formatted messages on the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                // If the speaker left before the task ran, the message is dropped for everyone.
                if (!speaker.isOnline()) {
                    return;
                }
                Group speakerGroup = playerGroups.get(speaker.getUniqueId());
                String speakerDisplayName = speaker.getDisplayName();
                // The console gets the message with white brackets, since it has no group.
                String consoleMessage = formatMessage(speakerGroup, speaker, ChatColor.WHITE, speakerDisplayName, message);
                Bukkit.getConsoleSender().sendMessage(consoleMessage);
                for (Player recipient : recipients) {
                    if (!recipient.isOnline()) {
                        continue;
                    }
                    ChatColor bracketColor = determineBracketColor(recipient, speakerGroup);
                    String formatted = formatMessage(speakerGroup, speaker, bracketColor, speakerDisplayName, message);
                    recipient.sendMessage(formatted);
                }
            }

            // Green for the speaker's own group, light purple when the recipient's group counts
            // the speaker's group as an ally, and white otherwise or when either side has no
            // group.
            private ChatColor determineBracketColor(Player recipient, Group speakerGroup) {
                if (speakerGroup == null) {
                    return ChatColor.WHITE;
                }
                Group recipientGroup = playerGroups.get(recipient.getUniqueId());
                if (recipientGroup == null) {
                    return ChatColor.WHITE;
                }
                if (recipientGroup == speakerGroup) {
                    return ChatColor.GREEN;
                }
                if (recipientGroup.getAllies().contains(speakerGroup)) {
                    return ChatColor.LIGHT_PURPLE;
                }
                return ChatColor.WHITE;
            }

            // For a speaker in a group the result is the bracketed group name in the group's
            // colour, the role tag and the display name. For example: "[Builders] [L] Name:
            // hello". Players with no group get only "Name: message".
            private String formatMessage(Group speakerGroup, Player speaker, ChatColor bracketColor, String displayName, String msg) {
                StringBuilder builder = new StringBuilder();
                if (speakerGroup != null) {
                    builder.append(bracketColor).append("[").append(speakerGroup.getGroupColor())
                            .append(speakerGroup.getName()).append(bracketColor).append("] ")
                            .append(getStatusString(speakerGroup, speaker)).append(ChatColor.RESET).append(" ");
                }
                builder.append(displayName).append(": ").append(msg);
                return builder.toString();
            }

            // The same L, M and G letters and colours as formatRoleInfo, but without its trailing
            // space.
            private String getStatusString(Group group, Player player) {
                ChatColor letterColor;
                String letter;
                if (group.getLeader().equals(player.getUniqueId())) {
                    letterColor = ChatColor.YELLOW;
                    letter = "L";
                } else if (group.getModerators().contains(player.getUniqueId())) {
                    letterColor = ChatColor.BLUE;
                    letter = "M";
                } else {
                    letterColor = ChatColor.WHITE;
                    letter = "G";
                }
                return ChatColor.WHITE + "[" + letterColor + letter + ChatColor.WHITE + "]";
            }
        }.runTask(this);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Handles the map and the zone bar only. Players who turned the map off also stop getting
        // zone changes here.
        if (!mapToggled.getOrDefault(player.getUniqueId(), true)) {
            return;
        }
        Chunk fromChunk = event.getFrom().getChunk();
        Chunk toChunk = event.getTo().getChunk();
        float yaw = player.getLocation().getYaw();
        // With no stored yaw the current one is used, so the first move is not seen as a turn.
        float lastKnownYaw = lastYaw.getOrDefault(player.getUniqueId(), yaw);
        // Java's % keeps the sign, so negative yaws are shifted up by 4. For example, yaw 100
        // gives round(1.11) = 1, and yaw -100 gives -1, which becomes 3.
        int rotation = Math.round(yaw / 90.0F) % 4;
        int lastRotation = Math.round(lastKnownYaw / 90.0F) % 4;
        if (rotation < 0) rotation += 4;
        if (lastRotation < 0) lastRotation += 4;
        // Redraw the map on chunk change or when facing a different direction
        if (!fromChunk.equals(toChunk) || rotation != lastRotation) {
            updateScoreboard(player, toChunk);
            lastYaw.put(player.getUniqueId(), yaw);
        }
        String currentZone = getZoneName(toChunk, player);
        String lastZoneForPlayer = lastZone.getOrDefault(player.getUniqueId(), "");
        // The action bar is sent only when the zone text changes. A spawn chunk's text also
        // changes as the player enters or leaves combat.
        if (!currentZone.equals(lastZoneForPlayer)) {
            ChatColor color = getChunkColor(toChunk, player);
            player.sendActionBar(color + currentZone);
            lastZone.put(player.getUniqueId(), currentZone);
        }
    }

    /**
     * Redraws the map for online players with the map on whose 9x9 window includes this chunk. The
     * window is measured in chunks along both axes independently.
     */
    private void updateScoreboardsForChunk(Chunk chunk) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!mapToggled.getOrDefault(player.getUniqueId(), true)) {
                continue;
            }
            Chunk playerChunk = player.getLocation().getChunk();
            int dx = Math.abs(chunk.getX() - playerChunk.getX());
            int dz = Math.abs(chunk.getZ() - playerChunk.getZ());
            if (dx <= MAP_RADIUS && dz <= MAP_RADIUS) {
                updateScoreboard(player, playerChunk);
            }
        }
    }

    /**
     * Builds a new scoreboard on every call and gives it to the player, replacing whatever
     * scoreboard they had. The sidebar shows a 9x9 chunk grid turned so the player's facing
     * direction is at the top.
     */
    private void updateScoreboard(Player player, Chunk chunk) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        Scoreboard scoreboard = manager.getNewScoreboard();
        Objective objective = scoreboard.registerNewObjective("claimMap", "dummy", ChatColor.GOLD + "Claim Map");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);

        float yaw = player.getLocation().getYaw();
        // Quarter-turn index from the yaw. 0 faces +Z, 1 faces -X, 2 faces -Z and 3 faces +X,
        // matching the front-chunk step below.
        int rotation = Math.round(yaw / 90.0F) % 4;
        if (rotation < 0) rotation += 4;

        // Chunk in front of the player
        int frontChunkX = chunk.getX();
        int frontChunkZ = chunk.getZ();
        switch (rotation) {
            case 0:
                frontChunkZ++;
                break;
            case 1:
                frontChunkX--;
                break;
            case 2:
                frontChunkZ--;
                break;
            case 3:
                frontChunkX++;
                break;
            default:
                break;
        }
        Chunk frontChunk = chunk.getWorld().getChunkAt(frontChunkX, frontChunkZ);

        int rowNum = 0;
        for (int dy = -MAP_RADIUS; dy <= MAP_RADIUS; dy++) {
            StringBuilder lineContent = new StringBuilder();
            // Column order depends on the facing direction. Facing +Z or -Z, dx runs from 4 down
            // to -4. Facing -X or +X, it runs from -4 up to 4.
            int startX = rotation != 0 && rotation != 2 ? -MAP_RADIUS : MAP_RADIUS;
            int endX = rotation != 0 && rotation != 2 ? MAP_RADIUS : -MAP_RADIUS;
            int stepX = rotation != 0 && rotation != 2 ? 1 : -1;
            for (int dx = startX; rotation != 0 && rotation != 2 ? dx <= endX : dx >= endX; dx += stepX) {
                // Rotate the map so the player's facing direction is up
                int rotX;
                int rotY;
                // Maps grid offsets to world offsets. For example, facing +Z, the top row (dy =
                // -4) becomes z + 4, straight ahead, and the first column (dx = 4) becomes x + 4,
                // which is to the player's left when facing +Z.
                switch (rotation) {
                    case 0:
                        rotX = dx;
                        rotY = -dy;
                        break;
                    case 1:
                        rotX = dy;
                        rotY = -dx;
                        break;
                    case 2:
                        rotX = -dx;
                        rotY = dy;
                        break;
                    case 3:
                        rotX = -dy;
                        rotY = dx;
                        break;
                    default:
                        rotX = dx;
                        rotY = dy;
                        break;
                }
                Chunk targetChunk = chunk.getWorld().getChunkAt(chunk.getX() + rotX, chunk.getZ() + rotY);
                ChatColor color = getChunkColor(targetChunk, player);
                String symbol;
                // A full block marks the player's own chunk, a dark shade the chunk in front, and
                // a medium shade every other chunk, each in its territory colour.
                if (targetChunk.equals(chunk)) {
                    symbol = "\u2588";
                } else if (targetChunk.equals(frontChunk)) {
                    symbol = "\u2593";
                } else {
                    symbol = "\u2592";
                }
                lineContent.append(color).append(symbol);
            }
            // Unique color prefix keeps scoreboard entries distinct
            ChatColor unique = ChatColor.values()[rowNum % ChatColor.values().length];
            String entry = unique + "" + ChatColor.RESET + lineContent;
            Score score = objective.getScore(entry);
            // Scores run from 8 down to 0, and the sidebar lists higher scores first, so the first
            // row built (dy = -4) is shown at the top.
            score.setScore(8 - rowNum);
            rowNum++;
        }
        player.setScoreboard(scoreboard);
    }

    /**
     * Checked in priority order: safe zone blue, neutral zone gold, wilderness dark grey, own
     * group green, an ally light purple, and any other group's claim yellow. The map and the zone
     * bar both use these colours.
     */
    private ChatColor getChunkColor(Chunk chunk, Player player) {
        if (isSpawnSafeZone(chunk)) {
            return ChatColor.BLUE;
        }
        if (isNeutralZone(chunk)) {
            return ChatColor.GOLD;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) {
            return ChatColor.DARK_GRAY;
        }
        Group playerGroup = playerGroups.get(player.getUniqueId());
        if (playerGroup != null) {
            if (playerGroup == owningGroup) {
                return ChatColor.GREEN;
            }
            if (playerGroup.getAllies().contains(owningGroup)) {
                return ChatColor.LIGHT_PURPLE;
            }
        }
        return ChatColor.YELLOW;
    }

    /**
     * Zones outrank claims here as well. Spawn-zone text changes while the player is in combat, so
     * the bar updates again when combat ends.
     */
    private String getZoneName(Chunk chunk, Player player) {
        if (isSpawnSafeZone(chunk)) {
            return hasActivePvpTimer(player) ? "Entering Safe Zone (In Combat)" : "Entering Safe Zone";
        }
        if (isNeutralZone(chunk)) {
            return "Entering Neutral Zone";
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) {
            return "Entering Wilderness";
        }
        return "Entering " + owningGroup.getName() + "'s land";
    }

    // Zones only apply in overworld-type worlds
    private boolean isSpawnSafeZone(Chunk chunk) {
        World world = chunk.getWorld();
        // Zones count only in NORMAL-environment worlds, so a chunk marked in the Nether or the
        // End is treated as not being a zone.
        if (!world.getEnvironment().equals(World.Environment.NORMAL)) {
            return false;
        }
        return spawnSafeZones.contains(chunk);
    }

    private boolean isNeutralZone(Chunk chunk) {
        World world = chunk.getWorld();
        // Same rule as for safe zones: neutral zones apply only in NORMAL worlds.
        if (!world.getEnvironment().equals(World.Environment.NORMAL)) {
            return false;
        }
        return neutralZones.contains(chunk);
    }


    /**
     * Seniority checks compare ordinals, so this order, MEMBER < MODERATOR < LEADER, is part of
     * the permission rules. Reordering the constants would change who may open, unlock or break
     * locks.
     */
    private enum Role {
        MEMBER, MODERATOR, LEADER
    }

    /**
     * A lock on one or more block positions. It holds the creating player, the role they had,
     * which updatePlayerLocks may change later, and the players granted opening access. There is
     * no equals or hashCode, so maps and sets treat Lock objects by identity, and isSameLock
     * compares their content.
     */
    private static class Lock {
        UUID owner;
        Role role;
        /**
         * Grants opening only, through canAccessLock. It never allows unlocking or breaking.
         */
        Set<UUID> allowed = new HashSet<>();

        Lock(UUID owner, Role role) {
            this.owner = owner;
            this.role = role;
        }
    }

    /**
     * A group's in-memory record. Role sets and claims are handed out as live mutable collections
     * that the plugin changes directly. Group has no equals or hashCode, so the ally sets and
     * reference checks throughout the plugin compare groups by identity.
     */
    private static class Group {
        private String name;
        private UUID leader;
        private Set<UUID> members;
        private Set<UUID> moderators;
        private Set<Chunk> claims;
        private long creationTime;
        private Map<UUID, Long> lastActive;
        /**
         * Should mirror the other group's ally set. Commands that create or end alliances always
         * change both sides.
         */
        private Set<Group> allies = new HashSet<>();
        private ChatColor groupColor = ChatColor.WHITE;
        /**
         * Keyed by exact block location. Companion blocks may share one Lock object.
         */
        private Map<Location, Lock> locks = new HashMap<>(); // Key: Location (specific block)

        /**
         * Members and moderators are copied into new HashSets, so duplicate UUIDs collapse. The
         * claims set and the lastActive map are kept as the caller's own objects.
         */
        public Group(String name, UUID leader, List<UUID> members, List<UUID> moderators, Set<Chunk> claims, long creationTime, Map<UUID, Long> lastActive, ChatColor groupColor) {
            this.name = name;
            this.leader = leader;
            this.members = new HashSet<>(members);
            this.moderators = new HashSet<>(moderators);
            this.claims = claims;
            this.creationTime = creationTime;
            this.lastActive = lastActive;
            this.groupColor = groupColor;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public UUID getLeader() {
            return leader;
        }

        public void setLeader(UUID leader) {
            this.leader = leader;
        }

        public Set<UUID> getMembers() {
            return members;
        }

        public Set<UUID> getModerators() {
            return moderators;
        }

        public Set<Chunk> getClaims() {
            return claims;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public Map<UUID, Long> getLastActive() {
            return lastActive;
        }

        public Set<Group> getAllies() {
            return allies;
        }

        public void setAllies(Set<Group> allies) {
            this.allies = allies;
        }

        public ChatColor getGroupColor() {
            return groupColor;
        }

        public void setGroupColor(ChatColor groupColor) {
            this.groupColor = groupColor;
        }

        public Map<Location, Lock> getLocks() {
            return locks;
        }

        public int getMaxClaims() {
            // Claim limit: startingClaims plus claimGrowthPerWeek for each full week since
            // creation. With the defaults of 10 and 2, a group 15 days old has 2 full weeks and
            // may hold 14 claims.
            long now = System.currentTimeMillis();
            long elapsedMillis = now - creationTime;
            // Use milliseconds for week calculation
            long weeks = elapsedMillis / (7 * 24 * 60 * 60 * 1000L);
            // Group is a static nested class with no reference to the plugin, so it fetches the
            // plugin by name. This works only while the plugin is registered as
            // SimpleGroupsAndClaims.
            SimpleGroupsAndClaims plugin = (SimpleGroupsAndClaims) Bukkit.getPluginManager().getPlugin("SimpleGroupsAndClaims");
            return plugin.startingClaims + (int) (weeks * plugin.claimGrowthPerWeek);
        }
    }
}
