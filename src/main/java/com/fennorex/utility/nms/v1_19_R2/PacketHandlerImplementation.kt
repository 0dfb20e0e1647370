/*
 * Hooks a Netty handler into one player's connection and sends that player client-only item
 * frames, map images and armor-stand holograms. Every packet sent through sendPacket is first
 * stored in the inherited sentPackets map with a map id, so the outbound hook can tell these
 * packets from the server's own. Server map packets register their id through addExternalMap, and
 * a recorded packet whose id has become external is dropped. The handler is installed on
 * construction and taken out by remove.
 */
package com.fennorex.utility.nms.v1_19_R2

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import com.mojang.authlib.properties.Property

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise

import java.util.NoSuchElementException

import net.minecraft.core.BlockPosition
import net.minecraft.network.chat.IChatBaseComponent
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata
import net.minecraft.network.protocol.game.PacketPlayOutMap
import net.minecraft.network.protocol.game.PacketPlayOutRespawn
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.entity.decoration.EntityArmorStand
import net.minecraft.world.entity.decoration.EntityItemFrame
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.IMaterial
import net.minecraft.world.level.saveddata.maps.WorldMap

import org.bukkit.Location
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld
import org.bukkit.craftbukkit.v1_19_R2.block.CraftBlock
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(val player : Player, val plugin : JavaPlugin) : PacketHandler(plugin, player, false, false, false) {

    private val craftPlayer: CraftPlayer = player as CraftPlayer

    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // A null item or tag fails the == true check and passes through; a stack tagged
                // with pluginName, such as one copied from a frame made by spawnNewItemFrame, is
                // swapped for a fresh Items.b stack in the same slot before the server reads it.
                if (packet is PacketPlayInSetCreativeSlot && packet.c().u()?.e(pluginName) == true) { //c == getItemStack b == getSlot
                    val item = ItemStack(Items.b as IMaterial)
                    val newPacket = PacketPlayInSetCreativeSlot(packet.b(), item)
                    super.channelRead(channelHandlerContext, newPacket)
                    return
                }
                super.channelRead(channelHandlerContext, packet)
            }

            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // A packet counts as this handler's own only while it is in sentPackets, and
                // remove consumes that entry on its first write.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = packet.b()//getMapId
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) onRespawnPacket()
                }else {
                    val id = sentPackets.remove(packet)
                    // Id 0 is the default for packets sent without a map, such as destroy and
                    // hologram packets, so they always pass.
                    if (id != null && id != 0 && isExternal(id)) return
                }
                super.write(channelHandlerContext, packet, channelPromise)

            }
        }

        // If any link in this chain is null, no handler is installed and this player's packets
        // pass unfiltered.
        val pipeline = craftPlayer.handle?.b?.b?.m?.pipeline()//getPlayerConnection getConnection getChannel

        if (pipeline != null) {
            // Dropping an earlier handler with the same name first avoids the duplicate-name error
            // that Netty's addBefore would raise when the handler is created again for the same
            // channel.
            if (pipeline[pluginName] != null) pipeline.remove(pluginName)
            try {
                // Placing the handler before "packet_handler" means incoming packets are rewritten
                // before the server handles them; without that handler, addFirst still inserts it.
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    override fun remove() {
        // Without a connection there is no pipeline to clean up.
        if(craftPlayer.handle.b == null){return}
        val channel = craftPlayer.handle.b.b.m //getNetworkManager getChannel
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    private fun sendPacket(packet: Packet<*>, id : Int = 0) {
        // The entry is stored before sending, so write already finds it when the packet reaches
        // the pipeline.
        sentPackets[packet] = id
        craftPlayer.handle.b.a(packet)
    }


    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(mapId, 3, true, null, WorldMap.b(0, 0, 128, 128, mapData))
        // The map packet is recorded under mapId, so it is dropped if that id is later marked
        // external.
        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val stack = ItemStack(Items.qE as IMaterial)
        stack.v().a("map", mapId)//getTag setInt
        // This boolean tag is the marker that channelRead looks for.
        stack.v().a(pluginName, true)//getTag setBoolean

        // Glowing frames use a different entity type from plain frames.
        val frameType = if(boardFrame.glow) EntityTypes.L else EntityTypes.V
        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        val world = player.world as CraftWorld

        // This method does not add the entity to the world; it only supplies the data for the two
        // packets sent to this player.
        val frame = EntityItemFrame(frameType, world.handle, position, direction)
        frame.j(boardFrame.invisible)//setInvisible
        frame.a(boardFrame.rotation)//setRotation
        frame.setItem(stack, false, false)

        // Both spawn packets carry mapId, so they are suppressed together once that map is
        // external; the returned id is later passed to removeEntities.
        sendPacket(PacketPlayOutSpawnEntity(frame, frame.cA().d()), mapId)//spawn
        sendPacket(PacketPlayOutEntityMetadata(frame.ah(), frame.al().c()), mapId)//getId
        return frame.ah()//getId
    }

    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy( *entities.copyOf()))
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent: IChatBaseComponent = IChatBaseComponent.b(text)

        val world = player.world as CraftWorld
        val stand = EntityArmorStand(world.handle, location.x, location.y, location.z)
        stand.e(true)//setMarker
        stand.b(chatComponent)//setCustomName
        stand.n(true)// setCustomNameVisible
        // The marker stand is invisible, so only its always-visible custom name shows the text.
        stand.j(true)//setInvisible

        val packet = PacketPlayOutSpawnEntity(stand as Entity)
        val packetMeta = PacketPlayOutEntityMetadata(stand.ah(), stand.al().c())
        // Sent with id 0, so write never suppresses these packets.
        sendPacket(packet)
        sendPacket(packetMeta)
        return stand.ah()
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.fD()//getProfile
        if (profile.properties != null && profile.properties.containsKey("textures")) {
            // Only the first textures property is used; null is returned when the profile has
            // none.
            val property : Property = profile.properties["textures"].iterator().next()
            return property.value
        }
        return null
    }

}
