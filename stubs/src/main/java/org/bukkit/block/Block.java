// Stand-in for the Bukkit API's Block.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Material getType();
    void setType(Material type);
    default Location getLocation() { return new Location(getWorld(), getX(), getY(), getZ()); }
    default Chunk getChunk() { return getWorld().getChunkAt(this); }
    default Block getRelative(BlockFace face) { return getWorld().getBlockAt(getX() + face.getModX(), getY() + face.getModY(), getZ() + face.getModZ()); }
    /**
     * Bukkit also treats CAVE_AIR and VOID_AIR as empty; this does not.
     */
    default boolean isEmpty() { return getType() == Material.AIR; }
}
