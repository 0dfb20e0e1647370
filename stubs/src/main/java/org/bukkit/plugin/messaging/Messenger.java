// Stand-in for the Bukkit API's Messenger: the plug-in channels, and delivery of incoming messages to their listeners.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<String, Set<Plugin>> outgoing = new HashMap<>();
    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();

    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, c -> new HashSet<>()).add(plugin);
    }

    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(listener);
    }

    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(channel, new HashSet<>()).contains(plugin);
    }

    /** Hands a message that came in on the player's connection to every listener of the channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<PluginMessageListener> listeners;
        synchronized (this) { listeners = new ArrayList<>(incoming.getOrDefault(channel, new ArrayList<>())); }
        for (PluginMessageListener listener : listeners) listener.onPluginMessageReceived(channel, source, message);
    }
}
