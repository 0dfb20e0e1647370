// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3): compile-only, the members the packet code calls.
package net.minecraft.server.v1_8_R3

import com.mojang.authlib.GameProfile
import io.netty.channel.Channel

/**
 * setLocation, setDirection and setData drop their arguments, and direction is a new EnumDirection
 * on every read, so nothing set here reads back. On the 1.8.8 server they move the frame, turn it
 * and set the damage value.
 */
interface Packet<T>
abstract class World
class DataWatcher
class EnumDirection { fun b() = 0 }
class Item
object Items { @JvmField val FILLED_MAP = Item() }
class NBTTagCompound { fun setBoolean(key: String, value: Boolean) {}; fun hasKey(key: String) = false }
class ItemStack(item: Item) { var tag = NBTTagCompound(); fun setData(data: Int) {} }
open class Entity { val id = 0; val dataWatcher = DataWatcher() }
class EntityItemFrame(world: World) : Entity() {
    var item: ItemStack? = null
    var rotation = 0
    val direction get() = EnumDirection()
    fun setLocation(x: Number, y: Number, z: Number, yaw: Float, pitch: Float) {}
    fun setDirection(direction: EnumDirection) {}
}
class EntityArmorStand(world: World, x: Double, y: Double, z: Double) : Entity() {
    var customName = ""
    var isInvisible = false
    fun setGravity(gravity: Boolean) {}
    fun setCustomNameVisible(visible: Boolean) {}
}
class EntityPlayer(val playerConnection: PlayerConnection, val profile: GameProfile)
class PlayerConnection(val networkManager: NetworkManager) { fun sendPacket(packet: Packet<*>) {} }
class NetworkManager(val channel: Channel)
class PacketPlayInSetCreativeSlot(private var b: ItemStack) : Packet<Any> { val itemStack get() = b }
class PacketPlayOutMap(private val a: Int, scale: Byte, icons: Collection<Any>, data: ByteArray, x: Int, y: Int, width: Int, height: Int) : Packet<Any>
class PacketPlayOutRespawn : Packet<Any>
class PacketPlayOutEntityDestroy(vararg ids: Int) : Packet<Any>
class PacketPlayOutEntityMetadata(id: Int, watcher: DataWatcher, all: Boolean) : Packet<Any>
class PacketPlayOutSpawnEntity(entity: Entity, type: Int, data: Int) : Packet<Any>
class PacketPlayOutSpawnEntityLiving(entity: Entity) : Packet<Any>
