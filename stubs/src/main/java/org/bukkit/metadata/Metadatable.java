// Stand-in for the Bukkit API's Metadatable.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);
    default boolean hasMetadata(String key) { return !getMetadata(key).isEmpty(); }
    void setMetadata(String key, MetadataValue value);
    void removeMetadata(String key, org.bukkit.plugin.Plugin owningPlugin);
}
