/*
 * Hooks a Netty duplex handler into one player's connection pipeline and sends that player
 * client-side map, item frame and armor stand packets built from NMS objects that are never added
 * to the world. Packets sent through sendPacket are recorded in sentPackets with a map id, so the
 * outgoing hook can tell them apart from server traffic. Unrecorded map packets report their id
 * through addExternalMap, respawn packets trigger onRespawnPacket, and recorded packets are
 * dropped when their nonzero id passes isExternal. The constructor installs the hook and remove
 * takes it out, both under the name pluginName.
 */
package com.fennorex.utility.nms.v1_15_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPipeline
import io.netty.channel.ChannelPromise

import java.util.NoSuchElementException

import net.minecraft.server.v1_15_R1.BlockPosition
import net.minecraft.server.v1_15_R1.ChatMessage
import net.minecraft.server.v1_15_R1.EntityArmorStand
import net.minecraft.server.v1_15_R1.EntityItemFrame
import net.minecraft.server.v1_15_R1.EntityTypes
import net.minecraft.server.v1_15_R1.ItemStack
import net.minecraft.server.v1_15_R1.Items
import net.minecraft.server.v1_15_R1.Packet
import net.minecraft.server.v1_15_R1.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_15_R1.PacketPlayOutMap
import net.minecraft.server.v1_15_R1.PacketPlayOutRespawn
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld
import org.bukkit.craftbukkit.v1_15_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) :
    PacketHandler(plugin, player, false, false, false) {

    /**
     * The cast throws ClassCastException for any Player that is not a CraftBukkit player.
     */
    private val craftPlayer: CraftPlayer = player as CraftPlayer

    /**
     * Private packet fields reached by reflection; getMapId reads the first and setItem overwrites
     * the second.
     */
    private val mapIdField = PacketPlayOutMap::class.java.getDeclaredField("a")
        .apply { isAccessible = true }
    private val packetItem = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b")
        .apply { isAccessible = true }

    init {
        val channelDuplex: ChannelDuplexHandler = object : ChannelDuplexHandler() {
            @Throws(Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // Creative clients must not obtain the plugin's tagged map items
                if (packet is PacketPlayInSetCreativeSlot && packet.itemStack.tag?.hasKey(pluginName) == true) {
                    // The tagged stack is swapped for an NMS copy of a plain stone stack before
                    // the server reads the packet.
                    val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                    setItem(packet, item)
                }
                super.channelRead(channelHandlerContext, packet)
            }

            @Throws(Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // Packets missing from sentPackets came from the server itself, so only they are
                // inspected for map ids and respawns.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = getMapId(packet)
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // Removing the entry means each recorded packet is checked once. Id 0 is the
                    // default from sendPacket, so destroy and hologram packets always pass, while
                    // a map packet sent with id 5 is dropped if isExternal(5) is true.
                    val id = sentPackets.remove(packet)
                    if (id != null && id != 0 && isExternal(id)) {
                        return
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }
        // The safe-call chain yields null while the player has no connection, and then no handler
        // is installed.
        val pipeline: ChannelPipeline? =
            craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()

        pipeline?.let {
            // Netty rejects a second handler with the same name, so a handler left over under
            // pluginName is removed first.
            if (pipeline[pluginName] != null) {
                pipeline.remove(pluginName)
            }
            try {
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (e: NoSuchElementException) {
                // addBefore throws NoSuchElementException when no "packet_handler" exists, and the
                // hook then goes to the head of the pipeline instead.
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    private fun getMapId(packet: PacketPlayOutMap) : Int{
        return mapIdField.getInt(packet)
    }

    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack){
        packetItem.set(packet, item)
    }
    override fun remove() {
        // A player with no connection has no pipeline left to clean up.
        if ((player as CraftPlayer).handle.playerConnection == null) {
            return
        }
        val channel = (this.player as CraftPlayer).handle.playerConnection.networkManager.channel
        if (channel.pipeline().get(pluginName) != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * The entry is stored before sending so that write already finds it when the packet reaches
     * the pipeline.
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // The data covers the whole 128 by 128 map starting at column 0, row 0.
        val mapPacket = PacketPlayOutMap(mapId, 3.toByte(), false, true,  emptyList(), mapData, 0, 0, 128, 128)
        sendPacket(mapPacket, mapId)
    }

    /**
     * The frame exists only in packets; its entity id is returned so the caller can later pass it
     * to removeEntities.
     */
    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.FILLED_MAP).apply {
            getOrCreateTag().setInt("map", mapId)
            // This tag is the marker that channelRead looks for on creative slot packets.
            getOrCreateTag().setBoolean(pluginName, true)
        }

        val position  = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        val frame = EntityItemFrame((player.world as CraftWorld).handle, position, direction).apply {
            setRotation(boardFrame.rotation)
            setItem(item, false, false)
        }

        // Both frame packets carry mapId, so the write hook applies the same isExternal check to
        // them as to the map data.
        sendPacket(PacketPlayOutSpawnEntity(frame, EntityTypes.ITEM_FRAME, frame.direction.b(),
            frame.blockPosition), mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true), mapId)

        return frame.id
    }

    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    /**
     * Shows text as the visible custom name of an invisible, gravity-free armor stand and returns
     * the stand's entity id.
     */
    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent = ChatMessage(text)

        val stand: EntityArmorStand =
            EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z).apply {
                setNoGravity(true)
                customName = chatComponent
                isCustomNameVisible = true
                isInvisible = true
            }

        val packet = PacketPlayOutSpawnEntityLiving(stand)
        val packetMeta = PacketPlayOutEntityMetadata(stand.id, stand.dataWatcher, false)

        sendPacket(packet)
        sendPacket(packetMeta)

        return stand.id
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.profile
        return if (profile.properties.containsKey("textures")) {
            // Only the first value stored under "textures" is returned.
            profile.properties["textures"].iterator().next().value
        } else {
            null
        }
    }
}
