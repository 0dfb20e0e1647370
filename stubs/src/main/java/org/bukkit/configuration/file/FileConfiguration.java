// Stand-in for the Bukkit API's FileConfiguration: a configuration loaded from and saved to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }
    public void save(String file) throws IOException { save(new File(file)); }

    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here, where Bukkit's stream-based load throws
        // FileNotFoundException.
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    public void load(String file) throws IOException, InvalidConfigurationException { load(new File(file)); }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try (Reader input = reader) {
            for (int n; (n = input.read(buffer)) > 0; ) text.append(buffer, 0, n);
        }
        loadFromString(text.toString());
    }
}
