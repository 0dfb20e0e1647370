// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1): compile-only, the members the packet code calls.
package net.minecraft.server.v1_11_R1

import com.mojang.authlib.GameProfile
import io.netty.channel.Channel

/**
 * setCustomName, setInvisible and setData drop their argument, and sendPacket sends nothing. On
 * the 1.11 server they change the entity or stack, and the packet goes out.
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
class EnumDirection { fun get2DRotationValue() = 0 }
class NBTTagCompound { fun setBoolean(key: String, value: Boolean) {}; fun hasKey(key: String) = false }
class ItemStack(item: Item) { var tag = NBTTagCompound(); fun setData(data: Int) {} }
class EntityItemFrame(world: World, val blockPosition: BlockPosition, val direction: EnumDirection) : Entity() {
    fun setSilent(silent: Boolean) {}
    fun setRotation(rotation: Int) {}
    fun setItem(item: ItemStack) {}
}
class EntityArmorStand(world: World, x: Double, y: Double, z: Double) : Entity() {
    fun setNoGravity(noGravity: Boolean) {}
    fun setCustomName(name: String) {}
    fun setCustomNameVisible(visible: Boolean) {}
    fun setInvisible(invisible: Boolean) {}
}
class PacketPlayOutMap(private val a: Int, scale: Byte, tracking: Boolean, icons: Collection<Any>, data: ByteArray, x: Int, y: Int, width: Int, height: Int) : Packet<Any>
class PacketPlayOutSpawnEntity(entity: Entity, type: Int, data: Int, position: BlockPosition) : Packet<Any>
class PacketPlayOutSpawnEntityLiving(entity: Entity) : Packet<Any>
