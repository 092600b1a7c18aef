// Stand-in for the Paper API in stubs/, not the real thing: an armor stand at a location.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(location);
    }
}
