/*
 * Connects a player's network channel to board rendering that works by sending packets straight to
 * that player. The constructor installs a Netty handler under the plugin name, and `remove()`
 * takes it out again. The send methods build packets for map images, item frames and holograms and
 * record each packet in `sentPackets` with a map id. The handler's `write()` then checks that
 * record to either forward an outgoing packet or drop it. Incoming creative-inventory packets that
 * carry the plugin's tag have their item swapped out before the server handles them.
 */
package com.fennorex.utility.nms.v1_16_R2

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_16_R2.BlockPosition
import net.minecraft.server.v1_16_R2.ChatMessage
import net.minecraft.server.v1_16_R2.EntityArmorStand
import net.minecraft.server.v1_16_R2.EntityItemFrame
import net.minecraft.server.v1_16_R2.Items
import net.minecraft.server.v1_16_R2.ItemStack
import net.minecraft.server.v1_16_R2.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_16_R2.PacketPlayOutMap
import net.minecraft.server.v1_16_R2.PacketPlayOutRespawn
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving
import net.minecraft.server.v1_16_R2.Packet
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld
import org.bukkit.craftbukkit.v1_16_R2.block.CraftBlock
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * Covers the unchecked casts this class makes on values that come from the parent class.
 */
@Suppress("UNCHECKED_CAST")
class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) :
        PacketHandler(plugin, player, false, false, false) {
    /**
     * The cast throws `ClassCastException` at construction if the player is not a CraftBukkit
     * player.
     */
    private val craftPlayer: CraftPlayer = player as CraftPlayer
    /**
     * Both fields are looked up once per instance. If the server lacks a declared field of that
     * name, construction fails with `NoSuchFieldException`.
     */
    private val mapIdField: Field = PacketPlayOutMap::class.java.getDeclaredField("a").apply { isAccessible = true }
    private val packetItem: Field =
        PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply { isAccessible = true }

    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            @Throws(Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // An item that `spawnNewItemFrame` tagged with `pluginName` is swapped for a stone
                // copy in place, so the server never stores the board's map item as a creative
                // slot change.
                if (packet is PacketPlayInSetCreativeSlot) {
                    val tag = packet.itemStack.tag
                    if (tag?.hasKey(pluginName) == true) {
                        val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, item)
                    }
                }
                // The packet is always passed on, either as received or with its item swapped.
                super.channelRead(channelHandlerContext, packet)
            }

            @Throws(Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // Packets this class did not send have their map ids handed to `addExternalMap`,
                // or they trigger `onRespawnPacket`.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val mapId = getMapId(packet)
                        addExternalMap(mapId)
                    } else if (packet is PacketPlayOutRespawn) onRespawnPacket()
                } else {
                    // Removing the entry means a packet is looked up once. An id of 0 or null
                    // skips the `isExternal` check.
                    val mapId = sentPackets.remove(packet)
                    if (mapId != null && mapId != 0) {
                        // Returning without calling `super.write` drops the packet, so it never
                        // reaches the client.
                        if (isExternal(mapId)) return
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }
        // If any link in this chain is null, no handler is installed and the constructor finishes
        // without error.
        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()
        if (pipeline != null) {
            //remove old channel incase of old channel with same name
            if (pipeline.get(pluginName) != null) pipeline.remove(pluginName)

            try {
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                // no packet_handler in the pipeline, put the handler at the front
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    private fun getMapId(packet: PacketPlayOutMap): Int {
        return this.mapIdField.getInt(packet)
    }

    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) {
        this.packetItem.set(packet, item)
    }

    override fun remove() {
        // Without a connection there is no channel, so there is nothing to remove.
        if((player as CraftPlayer).handle.playerConnection == null){
            return
        }
        val channel =
            (player as CraftPlayer).handle.playerConnection.networkManager.channel

        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * An id of 0 marks a packet that is never dropped in write().
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // The packet is recorded before it is sent, so the handler's `write()` finds it when the
        // send reaches the pipeline.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(
                mapId, 3.toByte(), false, true,
                emptyList(), mapData, 0, 0, 128, 128
        )
        // Tagging the packet with `mapId` lets `write()` drop it when `isExternal(mapId)` holds.
        sendPacket(mapPacket, mapId)
    }


    /**
     * The frame entity is built here only to produce packets and is not added to the world. The
     * returned entity id is what a caller later passes to `removeEntities`.
     */
    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.FILLED_MAP)
        item.orCreateTag.setInt("map", mapId)
        // The `pluginName` boolean tag is what `channelRead` looks for to recognise this item in
        // creative packets.
        item.orCreateTag.setBoolean(pluginName, true)

        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())

        val frame = EntityItemFrame((player.world as CraftWorld).handle, position, direction)
        frame.isInvisible = boardFrame.invisible
        frame.rotation = boardFrame.rotation
        frame.setItem(item, false, false)

        val packetSpawn = PacketPlayOutSpawnEntity(frame, frame.direction.c())
        // Both the spawn packet and the metadata packet carry `mapId`, so `write()` applies the
        // same `isExternal` check to both.
        sendPacket(packetSpawn, mapId)

        val packetMeta = PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true)
        sendPacket(packetMeta, mapId)
        return frame.id
    }


    override fun removeEntities(vararg entities: Int) {
        val packetDestroy = PacketPlayOutEntityDestroy(*entities)
        // With an id of 0, this destroy packet is always forwarded by `write()`.
        sendPacket(packetDestroy, 0)
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent = ChatMessage(text)
        val stand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z)
        stand.setNoGravity(true) // aka floating
        stand.customName = chatComponent
        stand.isCustomNameVisible = true
        stand.isInvisible = true
        val packet = PacketPlayOutSpawnEntityLiving(stand)
        val packetMeta = PacketPlayOutEntityMetadata(stand.id, stand.dataWatcher, false)

        // These use the default id 0, so holograms are never dropped in `write()`.
        sendPacket(packet)
        sendPacket(packetMeta)

        return stand.id
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.profile
        if (profile.properties.containsKey("textures")) {
            // Only the first value under "textures" is returned. Null is returned when the profile
            // has no such property.
            val property = profile.properties["textures"].iterator().next()

            return property.value
        }

        return null
    }
}
