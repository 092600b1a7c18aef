// Stand-in for the Paper API in stubs/, not the real thing: whatever holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
