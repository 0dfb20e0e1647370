// Stand-in for the Bukkit API's PluginDescriptionFile: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final YamlConfiguration yaml = new YamlConfiguration();

    /**
     * Parses the text without checks, so a missing name gives null and a missing version gives an
     * empty string, where Bukkit rejects such a plugin.yml when it loads it.
     */
    public PluginDescriptionFile(String text) throws InvalidConfigurationException { yaml.loadFromString(text); }

    public String getName() { return yaml.getString("name"); }
    public String getMain() { return yaml.getString("main"); }
    public String getVersion() { return yaml.getString("version", ""); }
    public List<String> getDepend() { return yaml.getStringList("depend"); }
    public List<String> getSoftDepend() { return yaml.getStringList("softdepend"); }

    /** Each command's name and its settings (aliases, permission, usage...). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) for (String name : section.getKeys(false)) {
            ConfigurationSection command = section.getConfigurationSection(name);
            commands.put(name, command == null ? new LinkedHashMap<>() : command.getValues(false));
        }
        return commands;
    }

    /** The default of each permission: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("permissions");
        if (section != null) for (String name : section.getKeys(false)) defaults.put(name, section.getString(name + ".default", "op"));
        return defaults;
    }
}
