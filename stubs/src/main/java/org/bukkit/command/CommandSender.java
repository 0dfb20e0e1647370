// Stand-in for the Bukkit API's CommandSender.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String message : messages) sendMessage(message); }
    boolean hasPermission(String name);
    boolean isOp();
    default Server getServer() { return Bukkit.getServer(); }
}
