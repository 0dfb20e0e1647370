// Stand-in for the Bukkit API's MemoryConfiguration: the root section.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    public MemoryConfiguration() { super(null, ""); }
}
