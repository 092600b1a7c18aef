// Stand-in for the Paper API in stubs/, not the real thing: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null for a player who has never joined this server. */
    String getName();

    UUID getUniqueId();
}
