/*
 * Per-player packet layer for the 1.14 server internals. It puts a Netty handler into the player's
 * connection pipeline and sends map images, item frames and holograms that exist only on this
 * player's client. Each packet sent here is recorded in sentPackets with a map id, or 0 when it
 * has none. The handler's write uses that record to tell these packets apart from the server's own
 * and to drop those whose map id the base class reports as external. Incoming creative-slot
 * packets that carry this plugin's tag are rewritten to stone.
 */
package com.fennorex.utility.nms.v1_14_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_14_R1.BlockPosition
import net.minecraft.server.v1_14_R1.ChatMessage
import net.minecraft.server.v1_14_R1.Entity
import net.minecraft.server.v1_14_R1.EntityArmorStand
import net.minecraft.server.v1_14_R1.EntityItemFrame
import net.minecraft.server.v1_14_R1.EntityTypes
import net.minecraft.server.v1_14_R1.Items
import net.minecraft.server.v1_14_R1.ItemStack
import net.minecraft.server.v1_14_R1.Packet
import net.minecraft.server.v1_14_R1.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_14_R1.PacketPlayOutMap
import net.minecraft.server.v1_14_R1.PacketPlayOutRespawn
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld
import org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * Casting player to CraftPlayer in init throws ClassCastException for any other Player
 * implementation, so instances only work on the matching CraftBukkit server.
 */
class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) : PacketHandler(plugin, player, false, false, false) {
    private val craftPlayer: CraftPlayer
    private val mapIdField: Field
    private val packetItem: Field



    init {
        craftPlayer = player as CraftPlayer
        // These packet fields are private, so they are opened with setAccessible, and a failed
        // lookup throws NoSuchFieldException out of the constructor.
        mapIdField = PacketPlayOutMap::class.java.getDeclaredField("a")
        mapIdField.isAccessible = true
        packetItem=PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b")
        packetItem.isAccessible=true
        val channelDuplex: ChannelDuplexHandler = object : ChannelDuplexHandler() {

            // Runs for each inbound packet before the server's packet_handler sees it, because the
            // handler is added ahead of it below.
            @Throws(Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // Replace items tagged by this plugin that a creative client tries to set with plain stone
                if ((packet is PacketPlayInSetCreativeSlot) && (packet.itemStack.tag?.hasKey(pluginName) == true))
                    {
                        // The packet object is changed in place, so the server's own handler then
                        // works with the stone stack. The plugin tag checked here is the one
                        // spawnNewItemFrame puts on its map items.
                        setItem(packet,CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE)))
                    }
                super.channelRead(channelHandlerContext, packet)
            }


            // A packet not found in sentPackets came from the server and is always forwarded.
            // Before that, a map packet registers its id through addExternalMap and a respawn
            // packet triggers onRespawnPacket.
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = getMapId(packet)
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // Packets sent through sendPacket are taken out of sentPackets here. Id 0
                    // marks a packet with no map, so such a packet always goes through. For
                    // example, a frame spawned with mapId 5 is not written to the client once
                    // isExternal(5) is true.
                    val id = sentPackets.remove(packet)
                    if ((id != null) && (id != 0) && (isExternal(id))) {
                        return
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }
        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()
        if (pipeline != null) {

            // Removing any handler with the same name first keeps addBefore from failing on a
            // duplicate name when a new instance is made for the same connection.
            if (pipeline[pluginName] != null) {
                pipeline.remove(pluginName)
            }
            try {
                // If the pipeline has no handler named packet_handler, Netty throws
                // NoSuchElementException, and this handler goes to the front of the pipeline
                // instead.
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    private fun getMapId(packet: PacketPlayOutMap): Int {
        return mapIdField.getInt(packet)
    }

    private fun setItem(packet:PacketPlayInSetCreativeSlot,item:net.minecraft.server.v1_14_R1.ItemStack)
    {
        packetItem.set(packet,item)
    }

    override fun remove() {
        val entityPlayer = (player as CraftPlayer).handle
        // A player whose connection is already gone has no pipeline to clean up, so nothing is
        // done.
        if (entityPlayer.playerConnection == null) {
            return
        }
        val channel = (player as CraftPlayer).handle.playerConnection.networkManager.channel
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * Records the packet with its map id before sending, because write looks it up when the packet
     * reaches the pipeline. The default of 0 means write never drops the packet.
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(mapId, 3.toByte(), false, true,
                listOf(), mapData, 0, 0, 128, 128)
        // Tagged with mapId so that write drops this image once that id is reported as external.
        sendPacket(mapPacket, mapId)
    }

    /**
     * Builds an item frame entity that is never added to the world, so it shows only on this
     * player's client through the spawn and metadata packets. The returned entity id is what a
     * later removeEntities call needs.
     */
    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int) : Int {
        val item = ItemStack(Items.FILLED_MAP)
        item.orCreateTag.setInt("map", mapId)
        // This is the tag channelRead checks to turn the map into stone if a creative client tries
        // to take it.
        item.orCreateTag.setBoolean(pluginName, true)
        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        val itemFrame = EntityItemFrame((player.world as CraftWorld).handle, position, direction)
        itemFrame.setRotation(boardFrame.rotation)
        itemFrame.setItem(item, false, false)
        sendPacket(PacketPlayOutSpawnEntity(itemFrame as Entity, EntityTypes.ITEM_FRAME, itemFrame.direction!!.a(),
                itemFrame.blockPosition), mapId)
        // Passing true sends the whole data watcher, including the framed map item, rather than
        // only changed values.
        sendPacket(PacketPlayOutEntityMetadata(itemFrame.id, itemFrame.dataWatcher, true), mapId)
        return itemFrame.id
    }

    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    /**
     * Spawns an invisible, no-gravity armor stand whose visible custom name shows the text, on
     * this player's client only. Both packets use id 0, so write never drops them. The returned id
     * is what removeEntities needs.
     */
    override fun spawnHologram(text: String, location: Location) : Int {
        val chatComponent = ChatMessage(text)
        val armorStand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z)
        armorStand.setNoGravity(true)
        armorStand.customName = chatComponent
        armorStand.setCustomNameVisible(true)
        armorStand.isInvisible = true
        val packet = PacketPlayOutSpawnEntityLiving(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.id, armorStand.dataWatcher, false)
        sendPacket(packet)
        sendPacket(packetMeta)
        return armorStand.id
    }

    /**
     * Returns the value of the first textures property on the player's profile, or null when the
     * profile has no such property.
     */
    override fun getSkinTextureString(): String? {
            val gameProfile = craftPlayer.handle.profile
            if (gameProfile.properties.containsKey("textures")) {
                val property = gameProfile.properties.get("textures").iterator().next()
                return property.value
            }
            return null
        }
}
