/*
 * Sends map, item-frame and armor-stand packets straight to one player's client on the 1.13 server
 * internals, and filters that player's packet traffic. Construction installs a Netty duplex
 * handler named pluginName in the player's channel pipeline. sendPacket records each packet it
 * sends, with a map id, in sentPackets, and the handler's write checks that record: a recorded
 * packet is dropped when its nonzero id is external, while an unrecorded map packet marks its id
 * external and an unrecorded respawn packet calls onRespawnPacket. remove detaches the handler
 * again.
 */
package com.fennorex.utility.nms.v1_13_R2

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.util.NoSuchElementException
import net.minecraft.server.v1_13_R2.BlockPosition
import net.minecraft.server.v1_13_R2.ChatMessage
import net.minecraft.server.v1_13_R2.EntityArmorStand
import net.minecraft.server.v1_13_R2.EntityItemFrame
import net.minecraft.server.v1_13_R2.Items
import net.minecraft.server.v1_13_R2.ItemStack
import net.minecraft.server.v1_13_R2.Packet
import net.minecraft.server.v1_13_R2.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_13_R2.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_13_R2.PacketPlayOutMap
import net.minecraft.server.v1_13_R2.PacketPlayOutRespawn
import net.minecraft.server.v1_13_R2.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_13_R2.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_13_R2.block.CraftBlock
import org.bukkit.craftbukkit.v1_13_R2.CraftWorld
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

@Suppress("unused")
class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) :
    PacketHandler(plugin, player, false, false, false) {
    private val craftPlayer = player as CraftPlayer
    /**
     * Reflective access to the map packet's private field a, from which getMapId reads the map id.
     */
    private val mapIdField = PacketPlayOutMap::class.java.getDeclaredField("a").apply { isAccessible = true }
    /**
     * Reflective access to the creative-slot packet's private field b, which setItem overwrites to
     * replace the slot's item.
     */
    private val packetItem = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply { isAccessible = true }

    init {
        // Add/refresh the packet interceptor
        val channelDuplex = object : ChannelDuplexHandler() {
            @Throws(Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                if (packet is PacketPlayInSetCreativeSlot) {
                    // Only items tagged with pluginName are touched, such as the map items
                    // spawnNewItemFrame puts into frames; a creative slot update carrying one gets
                    // a stone stack before the server handles the packet.
                    if (packet.itemStack.tag?.hasKey(pluginName) == true) {
                        val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, item)
                    }
                }
                super.channelRead(channelHandlerContext, packet)
            }

            @Throws(Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // sentPackets is keyed by the packet object itself, so only the exact instances
                // passed through sendPacket count as this handler's own.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = getMapId(packet)
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // Removing the entry keeps sentPackets from growing. Id 0 is sendPacket's
                    // default, so hologram and destroy packets are never dropped.
                    val id = sentPackets.remove(packet)
                    if (id != null && id != 0 && isExternal(id)) return
                }

                super.write(channelHandlerContext, packet, channelPromise)
            }
        }
        val channel = (craftPlayer.handle?.playerConnection?.networkManager?.channel)
        val pipeline = channel?.pipeline()

        pipeline?.apply {
            // A handler left by an earlier instance for the same player is removed first, since
            // Netty rejects a second handler with the same name.
            if (get(pluginName) != null) remove(pluginName)

            try {
                addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                // No "packet_handler" in the pipeline, add at the front instead
                addFirst(pluginName, channelDuplex)
            }
        }
    }

    private fun getMapId(mapPacket: PacketPlayOutMap): Int {
        return mapIdField.getInt(mapPacket)
    }

    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) {
        packetItem.set(packet, item)
    }

    override fun remove() {
        // A null connection means the player is gone, so there is no pipeline to clean up.
        if ((player as CraftPlayer).handle.playerConnection == null) return

        val channel = player.handle.playerConnection.networkManager.channel

        if (channel.pipeline().get(pluginName) != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * The entry is stored before sending, so write can find it when this packet passes through the
     * handler.
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // Column and row offsets of 0 and a 128 by 128 size make this one packet cover the whole
        // map.
        val mapPacket = PacketPlayOutMap(
            mapId,
            3.toByte(),
            false,
            emptyList(),
            mapData,
            0,
            0,
            128,
            128
        )

        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val mapItem = ItemStack(Items.FILLED_MAP).apply {
            // The map tag points the item at mapId, and the pluginName flag is what the
            // creative-slot filter looks for.
            getOrCreateTag().setInt("map", mapId)
            getOrCreateTag().setBoolean(pluginName, true)
        }

        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)

        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())

        // The frame entity is built only to produce the spawn and metadata packets and is not
        // added to the world here; the id it returns is meant for removeEntities.
        val itemFrame = EntityItemFrame((player.world as CraftWorld).handle, position, direction).apply {
            rotation = boardFrame.rotation
            setItem(mapItem, false, false)
        }

        val spawn = PacketPlayOutSpawnEntity(itemFrame, 71, itemFrame.direction!!.a(), itemFrame.blockPosition)
        val metadata = PacketPlayOutEntityMetadata(itemFrame.id, itemFrame.dataWatcher, true)

        // Both packets carry mapId, so write drops them whenever isExternal reports that id.
        sendPacket(spawn, mapId)
        sendPacket(metadata, mapId)

        return itemFrame.id
    }

    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent = ChatMessage(text)
        // An invisible, gravity-free armor stand with a visible custom name shows only floating
        // text.
        val stand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z).apply {
            setNoGravity(true)
            customName = chatComponent
            setCustomNameVisible(true)
            setInvisible(true)
        }
        val packet = PacketPlayOutSpawnEntityLiving(stand)
        val packetMeta = PacketPlayOutEntityMetadata(stand.id, stand.dataWatcher, false)

        sendPacket(packet)
        sendPacket(packetMeta)

        return stand.id
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.profile
        if (profile.properties.containsKey("textures")) {
            // Only the first textures property is read; the method returns null when the profile
            // has none.
            val property = profile.properties["textures"].iterator().next()
            return property.value
        }
        return null
    }
}
