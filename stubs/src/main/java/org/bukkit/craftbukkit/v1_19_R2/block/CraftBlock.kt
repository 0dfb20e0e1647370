// Stand-in for CraftBukkit v1_19_R2's CraftBlock, the running version: a block position in a CraftWorld.
package org.bukkit.craftbukkit.v1_19_R2.block

import net.minecraft.core.EnumDirection
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld

class CraftBlock(private val world: CraftWorld, private val x: Int, private val y: Int, private val z: Int) : Block {
    override fun getX() = x
    override fun getY() = y
    override fun getZ() = z
    override fun getWorld() = world
    override fun getType() = world.getType(x, y, z)
    override fun setType(type: Material) = world.setType(x, y, z, type)

    override fun equals(other: Any?) = other is CraftBlock && other.world == world && other.x == x && other.y == y && other.z == z
    override fun hashCode() = java.util.Objects.hash(world, x, y, z)
    override fun toString() = "CraftBlock{${world.name},$x,$y,$z,${getType()}}"

    companion object {
        /**
         * Any face not listed above, EAST and the diagonals alike, gives f here; CraftBukkit
         * returns null for faces off the six axes.
         */
        @JvmStatic fun blockFaceToNotch(face: BlockFace): EnumDirection = when (face) {
            BlockFace.DOWN -> EnumDirection.a
            BlockFace.UP -> EnumDirection.b
            BlockFace.NORTH -> EnumDirection.c
            BlockFace.SOUTH -> EnumDirection.d
            BlockFace.WEST -> EnumDirection.e
            else -> EnumDirection.f
        }
    }
}
