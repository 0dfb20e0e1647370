// Stand-in for the Bukkit API's Configuration.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {}
