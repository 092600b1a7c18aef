// Stand-in for the Paper API in stubs/, not the real thing: a boss bar's style.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
