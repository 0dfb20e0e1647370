/*
 * Keeps language configurations by name and resolves a Text key against the configuration of the
 * default language only.
 */
package com.fennorex.utility.text;

import com.fennorex.FennoRex;
import com.fennorex.utility.text.messages.Text;

import java.util.HashMap;

import org.bukkit.configuration.file.FileConfiguration;

public class MessageProvider {

    private String defaultLanguage;
    private final HashMap<String, FileConfiguration> languages = new HashMap<>();
    private final FennoRex plugin;

    public MessageProvider(FennoRex plugin) {
        this.plugin = plugin;
    }

    public void setDefaultLanguage(String language) {
        this.defaultLanguage = language;
    }

    public void clearLanguages() {
        this.languages.clear();
    }

    public void addLanguage(String languageName, FileConfiguration languageConfig) {
        // Adding a name again replaces its earlier configuration.
        this.languages.put(languageName, languageConfig);
    }

    public String getMessage(Text message) {
        // The default language must already have been added, since its map entry is used directly
        // with no fallback to other languages.
        return this.languages.get(defaultLanguage).getString(message.getText());
    }
}
