// Stand-in for the Paper API in stubs/, not the real thing: a task the stand-in server runs on its ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    /** Runs once, on the next tick. */
    public void runTask(JavaPlugin plugin) {
        plugin.getServer().schedule(this, 0L, -1L);
    }

    /** Runs after delay ticks (the next tick at the earliest), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().schedule(this, delay, period);
    }

    /**
     * Only sets a flag; Paper's throws IllegalStateException when the task was never scheduled.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
