// Stand-in for Minecraft's play packets (net.minecraft.network.protocol.game, 1.17+): each keeps what the client would be told.
package net.minecraft.network.protocol.game

import net.minecraft.core.BlockPosition
import net.minecraft.core.EnumDirection
import net.minecraft.network.protocol.Packet
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityLiving
import net.minecraft.world.entity.decoration.EntityItemFrame
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.saveddata.maps.WorldMap

/** The client put [c] into inventory slot [b] in creative mode. */
class PacketPlayInSetCreativeSlot(private val slot: Int, val itemStack: ItemStack) : Packet<Any> {
    fun b() = slot
    fun c() = itemStack
}

/** Map [b] gets the colour patch [patch] (or only icons when it is null). */
class PacketPlayOutMap(private val mapId: Int, val scale: Byte, val locked: Boolean, icons: Collection<*>?, val patch: WorldMap.b?) : Packet<Any> {
    fun b() = mapId
}

class PacketPlayOutRespawn : Packet<Any>

class PacketPlayOutEntityDestroy(vararg ids: Int) : Packet<Any> {
    val ids: IntArray = ids.copyOf()
}

/** The entity's watched values at the time the packet is made. */
class PacketPlayOutEntityMetadata(val id: Int, values: List<*>) : Packet<Any> {
    val values: List<Any?> = values.toList()

    constructor(id: Int, watcher: net.minecraft.network.syncher.DataWatcher, all: Boolean) : this(id, watcher.c())
}

/** An entity appears: its id, type, position, and [data] (a hanging entity's facing). */
class PacketPlayOutSpawnEntity @JvmOverloads constructor(entity: Entity, val data: Int = 0) : Packet<Any> {
    val id = entity.id
    val type = entity.type.name
    val x = entity.x
    val y = entity.y
    val z = entity.z
    val block: BlockPosition? = (entity as? EntityItemFrame)?.position
    val facing: EnumDirection get() = EnumDirection.values()[data]
}

/** A living entity appears (1.17, 1.18; 1.19 sends every entity as [PacketPlayOutSpawnEntity]). */
class PacketPlayOutSpawnEntityLiving(entity: EntityLiving) : Packet<Any>
