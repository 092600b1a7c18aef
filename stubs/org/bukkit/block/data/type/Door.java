// Stand-in for the Paper API in stubs/, not the real thing: the data of a door half.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;

public interface Door extends Bisected {
}
