// Stand-in for the Paper API in stubs/, not the real thing: a chest block with its inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Chest extends BlockState, InventoryHolder {
}
