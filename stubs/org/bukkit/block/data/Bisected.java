// Stand-in for the Paper API in stubs/, not the real thing: a block of two halves, one above the other.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();
}
