// Stand-in for the Paper API in stubs/, not the real thing: where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
