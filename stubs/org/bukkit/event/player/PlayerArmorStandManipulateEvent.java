// Stand-in for the Paper API in stubs/, not the real thing: a player takes from or puts on an armor stand. Unlike the real one it does not extend
// PlayerInteractEntityEvent, whose handlers a real server does not call for it.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerArmorStandManipulateEvent extends PlayerEvent implements Cancellable {
    private final ArmorStand armorStand;

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand armorStand) {
        super(player);
        this.armorStand = armorStand;
    }

    public ArmorStand getRightClicked() {
        return armorStand;
    }
}
