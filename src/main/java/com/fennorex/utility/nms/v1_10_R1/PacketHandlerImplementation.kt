/*
 * Hooks a Netty handler into one player's connection on a v1_10_R1 server and sends that player
 * packets for entities that exist only on their client: item frames holding map items, and
 * invisible armor stands used as name holograms. Packets sent through sendPacket are first
 * recorded in sentPackets with a map id, and the outgoing handler uses that record to drop its own
 * map-related packets once isExternal reports the map. Outgoing packets it did not send are
 * inspected instead: map packets feed addExternalMap and respawn packets call onRespawnPacket.
 * Incoming creative-slot packets carrying the plugin's tag are rewritten before the server handles
 * them. The handler is installed by the constructor and taken out by remove().
 */
package com.fennorex.utility.nms.v1_10_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_10_R1.BlockPosition
import net.minecraft.server.v1_10_R1.Entity
import net.minecraft.server.v1_10_R1.EntityArmorStand
import net.minecraft.server.v1_10_R1.EntityItemFrame
import net.minecraft.server.v1_10_R1.Items
import net.minecraft.server.v1_10_R1.NBTTagCompound
import net.minecraft.server.v1_10_R1.Packet
import net.minecraft.server.v1_10_R1.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_10_R1.PacketPlayOutMap
import net.minecraft.server.v1_10_R1.PacketPlayOutRespawn
import net.minecraft.server.v1_10_R1.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_10_R1.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_10_R1.CraftWorld
import org.bukkit.craftbukkit.v1_10_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/*
* The packet interception class for v1_10_R1.
*/

class PacketHandlerImplementation(
    val player: Player,
    val plugin: JavaPlugin,
    bungee: Boolean
) : PacketHandler(plugin, player, true, true, bungee) {

    /**
     * The cast throws ClassCastException if the player is not a CraftBukkit player, so
     * construction fails before any handler is installed.
     */
    private val craftPlayer: CraftPlayer = player as CraftPlayer

    /**
     * Field "a" is made accessible once per handler, and getMapId reads it with getInt.
     */
    private val mapIdField: Field = PacketPlayOutMap::class.java.getDeclaredField("a").apply {
        this.isAccessible = true
    }
    /**
     * Field "b" is replaced by setItem, so incoming creative-slot packets can be changed in place.
     */
    private val packetItem: Field = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply {
        this.isAccessible = true
    }

    init {
        val channelDuplex: ChannelDuplexHandler = object : ChannelDuplexHandler() {

            // Items carrying the pluginName key, such as the maps spawnNewItemFrame puts in
            // frames, reach the server as stone. The packet is forwarded either way.
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                if (packet is PacketPlayInSetCreativeSlot) {
                    val itemStack = packet.itemStack
                    val tag = itemStack?.tag
                    // Items tagged with the plugin name are swapped for stone
                    if (tag != null && tag.hasKey(pluginName)) {
                        val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, item)
                    }
                }
                super.channelRead(channelHandlerContext, packet)
            }

            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise
            ) {
                // A packet is in sentPackets only if sendPacket put it there, and remove consumes
                // the entry so it is checked once.
                if (!sentPackets.containsKey(packet)) {
                    when (packet) {
                        is PacketPlayOutMap -> addExternalMap(getMapId(packet))
                        is PacketPlayOutRespawn -> onRespawnPacket()
                    }
                } else {
                    // Own packets for maps that are now external are dropped
                    sentPackets.remove(packet)?.let { id ->
                        if (id != 0 && isExternal(id)) {
                            return
                        }
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }
        // If any link in this chain is null, no handler is installed.
        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()
        pipeline?.let {
            // Netty rejects duplicate handler names, so a handler left from an earlier instance is
            // removed first.
            if (it[pluginName] != null) {
                it.remove(pluginName)
            }
            try {
                // Placing it before "packet_handler" lets it see inbound packets before the
                // server's handler. If that handler is missing, it goes at the head instead.
                it.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                it.addFirst(pluginName, channelDuplex)
            }
        }
    }

    private fun getMapId(packet: PacketPlayOutMap): Int = mapIdField.getInt(packet)
    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: net.minecraft.server.v1_10_R1.ItemStack) = this.packetItem.set(packet, item)

    override fun remove() {
        val player = player as CraftPlayer
        // A player whose connection is already gone has no pipeline to clean.
        if (player.handle.playerConnection == null) return
        val channel = player.handle.playerConnection.networkManager.channel
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * The id is recorded before sending because the write may run at once on the event loop and
     * must already find the entry.
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // The packet carries no icons and covers a 128 by 128 region from offset 0,0, tagged with
        // mapId for filtering.
        val mapPacket = PacketPlayOutMap(mapId, 3.toByte(), false, emptyList(), mapData, 0, 0, 128, 128)
        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item: net.minecraft.server.v1_10_R1.ItemStack = net.minecraft.server.v1_10_R1.ItemStack(Items.FILLED_MAP)
        // The data value selects which map id the filled map shows.
        item.data = mapId
        val compound = NBTTagCompound()
        // This key is what channelRead looks for on incoming creative-slot items.
        compound.setBoolean(pluginName, true)
        item.tag = compound
        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        val world = player.world as CraftWorld
        // The frame is never added to the world, so it exists only through the two packets below,
        // both tagged with mapId.
        val frame = EntityItemFrame(world.handle, position, direction)
        frame.setSilent(true)
        frame.setRotation(boardFrame.rotation)
        frame.setItem(item)
        sendPacket(
            PacketPlayOutSpawnEntity(
                frame as Entity,
                71,
                frame.direction!!.get2DRotationValue(),
                frame.blockPosition
            ), mapId
        )
        sendPacket(PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true), mapId)
        // The returned entity id can later be passed to removeEntities.
        return frame.id
    }

    /**
     * The default id 0 means write never drops this packet.
     */
    override fun removeEntities(vararg entities: Int) = sendPacket(PacketPlayOutEntityDestroy(*entities))

    override fun spawnHologram(text: String, location: Location): Int {
        val world = this.player.world as CraftWorld
        // Like the frame, this stand is only sent as packets. It has no gravity, is invisible and
        // shows its name, so only the text appears.
        val stand = EntityArmorStand(world.handle, location.x, location.y, location.z)
        stand.setNoGravity(true)
        stand.customName = text
        stand.setCustomNameVisible(true)
        stand.isInvisible = true
        val packet = PacketPlayOutSpawnEntityLiving(stand)
        val packetMeta = PacketPlayOutEntityMetadata(stand.id, stand.dataWatcher, false)
        sendPacket(packet)
        sendPacket(packetMeta)
        return stand.id
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.profile
        // Only the first "textures" value is returned, and null if the profile has none.
        if (profile.properties.containsKey("textures")) {
            val property = profile.properties.get("textures").iterator().next()
            return property.value
        }
        return null
    }
}
