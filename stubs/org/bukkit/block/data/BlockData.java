// Stand-in for the Paper API in stubs/, not the real thing: the data of a block.
package org.bukkit.block.data;

public interface BlockData {
}
