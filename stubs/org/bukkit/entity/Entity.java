// Stand-in for the Paper API in stubs/, not the real thing: something in a world at a location.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private Location location;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw());
    }

    public void teleport(Location location) {
        this.location = location;
    }
}
