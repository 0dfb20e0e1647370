// Stand-in for the Bukkit API's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Server getServer();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
