/*
 * Hooks a Netty duplex handler into one player's connection pipeline and sends that player
 * client-side packets for map item frames and name-only armor stands. Packets built here go
 * through sendPacket, which records each in the inherited sentPackets with an id before sending.
 * The handler's write then removes that entry and drops the packet when the id is nonzero and
 * isExternal reports it. Outbound map packets from elsewhere go to addExternalMap, and respawn
 * packets call onRespawnPacket. Inbound creative-slot packets with the plugin tag have their item
 * swapped, and remove takes the handler out again.
 */
package com.fennorex.utility.nms.v1_18_R2

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import io.netty.channel.Channel
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPipeline
import io.netty.channel.ChannelPromise
import java.util.NoSuchElementException
import net.minecraft.core.BlockPosition
import net.minecraft.network.chat.ChatComponentText
import net.minecraft.network.chat.IChatBaseComponent
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata
import net.minecraft.network.protocol.game.PacketPlayOutMap
import net.minecraft.network.protocol.game.PacketPlayOutRespawn
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.entity.decoration.EntityArmorStand
import net.minecraft.world.entity.decoration.EntityItemFrame
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.saveddata.maps.WorldMap
import org.bukkit.Location
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld
import org.bukkit.craftbukkit.v1_18_R2.block.CraftBlock
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) : PacketHandler(plugin, player, false, false, false) {
    /**
     * The cast throws ClassCastException at construction if the player is not a CraftPlayer.
     */
    private val craftPlayer = player as CraftPlayer

    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // Only creative-slot packets are inspected; every other inbound packet passes
                // through unchanged.
                if (packet is PacketPlayInSetCreativeSlot) {
                    // Replace items tagged by this plugin before the server sees them
                    if (packet.c().t()?.e(pluginName) == true) {
                        val item = ItemStack(Items.b)
                        // The replacement keeps the slot value taken from the original packet and
                        // carries only the new item.
                        val newPacket = PacketPlayInSetCreativeSlot(packet.b(), item)

                        super.channelRead(channelHandlerContext, newPacket)
                        return
                    }
                }
                super.channelRead(channelHandlerContext, packet)
            }

            override fun write(
                channelHandlerContext: ChannelHandlerContext,
                packet: Any,
                channelPromise: ChannelPromise
            ) {
                // A packet absent from sentPackets did not come through sendPacket, so it is only
                // observed here and always forwarded.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = packet.b()
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    val id = sentPackets.remove(packet)
                    // For example, sendMapPacket(5, data) records 5, and the packet is dropped
                    // here when isExternal(5) is true. Packets recorded with the default id 0 are
                    // always forwarded.
                    if (id != null && id != 0 && isExternal(id)) {
                        return
                    }
                }

                super.write(channelHandlerContext, packet, channelPromise)
            }
        }

        // If any link in this chain is null, the pipeline is null and no handler is installed.
        val pipeline: ChannelPipeline? = craftPlayer.handle?.b?.a?.m?.pipeline()

        if (pipeline != null) {
            // Netty rejects a second handler with the same name, so any earlier instance for this
            // player is removed first.
            if (pipeline[pluginName] != null) {
                pipeline.remove(pluginName)
            }

            try {
                // In this position, inbound packets reach this handler before packet_handler, and
                // outbound writes reach it after packet_handler.
                pipeline.addBefore("packet_handler", pluginName, channelDuplex);
            } catch (exception: NoSuchElementException) {
                // No packet_handler in the pipeline, so put the handler at the front
                pipeline.addFirst(pluginName, channelDuplex);
            }
        }
    }

    override fun remove() {
        val craftPlayer: CraftPlayer = player as CraftPlayer
        // Without this check, the chain below would throw once the connection field is gone.
        if (craftPlayer.handle.b == null) return

        val channel: Channel = craftPlayer.handle.b.a.m

        // Cleanup
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // The entry is stored before the send so that write can find it.
        sentPackets[packet] = id
        craftPlayer.handle.b.a(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(
            mapId, 3.toByte(), true,
            null,
            WorldMap.b(
                0,
                0,
                128,
                128,
                mapData
            )
        )
        // Using mapId as the id lets write suppress this packet when isExternal(mapId) is true.
        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.pp).apply {
            u().a("map", mapId)
            // This pluginName tag is the one the creative-slot check in channelRead looks for.
            u().a(pluginName, true)
        }
        val frame = EntityItemFrame(
            if (boardFrame.glow) EntityTypes.H else EntityTypes.R,
            (player.world as CraftWorld).handle,
            BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z),
            CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        )
        frame.j(boardFrame.invisible)
        frame.a(boardFrame.rotation)
        frame.setItem(item, false, false)
        // The spawn and metadata packets share mapId, so write forwards or drops them together.
        sendPacket(PacketPlayOutSpawnEntity(frame, frame.ct().b()), mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.ae(), frame.ai(), true), mapId)
        // The returned entity id is the value callers can later pass to removeEntities.
        return frame.ae()
    }

    override fun removeEntities(vararg entities:Int) {
        // No id is given, so the destroy packet is recorded with 0 and never suppressed.
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    override fun spawnHologram(text:String, location: Location): Int {
        val chatComponent: IChatBaseComponent = ChatComponentText(text)
        val armorStand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z)
        // Armor stand that only shows the text as its name
        armorStand.e(true)
        armorStand.a(chatComponent)
        armorStand.n(true)
        armorStand.j(true)

        val packet = PacketPlayOutSpawnEntityLiving(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false)
        sendPacket(packet)
        // Metadata is sent after the spawn so that the client already knows the entity it applies
        // to.
        sendPacket(packetMeta)
        return armorStand.ae()
    }

    override fun getSkinTextureString(): String? {
        val profile: GameProfile = craftPlayer.handle.fq()
        if (profile.properties.containsKey("textures")) {
            // containsKey guarantees a non-empty collection, and only the first textures value is
            // returned.
            val property: Property = profile.properties["textures"].iterator().next()
            return property.value
        }
        return null
    }
}
