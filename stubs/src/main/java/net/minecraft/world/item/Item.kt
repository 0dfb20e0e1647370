// Stand-in for Minecraft's net.minecraft.world.item (1.17+): items and their obfuscated registry fields.
package net.minecraft.world.item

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
