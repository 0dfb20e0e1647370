package com.fennorex.utility;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

/**
 * Reads where VR players aim from the player metadata a VR server extension keeps up to date:
 * "righthand.pos" holds the controller's Location and "righthand.dir" its direction.
 */
public class ViveHandler
{
    /**
     * The controller's location facing its direction, or null when the player has no VR metadata.
     */
    public Location getDirection(Player player)
    {
        Object position = getValue(player, "righthand.pos");
        if (!(position instanceof Location))
        {
            return null;
        }
        Location location = ((Location) position).clone();
        Object direction = getValue(player, "righthand.dir");
        if (direction instanceof Vector)
        {
            location.setDirection((Vector) direction);
        }
        return location;
    }

    private Object getValue(Player player, String key)
    {
        List<MetadataValue> values = player.getMetadata(key);
        return values.isEmpty() ? null : values.get(0).value();
    }
}
