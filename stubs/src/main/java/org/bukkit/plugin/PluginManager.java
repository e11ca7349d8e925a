// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Listener listener, Method method, boolean ignoreCancelled) { }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1) handlers.add(new Handler(listener, m, h.ignoreCancelled()));
        }
    }

    /** Calls every handler whose parameter takes this event, but not ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        // Handlers run in registration order, ignoring priority, unlike Bukkit.
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            // A failing handler throws here, where Bukkit would log the failure and go on.
            try { h.method.invoke(h.listener, event); }
            catch (InvocationTargetException ex) { throw new IllegalStateException("Event handler failed", ex.getCause()); }
            catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
        }
    }
}
