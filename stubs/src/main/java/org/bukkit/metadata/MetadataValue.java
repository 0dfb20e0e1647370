// Stand-in for the Bukkit API's MetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    /**
     * Nonzero numbers give false, unlike Bukkit.
     */
    default boolean asBoolean() { return value() instanceof Boolean ? (Boolean) value() : Boolean.parseBoolean(asString()); }
    default String asString() { return value() == null ? "" : value().toString(); }
    Plugin getOwningPlugin();
}
