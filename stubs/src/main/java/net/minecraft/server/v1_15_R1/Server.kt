// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1): compile-only, the members the packet code calls.
package net.minecraft.server.v1_15_R1

import com.mojang.authlib.GameProfile
import io.netty.channel.Channel

/**
 * sendPacket sends nothing, each Entity id is 0, and getOrCreateTag returns a new compound without
 * setting tag. The 1.15 server sends packets, gives entities distinct ids and stores the tag.
 */
interface Packet<T>
abstract class World
class DataWatcher
class BlockPosition(x: Number, y: Number, z: Number)
class Item
object Items { @JvmField val FILLED_MAP = Item() }
open class Entity { val id = 0; val dataWatcher = DataWatcher() }
class EntityPlayer(val playerConnection: PlayerConnection, val profile: GameProfile)
class PlayerConnection(val networkManager: NetworkManager) { fun sendPacket(packet: Packet<*>) {} }
class NetworkManager(val channel: Channel)
class PacketPlayInSetCreativeSlot(private var b: ItemStack) : Packet<Any> { val itemStack get() = b }
class PacketPlayOutRespawn : Packet<Any>
class PacketPlayOutEntityDestroy(vararg ids: Int) : Packet<Any>
class PacketPlayOutEntityMetadata(id: Int, watcher: DataWatcher, all: Boolean) : Packet<Any>
class NBTTagCompound { fun setInt(key: String, value: Int) {}; fun setBoolean(key: String, value: Boolean) {}; fun hasKey(key: String) = false }
class ChatMessage(text: String)
class EnumDirection { fun b() = 0 }
class EntityTypes<T> { companion object { @JvmField val ITEM_FRAME = EntityTypes<EntityItemFrame>() } }
class ItemStack(item: Item) { val tag: NBTTagCompound? = null; fun getOrCreateTag() = NBTTagCompound() }
class EntityItemFrame(world: World, val blockPosition: BlockPosition, val direction: EnumDirection) : Entity() {
    fun setRotation(rotation: Int) {}
    fun setItem(item: ItemStack, update: Boolean, sound: Boolean) {}
}
class EntityArmorStand(world: World, x: Double, y: Double, z: Double) : Entity() {
    var customName: ChatMessage? = null
    var isCustomNameVisible = false
    var isInvisible = false
    fun setNoGravity(noGravity: Boolean) {}
}
class PacketPlayOutMap(private val a: Int, scale: Byte, tracking: Boolean, locked: Boolean, icons: Collection<Any>, data: ByteArray, x: Int, y: Int, width: Int, height: Int) : Packet<Any>
class PacketPlayOutSpawnEntity(entity: Entity, type: EntityTypes<*>? = null, data: Int = 0, position: BlockPosition? = null) : Packet<Any>
class PacketPlayOutSpawnEntityLiving(entity: Entity) : Packet<Any>
