// Stand-in for the Bukkit API's PluginManager: the loaded plug-ins, and listeners registered by their @EventHandler
// methods, called by priority when an event fires.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private static final class Handler {
        final Listener listener; final Method method; final EventHandler annotation; final Plugin plugin;
        Handler(Listener listener, Method method, EventHandler annotation, Plugin plugin) {
            this.listener = listener; this.method = method; this.annotation = annotation; this.plugin = plugin;
        }
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin plugin = plugins.get(name); return plugin != null && plugin.isEnabled(); }

    /**
     * Only public methods are scanned and the plug-in need not be enabled, unlike Bukkit, which
     * also registers declared non-public handlers and throws for a plug-in that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            synchronized (handlers) { handlers.add(new Handler(listener, method, annotation, plugin)); }
        }
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) { handlers.removeIf(handler -> handler.plugin == plugin); }
    }

    /** Calls every handler that takes this event, from LOWEST to MONITOR. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Handler handler : handlers) if (handler.method.getParameterTypes()[0].isInstance(event)) matching.add(handler);
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Handler handler : matching) {
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                // Bukkit logs this failure at SEVERE with the plug-in's full name rather than
                // printing to standard error.
                System.err.println("[" + handler.plugin.getName() + "] Could not pass event " + event.getEventName());
                e.getTargetException().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
