// Stand-in for the Bukkit API's JavaPlugin: a plug-in's data folder, config.yml, bundled resources and plugin.yml
// commands. The host's loader hands over the description through setLoading before it constructs the main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private static PluginDescriptionFile loading;

    /**
     * Taken from the static field set by setLoading, where Bukkit's constructor gets the
     * description from its PluginClassLoader and throws under any other class loader.
     */
    private final PluginDescriptionFile description = loading;
    private final File dataFolder = new File("plugins", description.getName());
    /**
     * A plain named logger, unlike Bukkit's PluginLogger, which also prefixes each message with
     * the plug-in's name.
     */
    private final Logger logger = Logger.getLogger(description.getName());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        description.getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, this);
            Object aliases = values.get("aliases");
            if (aliases instanceof List) command.setAliases(((List<?>) aliases).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
            else if (aliases != null) command.setAliases(java.util.Collections.singletonList(aliases.toString()));
            command.setPermission(values.get("permission") == null ? null : values.get("permission").toString());
            command.setUsage(values.get("usage") == null ? "" : values.get("usage").toString());
            commands.put(name, command);
        });
    }

    public static void setLoading(PluginDescriptionFile description) { loading = description; }

    @Override public String getName() { return description.getName(); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public PluginCommand getCommand(String name) {
        if (commands.containsKey(name)) return commands.get(name);
        for (PluginCommand command : commands.values()) if (command.getAliases().contains(name)) return command;
        return null;
    }
    public Collection<PluginCommand> getCommands() { return commands.values(); }

    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public void saveResource(String resourcePath, boolean replace) {
        InputStream input = getResource(resourcePath);
        if (input == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File out = new File(dataFolder, resourcePath);
        out.getParentFile().mkdirs();
        try (InputStream in = input) {
            // An existing file is kept without a word here, where Bukkit logs a warning that the
            // file already exists.
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
    /**
     * Unlike Bukkit, this does not set the bundled config.yml as the defaults of the loaded
     * configuration.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override public String toString() { return description.getName() + " v" + description.getVersion(); }
}
