// Stand-in for the Paper API in stubs/, not the real thing: a world of blocks kept by position, AIR where none is set.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class World {
    public enum Environment {
        NORMAL, NETHER
    }

    private final String name;
    private final Environment environment;
    private final Map<Block, Material> blocks = new HashMap<>();
    private final Set<Block> upperDoorHalves = new HashSet<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    /** Derived from the name, so a world keeps its UID across restarts. */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(Block block) {
        return blocks.getOrDefault(block, Material.AIR);
    }

    public boolean isUpperDoorHalf(Block block) {
        return upperDoorHalves.contains(block);
    }

    /** Sets a block; a door sets its lower half here and its upper half above. */
    public void setType(Block block, Material type) {
        upperDoorHalves.remove(block);
        blocks.put(block, type);
        // Paper's setType changes only this block; here a door also fills the block above.
        if (Tag.DOORS.isTagged(type)) {
            Block above = block.getRelative(BlockFace.UP);
            blocks.put(above, type);
            upperDoorHalves.add(above);
        }
    }
}
