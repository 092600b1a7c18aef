// Stand-in for the Paper API in stubs/, not the real thing: a boss bar's colour.
package org.bukkit.boss;

public enum BarColor {
    RED
}
