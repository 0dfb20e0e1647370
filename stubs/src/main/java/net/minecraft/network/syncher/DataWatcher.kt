// Stand-in for Minecraft's net.minecraft.network.syncher.DataWatcher (1.17+): an entity's watched values.
package net.minecraft.network.syncher

import net.minecraft.world.entity.Entity

class DataWatcher(private val entity: Entity) {
    /** One watched value, named plainly (invisible, rotation, item, customName, customNameVisible, marker). */
    class Item(val name: String, val value: Any?) {
        override fun toString() = "$name=$value"
    }

    /** The current values, as a metadata packet carries them. */
    fun c(): List<Item> = entity.dataValues()
}
