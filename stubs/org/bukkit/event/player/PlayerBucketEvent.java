// Stand-in for the Paper API in stubs/, not the real thing: a player uses a bucket on a face of a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private final BlockFace face;

    protected PlayerBucketEvent(Player player, Block clicked, BlockFace face) {
        super(player);
        this.clicked = clicked;
        this.face = face;
    }

    public Block getBlockClicked() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }
}
