// Stand-in for Minecraft's net.minecraft.world.entity (1.17+): entities with ids from one global counter, and entity types.
package net.minecraft.world.entity

import java.util.concurrent.atomic.AtomicInteger
import net.minecraft.core.EnumDirection
import net.minecraft.network.chat.IChatBaseComponent
import net.minecraft.network.syncher.DataWatcher
import net.minecraft.world.entity.decoration.EntityArmorStand
import net.minecraft.world.entity.decoration.EntityItemFrame
import net.minecraft.world.level.World

/**
 * As metadata, entities report only invisibility, the custom name and whether that name shows.
 * This is far fewer values than the server's data watcher sends for an entity.
 */
class EntityTypes<T : Entity>(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val d = EntityTypes<EntityArmorStand>("armor_stand")
        // glow item frame / item frame under each version's field names
        @JvmField val H = EntityTypes<EntityItemFrame>("glow_item_frame") // 1.17, 1.18
        @JvmField val R = EntityTypes<EntityItemFrame>("item_frame")
        @JvmField val K = EntityTypes<EntityItemFrame>("glow_item_frame") // 1.19
        @JvmField val U = EntityTypes<EntityItemFrame>("item_frame")
        @JvmField val L = EntityTypes<EntityItemFrame>("glow_item_frame") // 1.19.3
        @JvmField val V = EntityTypes<EntityItemFrame>("item_frame")
    }
}

open class Entity(val type: EntityTypes<*>, val world: World) {
    val id = ids.incrementAndGet()
    val dataWatcher = DataWatcher(this)
    @JvmField var x = 0.0
    @JvmField var y = 0.0
    @JvmField var z = 0.0
    @JvmField var facing = EnumDirection.c
    @JvmField protected var invisible = false
    @JvmField protected var nameVisible = false
    var customName: IChatBaseComponent? = null

    val direction: EnumDirection get() = facing

    // obfuscated names per version: id, data watcher, direction, setters
    fun ae() = id
    fun ah() = id
    fun ai() = dataWatcher
    fun al() = dataWatcher
    fun ct() = direction
    fun cv() = direction
    fun cw() = direction
    fun cA() = direction
    fun setInvisible(invisible: Boolean) { this.invisible = invisible }
    fun j(invisible: Boolean) = setInvisible(invisible)
    /**
     * Ignores its argument, so no-gravity never appears in dataValues. The server keeps it as a
     * watched flag.
     */
    fun setNoGravity(noGravity: Boolean) {}
    fun setCustomNameVisible(visible: Boolean) { nameVisible = visible }
    fun n(visible: Boolean) = setCustomNameVisible(visible)
    fun a(name: IChatBaseComponent) { customName = name }
    fun b(name: IChatBaseComponent) { customName = name }

    /** What a metadata packet for this entity carries. */
    open fun dataValues() = listOf(
        DataWatcher.Item("invisible", invisible),
        DataWatcher.Item("customName", customName?.getString()),
        DataWatcher.Item("customNameVisible", nameVisible),
    )

    private companion object {
        val ids = AtomicInteger()
    }
}

abstract class EntityLiving(type: EntityTypes<*>, world: World) : Entity(type, world)
