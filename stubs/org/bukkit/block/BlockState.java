// Stand-in for the Paper API in stubs/, not the real thing: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {
    Location getLocation();
}
