// Stand-in for Minecraft's net.minecraft.world.item (1.17+): items, their obfuscated registry fields and item stacks.
package net.minecraft.world.item

import net.minecraft.nbt.NBTTagCompound
import net.minecraft.world.level.IMaterial

class Item(val name: String) : IMaterial {
    override fun toString() = name
}

object Items {
    @JvmField val b = Item("stone")
    @JvmField val pp = Item("filled_map") // 1.17, 1.18
    @JvmField val qc = Item("filled_map") // 1.19
    @JvmField val qE = Item("filled_map") // 1.19.3
}

class ItemStack(val item: IMaterial) {
    private var tag: NBTTagCompound? = null

    /** The stack's tag, made when it has none. */
    val orCreateTag: NBTTagCompound get() = tag ?: NBTTagCompound().also { tag = it }
    fun t() = orCreateTag
    fun u() = orCreateTag
    fun v() = orCreateTag

    /** The "map" tag of a filled map, or null. */
    fun mapId(): Int? = tag?.takeIf { it.hasKey("map") }?.getInt("map")
}
