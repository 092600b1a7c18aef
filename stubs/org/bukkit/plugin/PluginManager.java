// Stand-in for the Paper API in stubs/, not the real thing: holds the loaded plug-ins and hands events to their handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private record Handler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(String name, JavaPlugin plugin) {
        plugins.put(name, plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Registers each method of the listener marked @EventHandler, with its priority and whether it skips cancelled events. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Public methods only, unlike Paper, which also registers the listener class's non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls every handler whose parameter accepts the event, LOWEST priority first, MONITOR last; once it is cancelled, not those that ignore cancelled events. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            // Matches by isInstance; Paper instead calls only handlers on the event class's own
            // handler list.
            if (handler.method().getParameterTypes()[0].isInstance(event) && !(handler.ignoreCancelled() && event.isCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), cause);
                }
            }
        }
    }
}
