/*
 * Hooks a Netty handler into one player's connection pipeline and sends that player client-only
 * packets for map item frames and text holograms. Each packet sent through sendPacket is first
 * recorded in sentPackets with a map id, and the outbound hook uses that record to tell these
 * packets apart from the server's own. Unrecorded map packets register their id through
 * addExternalMap, and unrecorded respawn packets call onRespawnPacket. A recorded packet is
 * dropped when its id is nonzero and isExternal reports it. The inbound hook replaces
 * creative-slot packets whose item carries the plugin tag, and remove() detaches the handler by
 * the same pluginName used to install it.
 */
package com.fennorex.utility.nms.v1_19_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import com.mojang.authlib.GameProfile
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
import net.minecraft.world.entity.EntityLiving
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.entity.decoration.EntityArmorStand
import net.minecraft.world.entity.decoration.EntityItemFrame
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.saveddata.maps.WorldMap.b
import org.bukkit.Location
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld
import org.bukkit.craftbukkit.v1_19_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * The superclass receives fixed false flags, and the handler is installed as soon as the object is
 * built.
 */
class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin):
    PacketHandler(plugin, player, false, false, false) {
    private val craftPlayer: CraftPlayer = player as CraftPlayer

    init {
        val channelDuplex: ChannelDuplexHandler = object : ChannelDuplexHandler() {
            @Throws(Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // creative slot updates carrying the plugin's tag are replaced with a fresh stack
                if (packet is PacketPlayInSetCreativeSlot) {
                    // pluginName is the same key that spawnNewItemFrame writes onto frame items,
                    // so items tagged there match this check.
                    if (packet.c().u()?.e(pluginName) == true) {
                        val item = ItemStack(Items.b)
                        // The slot from the original packet is kept, and only the item stack is
                        // swapped for a new one.
                        val newPacket = PacketPlayInSetCreativeSlot(packet.b(), item)
                        super.channelRead(channelHandlerContext, newPacket)
                        // Returning here means the original tagged packet never reaches later
                        // handlers.
                        return
                    }
                }
                super.channelRead(channelHandlerContext, packet)
            }

            @Throws(Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // sentPackets is keyed by the packet object, so only packets that went through
                // sendPacket are found here.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = packet.b()
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // Removing the entry means each recorded packet is checked once and the map
                    // does not keep growing. An id of 0 marks packets with no map, such as entity
                    // removals and holograms, and these always pass. For example, sendMapPacket(5,
                    // ...) records 5, and the packet is dropped if isExternal(5) is true.
                    val id: Int? = sentPackets.remove(packet)
                    if (id != null && id != 0) {
                        if (isExternal(id)) {
                            // prevent packet from being sent
                            return
                        }
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }

        // The safe-call chain gives null if any link is missing, and in that case no handler is
        // installed.
        val pipeline = craftPlayer.handle?.b?.b?.m?.pipeline()
        if (pipeline != null) {
            // A handler left under the same name is removed first, because Netty rejects duplicate
            // handler names.
            if (pipeline[pluginName] != null) {
                pipeline.remove(pluginName)
            }

            try {
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }
    override fun remove() {
        if (craftPlayer.handle.b == null) {
            return
        }
        val channel = craftPlayer.handle.b.b.m
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    /**
     * The packet is recorded before it is handed to the connection, so the write hook already
     * finds it.
     */
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        sentPackets[packet] = id
        craftPlayer.handle.b.a(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // The region 0, 0, 128, 128 covers the whole map canvas.
        val mapPacket = PacketPlayOutMap(mapId, 3.toByte(), true, null, b(0, 0, 128, 128, mapData))
        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.qc)
        item.v().a("map", mapId)
        item.v().a(pluginName, true)

        val frameType = if (boardFrame.glow) EntityTypes.K else EntityTypes.U
        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        // The frame is only built to produce packets, and this code never adds it to the world.
        val frame = EntityItemFrame(frameType, (player.world as CraftWorld).handle as net.minecraft.world.level.World, position, direction)

        frame.j(boardFrame.invisible)
        frame.a(boardFrame.rotation)
        frame.setItem(item, false, false)

        // Both packets carry mapId, so the write hook checks them against isExternal.
        sendPacket(PacketPlayOutSpawnEntity(frame, frame.cw().d()), mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.ae(), frame.ai(), true), mapId)

        // This returns the same value that the metadata packet used, so callers can later pass it
        // to removeEntities.
        return frame.ae()
    }

    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities), 0)
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent: IChatBaseComponent = IChatBaseComponent.b(text)
        val stand = EntityArmorStand(((player.world as CraftWorld)).handle as net.minecraft.world.level.World, location.x, location.y, location.z)
        stand.e(true)
        stand.b(chatComponent)
        stand.n(true)
        stand.j(true)
        val packet = PacketPlayOutSpawnEntity(stand as EntityLiving)
        val packetMeta = PacketPlayOutEntityMetadata(stand.ae(), stand.ai(), false)
        sendPacket(packet)
        sendPacket(packetMeta)
        return stand.ae()
    }

    override fun getSkinTextureString(): String? {
        // Only the first "textures" property is returned, and null comes back when the profile has
        // none.
        val profile: GameProfile = craftPlayer.handle.fz()
        if (profile.properties != null && profile.properties.containsKey("textures")) {
            val property: Property = profile.properties["textures"].iterator().next()
            return property.value
        }
        return null
    }
}
