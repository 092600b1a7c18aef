// Stand-in for the Paper API in stubs/, not the real thing: an inventory, known by what holds it.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();
}
