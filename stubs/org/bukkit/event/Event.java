// Stand-in for the Paper API in stubs/, not the real thing: an event a server hands to the plug-ins' handlers. The cancelled flag is kept here for every event; only those that are Cancellable use it.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
