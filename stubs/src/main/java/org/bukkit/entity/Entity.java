// Stand-in for the Bukkit API's Entity.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable {
    int getEntityId();
    UUID getUniqueId();
    Location getLocation();
    default World getWorld() { return getLocation().getWorld(); }
    boolean teleport(Location location);
    void remove();
    boolean isDead();
}
