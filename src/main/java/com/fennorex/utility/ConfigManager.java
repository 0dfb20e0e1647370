/*
 * Loads config.yml from the plugin data folder, copying the bundled file there when it is absent,
 * and uses its default-language setting as the file name of a language file that is then prepared
 * and registered with the message provider. loadConfig is the entry point and calls the message
 * provider's clearLanguages before anything else, so calling it again reloads. The language file
 * gets keys synced against the bundled en_lang.yml, version-gated text migrations and a version
 * stamp before it is saved. The bundled English defaults are loaded lazily once and shared by
 * every prepare step.
 */
package com.fennorex.utility;

import com.fennorex.FennoRex;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager
{
    private final FennoRex plugin;

    /**
     * Null until the first getDefaultLanguageConfig call, which fills it and keeps it for all
     * later calls.
     */
    private FileConfiguration defaultLanguageConfig = null;

    /**
     * Written only by loadConfig, so it reads false until loadConfig has run.
     */
    private boolean bungeeFreezeFix = false;
    
    public ConfigManager(FennoRex plugin)
    {
        this.plugin = plugin;
    }

    public void loadConfig()
    {
        plugin.getMessageProvider().clearLanguages();

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // saveResource with false never overwrites, so an existing user file is kept as it is.
        if (!configFile.exists())
            plugin.saveResource("config.yml", false);

        FileConfiguration config = new YamlConfiguration();
        boolean readable = true;
        try
        {
            config.load(configFile);
        } catch (IOException | InvalidConfigurationException e)
        {
            // A load failure is printed, the bundled config.yml is used in its place, and the
            // unreadable file is left as it is.
            e.printStackTrace();
            readable = false;
            config = YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/config.yml")));
        }

        // The value serves both as the file name inside the data folder and as the name of the
        // bundled resource copied when that file is missing.
        String defaultLanguage = config.getString("settings.language.defaultlanguage");
        plugin.getMessageProvider().setDefaultLanguage(defaultLanguage);
        prepareLanguageFile(defaultLanguage);

        // Setting a path to null removes it, so settings.connection is dropped from the saved
        // file.
        config.set("configversion", plugin.getDescription().getVersion());
        config.set("settings.connection", null);
        // The flag is written with false when absent so that it shows up in the saved file.
        if (!config.contains("settings.bungee-freeze-fix"))
            config.set("settings.bungee-freeze-fix", false);
        bungeeFreezeFix = config.getBoolean("settings.bungee-freeze-fix");

        // When the bundled fallback was used, nothing is saved, so the unreadable file on disk is
        // not replaced with defaults.
        if (!readable)
            return;
        try
        {
            config.save(configFile);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public boolean getBungeeFreezeFix()
    {
        return bungeeFreezeFix;
    }
    
    /**
     * Ensures the language file exists, loads it, fills it from the English defaults, migrates
     * older text by version, stamps the current version, saves it and registers it under lang.
     */
    private void prepareLanguageFile(String lang)
    {
        File languageFile = new File(plugin.getDataFolder(), lang);
        if (!languageFile.exists())
            plugin.saveResource(lang, false);

        FileConfiguration langConfig = new YamlConfiguration();
        try
        {
            langConfig.load(languageFile);
        } catch (IOException | InvalidConfigurationException e)
        {
            // The unreadable file is left as it is, and the bundled English messages are used.
            e.printStackTrace();
            // The cast holds because getDefaultLanguageConfig only ever stores a
            // YamlConfiguration.
            plugin.getMessageProvider().addLanguage(lang, (FileConfiguration) getDefaultLanguageConfig());
            return;
        }

        // getKeys(true) walks nested paths too, so a file lacking messages.help gets the English
        // text for it, and any path not in the English file is deleted.
        if (langConfig.contains("version"))
        {
            for (String defaultKey : getDefaultLanguageConfig().getKeys(true))
            {
                if (!langConfig.contains(defaultKey))
                    langConfig.set(defaultKey, getDefaultLanguageConfig().get(defaultKey));
            }
            for (String langKey : langConfig.getKeys(true))
            {
                if (!getDefaultLanguageConfig().contains(langKey))
                    langConfig.set(langKey, null);
            }
        }

        // A file without a version is taken as current, so no step below applies to it.
        if (!langConfig.contains("version"))
            langConfig.set("version", plugin.getDescription().getVersion());

        // Each step compares the stored version parsed as a double, so a file at 8.2 gets only the
        // 8.3, 9.8 and 11.9 changes, applied in that order.
        if (Double.parseDouble(langConfig.getString("version")) < 5.5)
        {
            // Added /ib teleport, newline
            String replacementText = langConfig.getString("messages.help")
                    .replace("\n&a/ib &7teleport &a<name>&7 - teleport to a board", "")
                    + "\n&a/ib &7teleport &a<name>&7 - teleport to a board";
            langConfig.set("messages.help", replacementText);
            langConfig.set("messages.errorprefix",
                    langConfig.getString("messages.errorprefix").replace("> s", "> "));
        }
        if (Double.parseDouble(langConfig.getString("version")) < 6.4)
        {
            // Highlight the corner names in the selection tool message
            String replacementText = langConfig.getString("messages.selection.tool_given")
                    .replace("bottom left", "&a&lbottom left&r&7")
                    .replace("top right", "&a&ltop right&r&7");
            langConfig.set("messages.selection.tool_given", replacementText);
        }
        if (Double.parseDouble(langConfig.getString("version")) < 8.1)
        {
            // Added "/ib fonts" to the help message
            String replacementText = langConfig.getString("messages.help")
                    + "\n&a/ib &7fonts - get names of fonts loaded from the font folder";
            langConfig.set("messages.help", replacementText);
        }
        if (Double.parseDouble(langConfig.getString("version")) < 8.3)
        {
            // Added "/ib name" to the help message
            String replacementText = langConfig.getString("messages.help") + "\n&a/ib &7name - get name of a board";
            langConfig.set("messages.help", replacementText);
        }
        if (Double.parseDouble(langConfig.getString("version")) < 9.8)
        {
            // Added "/ib reset" to the help message
            String replacementText = langConfig.getString("messages.help") + "\n&a/ib &7reset - reload a specific board";
            langConfig.set("messages.help", replacementText);
        }
        if (Double.parseDouble(langConfig.getString("version")) < 11.9)
        {
            // Added "/ib coordinates" to the help message
            String replacementText = langConfig.getString("messages.help")
                    + "\n&a/ib &7coordinates - get x and y coordinates of a pixel";
            langConfig.set("messages.help", replacementText);
        }

        // Stamping the plugin version after the steps means they are skipped on the next load.
        langConfig.set("version", plugin.getDescription().getVersion());

        try
        {
            langConfig.save(languageFile);
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // The language is registered even when saving failed, using the in-memory result.
        plugin.getMessageProvider().addLanguage(lang, langConfig);
    }

    /**
     * On a load failure the empty or partly filled config stays cached, so later calls return it
     * without retrying.
     */
    public Configuration getDefaultLanguageConfig()
    {
        if (defaultLanguageConfig == null)
        {
            defaultLanguageConfig = new YamlConfiguration();
            try
            {
                defaultLanguageConfig.load(new InputStreamReader(getClass().getResourceAsStream("/en_lang.yml")));
            } catch (IOException | InvalidConfigurationException e)
            {
                e.printStackTrace();
            }
        }
        return defaultLanguageConfig;
    }
}
