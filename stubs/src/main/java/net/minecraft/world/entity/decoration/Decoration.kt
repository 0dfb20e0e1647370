// Stand-in for Minecraft's net.minecraft.world.entity.decoration (1.17+): item frames and armor stands (holograms).
package net.minecraft.world.entity.decoration

import net.minecraft.core.BlockPosition
import net.minecraft.core.EnumDirection
import net.minecraft.network.syncher.DataWatcher
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityLiving
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.World

/**
 * setItem stores the stack but ignores update and playSound. The server uses these to update
 * neighbouring blocks and to play the placing sound.
 */
class EntityItemFrame(type: EntityTypes<out EntityItemFrame>, world: World, val position: BlockPosition, direction: EnumDirection) :
    Entity(type, world) {
    var rotation = 0
    private var item: ItemStack? = null

    init {
        facing = direction
        x = position.x + 0.5
        y = position.y + 0.5
        z = position.z + 0.5
    }

    fun a(rotation: Int) { this.rotation = rotation }
    fun setItem(item: ItemStack, update: Boolean, playSound: Boolean) { this.item = item }

    override fun dataValues() = super.dataValues() + listOf(DataWatcher.Item("item", item), DataWatcher.Item("rotation", rotation))
}

class EntityArmorStand(world: World, x: Double, y: Double, z: Double) : EntityLiving(EntityTypes.d, world) {
    private var marker = false

    init {
        this.x = x
        this.y = y
        this.z = z
    }

    fun e(marker: Boolean) { this.marker = marker }

    override fun dataValues() = super.dataValues() + DataWatcher.Item("marker", marker)
}
