/*
 * Hooks a Netty duplex handler, named pluginName, into the player's connection pipeline and uses
 * it to rewrite some inbound packets and filter outbound ones. Entities are built locally and
 * shown to the player only through spawn and metadata packets. The map packets and item frames are
 * sent through sendPacket, which records each packet in sentPackets with a map id. write() then
 * checks that record for every outbound packet. The handler is installed in the constructor and
 * taken out by remove().
 */
package com.fennorex.utility.nms.v1_19_R1_1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.PropertyMap
import io.netty.channel.Channel
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import net.minecraft.core.BlockPosition
import net.minecraft.network.chat.IChatBaseComponent
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata
import net.minecraft.network.protocol.game.PacketPlayOutMap
import net.minecraft.network.protocol.game.PacketPlayOutRespawn
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.entity.decoration.EntityArmorStand
import net.minecraft.world.entity.decoration.EntityItemFrame
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.saveddata.maps.WorldMap
import org.bukkit.Location
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld
import org.bukkit.craftbukkit.v1_19_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import java.util.NoSuchElementException

class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) :
    PacketHandler(plugin, player, false, false, false) {

    private val craftPlayer = player as CraftPlayer
    private val channelDuplex = object : ChannelDuplexHandler() {
        override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
            // Creative slot packets carrying an item tagged by this plugin get a replacement item
            if (packet is PacketPlayInSetCreativeSlot && packet.c().u()
                    ?.e(pluginName) == true
            ) {
                // The original packet is replaced, not forwarded: a new one keeps the slot value
                // from packet.b() with a fresh item, and the return stops the original from also
                // reaching the next handler.
                val item = ItemStack(net.minecraft.world.item.Items.b)
                val newPacket = PacketPlayInSetCreativeSlot(packet.b(), item)
                super.channelRead(channelHandlerContext, newPacket)
                return
            }

            super.channelRead(channelHandlerContext, packet)
        }

        override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
            // Packets missing from sentPackets are handled by type: a map packet passes its id to
            // addExternalMap, and a respawn packet calls onRespawnPacket.
            if (!sentPackets.containsKey(packet)) {
                if (packet is PacketPlayOutMap) {
                    val id = packet.b()
                    addExternalMap(id)
                } else if (packet is PacketPlayOutRespawn) {
                    onRespawnPacket()
                }
            } else {
                // Own packets for maps that became external are dropped
                val id = sentPackets.remove(packet)
                if (id != null && id != 0 && isExternal(id)) return
            }
            super.write(channelHandlerContext, packet, channelPromise)
        }
    }

    init{
        // If any step of this chain is null, no handler is installed. A stale handler with the
        // same name is removed first, because Netty rejects duplicate names. addBefore throws
        // NoSuchElementException when "packet_handler" is absent; in that case the handler is put
        // at the head of the pipeline instead.
        craftPlayer.handle?.b?.b?.m?.pipeline()?.let { pipeline ->
            if (pipeline.get(pluginName) != null) pipeline
                .remove(pluginName)
            try {
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                pipeline
                    .addFirst(pluginName, channelDuplex)
            }
        }
    }

    override fun remove() {
        // If there is no connection there is nothing to detach, so it returns early.
        if (craftPlayer.handle.b == null) {
            return
        }
        val channel: Channel = craftPlayer.handle.b.b.m
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // The packet is recorded before it is sent, so write() finds the entry when the packet
        // passes through the pipeline.
        sentPackets[packet] = id
        craftPlayer.handle.b.a(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(
            mapId,
            3.toByte(),
            true,
            null,
            WorldMap.b(0, 0, 128, 128, mapData)
        )
        // Recording mapId lets write() drop this packet once isExternal(mapId) is true.
        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.qc).apply {
            v().a("map", mapId)
            v().a(pluginName, true)
        }
        // boardFrame.glow chooses between the two frame entity types.
        val frameType: EntityTypes<out EntityItemFrame> = if (boardFrame.glow) EntityTypes.K else EntityTypes.U
        val itemFrame = EntityItemFrame(
            frameType,
            (player.world as CraftWorld).handle,
            BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z),
            CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        )
        itemFrame.j(boardFrame.invisible)
        itemFrame.a(boardFrame.rotation)
        itemFrame.setItem(item, false, false)
        // Both packets carry mapId, so they are dropped like the map data if that map becomes
        // external.
        sendPacket(PacketPlayOutSpawnEntity(itemFrame, itemFrame.cv().d()), mapId)
        sendPacket(PacketPlayOutEntityMetadata(itemFrame.ae(), itemFrame.ai(), true), mapId)
        // Returns the same id that the metadata packet was built with.
        return itemFrame.ae()
    }

    override fun removeEntities(vararg entities: Int) =
        sendPacket(PacketPlayOutEntityDestroy(*entities))

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent: IChatBaseComponent = IChatBaseComponent.b(text)

        val armorStand = EntityArmorStand(
            (player.world as CraftWorld).handle,
            location.x,
            location.y,
            location.z
        ).apply {
            e(true)
            b(chatComponent)
            n(true)
            j(true)
        }
        val packet = PacketPlayOutSpawnEntity(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false)
        sendPacket(packet)
        sendPacket(packetMeta)
        return armorStand.ae()
    }

    override fun getSkinTextureString(): String? {
        val profile: GameProfile = craftPlayer.handle.fy()
        val properties: PropertyMap? = profile.properties
        if (properties != null && properties.containsKey("textures")) {
            // Only the first "textures" value is used; null is returned when the profile has no
            // properties or no such key.
            val property = profile.properties["textures"].iterator().next()
            return property.value
        }
        return null
    }
}
