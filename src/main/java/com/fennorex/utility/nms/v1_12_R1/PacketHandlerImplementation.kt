package com.fennorex.utility.nms.v1_12_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.util.NoSuchElementException
import net.minecraft.server.v1_12_R1.BlockPosition
import net.minecraft.server.v1_12_R1.EntityArmorStand
import net.minecraft.server.v1_12_R1.EntityItemFrame
import net.minecraft.server.v1_12_R1.ItemStack
import net.minecraft.server.v1_12_R1.Items
import net.minecraft.server.v1_12_R1.NBTTagCompound
import net.minecraft.server.v1_12_R1.Packet
import net.minecraft.server.v1_12_R1.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_12_R1.PacketPlayOutMap
import net.minecraft.server.v1_12_R1.PacketPlayOutRespawn
import net.minecraft.server.v1_12_R1.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_12_R1.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld
import org.bukkit.craftbukkit.v1_12_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * Packet handler for v1_12_R1
 *
 * @param player Player to handle packets from/to
 * @param plugin Owning plugin
 */
class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) :
    PacketHandler(plugin, player, true, false, false) {
    private val craftPlayer = player as CraftPlayer
    private val mapIdField = PacketPlayOutMap::class.java.getDeclaredField("a").apply { isAccessible = true }
    private val packetItem =
        PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply { isAccessible = true }

    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            override fun channelRead(ctx: ChannelHandlerContext, packet: Any) {
                if (packet is PacketPlayInSetCreativeSlot) {
                    val nmsItemStack = packet.itemStack

                    // Items carrying the plugin's tag are replaced with stone
                    if (nmsItemStack?.tag?.hasKey(pluginName) == true) {
                        val nmsCopy = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, nmsCopy)
                    }
                }
                super.channelRead(ctx, packet)
            }

            override fun write(ctx: ChannelHandlerContext, packet: Any, promise: ChannelPromise) {
                // Packets absent from sentPackets come from the server itself: map ids it uses are
                // marked external, and respawns are reported through onRespawnPacket.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = getMapId(packet)
                        addExternalMap(id)
                    }
                    if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // Packets sent by this handler are removed once seen here; ones tied to a
                    // nonzero map id that the server also uses are dropped, so they never reach
                    // the client.
                    val id = sentPackets.remove(packet)
                    if (id != null && id != 0 && isExternal(id)) {
                        return
                    }
                }
                super.write(ctx, packet, promise)
            }
        }

        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()

        if (pipeline != null) {
            // A handler left under the same name is removed first, because Netty rejects adding a
            // second handler with an existing name.
            if (pipeline.get(pluginName) != null) pipeline.remove(pluginName)
            try {
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (e: NoSuchElementException) {
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    private fun getMapId(packet: PacketPlayOutMap): Int = mapIdField.getInt(packet)


    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) = packetItem.set(packet, item)

    /**
     * Removes the packet handler from the player network's channel pipeline
     */
    override fun remove() {
        // Without a connection there is no pipeline to remove the handler from.
        if (((player as CraftPlayer).handle.playerConnection) == null) {
            return
        }

        val channel =
            (player as CraftPlayer).handle.playerConnection.networkManager.channel

        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * Sends a packet to the player and records it with the given map id.
     *
     * @param packet Packet to send
     * @param id Map id the packet belongs to
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // Recorded before sending so write() always finds the packet in sentPackets when it
        // reaches the pipeline.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    /**
     * Sends a packet with the map data to the player
     *
     * @param mapId Id of the map which will be sent to the player
     * @param mapData Data of the map
     */
    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // Scale 3, no icons, a 128x128 area from column 0, row 0, so mapData covers the whole map:
        // 128 * 128 = 16384 bytes.
        val packet = PacketPlayOutMap(
            mapId,
            3,
            false,
            listOf(),
            mapData,
            0,
            0,
            128,
            128
        )

        sendPacket(packet, mapId)
    }

    /**
     * Sends packets that will spawn an item frame for the board frame to the player
     *
     * @param boardFrame Board frame to spawn
     * @param mapId ID of the map given to the player
     * @return The ID of the entity spawned
     */
    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item: ItemStack =
            ItemStack(Items.FILLED_MAP).apply {
                data = mapId
                tag = NBTTagCompound().apply {
                    setBoolean(pluginName, true)
                }
            }

        val position = BlockPosition(
            boardFrame.location.x, boardFrame.location.y, boardFrame.location.z
        )
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())

        val itemFrame = EntityItemFrame((player.world as CraftWorld).handle, position, direction).apply {
            setSilent(true)
            setRotation(boardFrame.rotation)
            // Inside apply this resolves to the frame's own setItem, not the packet helper of this
            // class.
            setItem(item)
        }

        sendPacket(
            PacketPlayOutSpawnEntity(
                itemFrame,
                71,
                itemFrame.direction!!.get2DRotationValue(),
                itemFrame.blockPosition
            ), mapId
        )

        // Passing true sends every metadata value, including the map item, so the frame shows the
        // board.
        sendPacket(PacketPlayOutEntityMetadata(itemFrame.id, itemFrame.dataWatcher, true), mapId)
        return itemFrame.id
    }

    /**
     * Sends a packet that will remove the [entities] specified
     *
     * @param entities IDs of the entities to remove
     */
    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val stand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z).apply {
            setNoGravity(true)
            customName = text
            setCustomNameVisible(true)
            isInvisible = true
        }
        val packet = PacketPlayOutSpawnEntityLiving(stand)
        val packetMeta = PacketPlayOutEntityMetadata(stand.id, stand.dataWatcher, false)

        // These packets use the default id 0, so write() never drops them.
        sendPacket(packet)
        sendPacket(packetMeta)

        return stand.id
    }

    override fun getSkinTextureString(): String? =
        with((craftPlayer.handle).profile) {
            // Only the first textures property is used; null when the profile has none.
            if (properties.containsKey("textures")) properties["textures"].iterator().next().value
            else null
        }
}
