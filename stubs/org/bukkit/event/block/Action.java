// Stand-in for the Paper API in stubs/, not the real thing: what a player's click did.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
