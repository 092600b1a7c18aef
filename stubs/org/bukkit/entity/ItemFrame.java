// Stand-in for the Paper API in stubs/, not the real thing: an item frame hung at a location.
package org.bukkit.entity;

import org.bukkit.Location;

public class ItemFrame extends Entity {
    public ItemFrame(Location location) {
        super(location);
    }
}
