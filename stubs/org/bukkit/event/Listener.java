// Stand-in for the Paper API in stubs/, not the real thing: an object holding event handlers.
package org.bukkit.event;

public interface Listener {
}
