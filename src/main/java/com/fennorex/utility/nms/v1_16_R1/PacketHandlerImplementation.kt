/*
 * Hooks a Netty handler into one player's connection and uses it both to watch packets and to send
 * client-only entities and map images on a 1.16 R1 server. Every packet sent through sendPacket is
 * first recorded in sentPackets with a map id, and the write hook checks that record to tell this
 * plugin's packets from the server's. It drops its own packets for maps marked external, and marks
 * the map id of every foreign map packet as external. Inbound creative-slot packets carrying the
 * plugin tag get their item swapped for stone. remove takes the handler out again.
 */
package com.fennorex.utility.nms.v1_16_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_16_R1.BlockPosition
import net.minecraft.server.v1_16_R1.ChatMessage
import net.minecraft.server.v1_16_R1.EntityArmorStand
import net.minecraft.server.v1_16_R1.EntityItemFrame
import net.minecraft.server.v1_16_R1.ItemStack
import net.minecraft.server.v1_16_R1.Items
import net.minecraft.server.v1_16_R1.Packet
import net.minecraft.server.v1_16_R1.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_16_R1.PacketPlayOutMap
import net.minecraft.server.v1_16_R1.PacketPlayOutRespawn
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld
import org.bukkit.craftbukkit.v1_16_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) : PacketHandler(plugin, player, false, false, false) {
    private val craftPlayer = this.player as CraftPlayer
    /**
     * Reflective handle on the private map id field, read by getMapId; the field name follows the
     * server's own naming.
     */
    private val mapIdField: Field = PacketPlayOutMap::class.java.getDeclaredField("a")
    /**
     * Reflective handle on the creative-slot packet's item field, overwritten by setItem.
     */
    private val packetItem: Field = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b")

    init {
        // Private fields must be made accessible before get or set, or reflection throws; this
        // runs before the handler that uses them is installed.
        mapIdField.isAccessible = true
        packetItem.isAccessible = true

        val channelDuplex = object : ChannelDuplexHandler() {

            // Creative-slot items tagged by this plugin are swapped for stone
            @Throws(java.lang.Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {

                if (packet is PacketPlayInSetCreativeSlot) {
                    val tag = packet.itemStack.tag

                    // The tag is null for untagged items, and comparing with true treats that as
                    // false; the plugin tag is the one spawnNewItemFrame puts on its map items, so
                    // a copied frame map never reaches the server as that item.
                    if (tag?.hasKey(pluginName) == true) {
                        val itemStack = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))

                        setItem(packet, itemStack)
                    }
                }

                super.channelRead(channelHandlerContext, packet)
            }

            // Own packets whose map id is external are dropped; foreign map packets register the map as external
            @Throws(Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                var shouldWrite = true

                // A packet absent from sentPackets was written by the server, not by sendPacket.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        addExternalMap(getMapId(packet))
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // Removing the entry means each recorded packet is checked once and the map
                    // does not keep growing.
                    val mapId = sentPackets.remove(packet)

                    // Id 0 is the default for packets without a map, such as holograms or entity
                    // destroys, so they are always written; a frame or map packet for id 5 is
                    // dropped once 5 has been marked external.
                    if (mapId != null && mapId != 0) {
                        if (isExternal(mapId)) shouldWrite = false
                    }
                }

                if (shouldWrite) super.write(channelHandlerContext, packet, channelPromise)
            }
        }

        // Any null link, such as a player without a live connection, leaves pipeline null and
        // installs nothing.
        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()

        if (pipeline != null) {
            // Netty rejects a second handler with the same name, so a handler left from an earlier
            // instance is removed first.
            if (pipeline.get(pluginName) != null)
                pipeline.remove(pluginName)

            try {
                // Sitting before the server's packet_handler lets this handler see inbound packets
                // first and see outbound packets that handler writes.
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                // Without a packet_handler entry, addBefore throws and the handler goes to the
                // head of the pipeline instead.
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    @Throws(Exception::class)
    private fun getMapId(packet: PacketPlayOutMap): Int {
        return mapIdField.getInt(packet)
    }

    @Throws(Exception::class)
    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) {
        packetItem[packet] = item
    }

    override fun remove() {
        // A player with no connection has no pipeline to clean.
        if ((this.player as CraftPlayer).handle.playerConnection == null)
            return
        val channel = (this.player as CraftPlayer).handle.playerConnection.networkManager.channel
        if (channel.pipeline().get(pluginName) != null)
            channel.pipeline().remove(pluginName)
    }

    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // The entry is stored before sending so the write hook finds it when the packet passes
        // through the pipeline.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // The update covers the full 128 by 128 area starting at column 0 and row 0, so mapData
        // holds one whole map image.
        val packet = PacketPlayOutMap(mapId, 3.toByte(), false, true,
                emptyList(), mapData, 0, 0, 128, 128)
        sendPacket(packet, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int) : Int {
        // The map tag ties the item to mapId, and the plugin tag is what channelRead looks for.
        val mapItem = ItemStack(Items.FILLED_MAP)
        mapItem.orCreateTag.setInt("map", mapId)
        mapItem.orCreateTag.setBoolean(pluginName, true)
        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val craftWorld = this.player.world as CraftWorld
        // The frame is only built to produce packets and is not added to the world here, so only
        // this player sees it.
        val itemFrame = EntityItemFrame(craftWorld.handle, position,
                CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit()))
        itemFrame.setInvisible(boardFrame.invisible)
        itemFrame.rotation = boardFrame.rotation
        itemFrame.setItem(mapItem, false, false)
        val spawnPacket = PacketPlayOutSpawnEntity(itemFrame, itemFrame.direction.c())
        val metadataPacket = PacketPlayOutEntityMetadata(itemFrame.id, itemFrame.dataWatcher, true)
        // Both packets carry mapId so they are dropped if that map is later marked external.
        sendPacket(spawnPacket, mapId)
        sendPacket(metadataPacket, mapId)

        // The entity id is what removeEntities takes to destroy the frame later.
        return itemFrame.id
    }

    override fun removeEntities(vararg entities: Int) {
        val packet = PacketPlayOutEntityDestroy(*entities)
        sendPacket(packet)
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent = ChatMessage(text)
        val craftWorld = this.player.world as CraftWorld
        val armorStand = EntityArmorStand(craftWorld.handle, location.getX(), location.getY(), location.getZ())
        armorStand.setNoGravity(true)
        armorStand.customName = chatComponent
        armorStand.setCustomNameVisible(true)
        armorStand.setInvisible(true)
        val packet = PacketPlayOutSpawnEntityLiving(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.id, armorStand.dataWatcher, false)
        sendPacket(packet)
        sendPacket(packetMeta)

        return armorStand.id
    }

    override fun getSkinTextureString(): String? {
        val gameProfile = craftPlayer.handle.profile

        if (gameProfile.properties.containsKey("textures")) {
            // Only the first textures property is used; the method returns null when the profile
            // has none.
            val property = gameProfile.properties["textures"].iterator().next()
            return property.value
        }

        return null
    }
}
