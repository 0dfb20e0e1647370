// Stand-in for the Bukkit API's World.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    default Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    Chunk getChunkAt(int x, int z);
    default Chunk getChunkAt(Location location) { return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    default Chunk getChunkAt(Block block) { return getChunkAt(block.getX() >> 4, block.getZ() >> 4); }
    List<Entity> getEntities();
    List<Player> getPlayers();
    void playSound(Location location, Sound sound, float volume, float pitch);
}
