// Stand-in for the Paper API in stubs/, not the real thing: a block position in a world, equal by world and coordinates.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.inventory.Inventory;

/**
 * A block position in a world, with its type and door halves kept by the world; in this stub only
 * doors carry block data, and any chest beside a chest of the same type on one of its four sides
 * reports a DoubleChest holder, while in Paper chests pair only when joined as a double chest.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.getType(this);
    }

    public void setType(Material type) {
        world.setType(this, type);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    /** A door gives a Door with its half; other blocks carry no data. */
    public BlockData getBlockData() {
        if (Tag.DOORS.isTagged(getType())) {
            Bisected.Half half = world.isUpperDoorHalf(this) ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
            return (Door) () -> half;
        }
        return new BlockData() { };
    }

    /** A chest gives a Chest; one beside a chest of the same type belongs to a DoubleChest. */
    public BlockState getState() {
        if (getType() != Material.CHEST && getType() != Material.TRAPPED_CHEST) {
            return this::getLocation;
        }
        Block block = this;
        return new Chest() {
            @Override
            public Location getLocation() {
                return block.getLocation();
            }

            @Override
            public Inventory getInventory() {
                Chest chest = this;
                return () -> {
                    for (BlockFace face : new BlockFace[]{BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH}) {
                        Block other = block.getRelative(face);
                        if (other.getType() == block.getType()) {
                            Chest otherChest = (Chest) other.getState();
                            // The side with the smaller coordinate is the left one.
                            boolean otherFirst = face == BlockFace.WEST || face == BlockFace.NORTH;
                            return otherFirst ? new DoubleChest(otherChest, chest) : new DoubleChest(chest, otherChest);
                        }
                    }
                    return chest;
                };
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Block)) {
            return false;
        }
        Block other = (Block) o;
        return other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
