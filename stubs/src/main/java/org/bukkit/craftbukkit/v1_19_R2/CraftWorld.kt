// Stand-in for CraftBukkit v1_19_R2's CraftWorld, the running version: a world of blocks kept in memory (air where
// nothing was placed) and its chunks.
package org.bukkit.craftbukkit.v1_19_R2

import java.util.UUID
import net.minecraft.server.level.WorldServer
import org.bukkit.Bukkit
import org.bukkit.Chunk
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.World
import org.bukkit.craftbukkit.v1_19_R2.block.CraftBlock
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class CraftWorld(private val name: String) : World {
    val handle = WorldServer(name)
    private val uid = UUID.nameUUIDFromBytes(name.toByteArray())
    private val blocks = java.util.concurrent.ConcurrentHashMap<Triple<Int, Int, Int>, Material>()

    override fun getName() = name
    override fun getUID() = uid
    override fun getBlockAt(x: Int, y: Int, z: Int) = CraftBlock(this, x, y, z)
    override fun getChunkAt(x: Int, z: Int): Chunk = CraftChunk(this, x, z)
    /**
     * Only the world's online players are returned; CraftBukkit lists every entity in the world,
     * mobs and dropped items too.
     */
    override fun getEntities(): List<Entity> = getPlayers()
    override fun getPlayers(): List<Player> = Bukkit.getOnlinePlayers().filter { it.world == this }
    /**
     * Every player in this world hears the sound however far away they are; in CraftBukkit only
     * players within range of the location hear it.
     */
    override fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) =
        getPlayers().forEach { it.playSound(location, sound, volume, pitch) }

    fun getType(x: Int, y: Int, z: Int) = blocks[Triple(x, y, z)] ?: Material.AIR
    fun setType(x: Int, y: Int, z: Int, type: Material) {
        if (type == Material.AIR) blocks.remove(Triple(x, y, z)) else blocks[Triple(x, y, z)] = type
    }

    override fun toString() = "CraftWorld{name=$name}"
}

/** A 16 x 16 column of the world; always loaded. */
class CraftChunk(private val world: CraftWorld, private val x: Int, private val z: Int) : Chunk {
    override fun getX() = x
    override fun getZ() = z
    override fun getWorld() = world
    override fun getEntities() = world.getEntities().filter { it.location.blockX shr 4 == x && it.location.blockZ shr 4 == z }.toTypedArray()
    override fun isLoaded() = true
    override fun load() = true
    override fun equals(other: Any?) = other is CraftChunk && other.world == world && other.x == x && other.z == z
    override fun hashCode() = java.util.Objects.hash(world, x, z)
}
