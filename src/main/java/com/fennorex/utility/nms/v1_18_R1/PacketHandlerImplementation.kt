/*
 * Hooks a player's Netty connection to filter incoming creative-mode inventory items and to decide
 * which outgoing packets go out, and builds map, item-frame, hologram and entity-destroy packets
 * that exist only on that client. Packets sent through sendPacket are recorded in sentPackets with
 * a map id. The write hook removes that record and drops the packet when the id is non-zero and
 * marked external, while map packets from any other source mark their id external. Construction
 * installs the hook and remove() takes it out, both under the name pluginName.
 */
package com.fennorex.utility.nms.v1_18_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.util.NoSuchElementException
import net.minecraft.core.BlockPosition
import net.minecraft.network.chat.ChatComponentText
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
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld
import org.bukkit.craftbukkit.v1_18_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin) : PacketHandler(plugin, player, false, false, false) {

    /**
     * The cast throws if the player is not a CraftPlayer; it is done once so every later method
     * can reach the server-side handle.
     */
    private val craftPlayer: CraftPlayer = player as CraftPlayer

    init {
        // Handler for incoming and outgoing packets of this player
        val channelDuplex = object : ChannelDuplexHandler() {

            // Replace items carrying the plugin's tag when a creative-mode player sets an inventory slot
            @Throws(java.lang.Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {

                if (packet is PacketPlayInSetCreativeSlot) {
                    // When this check on the incoming item passes for pluginName, the packet is
                    // rebuilt keeping packet.b() but with a fresh ItemStack, so the original item
                    // never reaches the server.
                    if (packet.c().s()?.e(pluginName) == true) {

                        val itemStack = ItemStack(Items.b)
                        val newPacket = PacketPlayInSetCreativeSlot(packet.b(), itemStack)
                        super.channelRead(channelHandlerContext, newPacket)
                    } else {
                        super.channelRead(channelHandlerContext, packet)
                    }
                } else {
                    super.channelRead(channelHandlerContext, packet)
                }
            }

            // Track map packets not sent by this handler and drop own packets for external maps
            @Throws(java.lang.Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // Packets absent from sentPackets did not come from sendPacket, so their map ids
                // are recorded as external.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = packet.b()
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else {
                    // remove() both returns the recorded id and clears the entry. Id 0 is never
                    // dropped, so holograms and entity destroys always pass. Example: the server
                    // sends map 5, then sendMapPacket(5, …) runs; isExternal(5) is true, so the
                    // write is skipped.
                    if (sentPackets.remove(packet).let { id -> id != null && id != 0 && isExternal(id) }) {
                        return  // map id is used externally, don't write
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }

        // Each safe call makes the pipeline null if any link in the chain is null, and then
        // nothing is injected.
        val pipeline = (craftPlayer.handle?.b?.a?.k)?.pipeline()

        // Inject listener into pipeline
        pipeline?.let {
            // Netty rejects a duplicate handler name with IllegalArgumentException, so any earlier
            // handler with this name is removed first.
            if (pipeline[pluginName] != null) {
                pipeline.remove(pluginName)
            }

            try {
                // Sitting before "packet_handler" means reads reach this handler first and writes
                // reach it after that handler. If no handler has that name, Netty throws
                // NoSuchElementException, and the fallback adds the handler at the head.
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    override fun remove() {
        // When the connection field is null, there is no pipeline to clean up.
        if ((player as CraftPlayer).handle.b == null) {
            return
        }

        val channel = (player as CraftPlayer).handle.b.a.k

        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // The packet is recorded before it is sent, so the write hook can find it. The default id
        // 0 marks it as never droppable.
        sentPackets[packet] = id
        craftPlayer.handle.b.a(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // The whole mapData array is sent as a 128 by 128 area starting at 0,0, and the packet is
        // recorded under mapId.
        sendPacket(PacketPlayOutMap(mapId, 3.toByte(), true, null, WorldMap.b(0, 0, 128, 128, mapData)), mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.pp)
        // The item's tag gets "map" set to mapId and a pluginName entry set to true.
        item.t().a("map", mapId)
        item.t().a(pluginName, true)

        // The frame's entity type depends only on boardFrame.glow.
        val frameType = if (boardFrame.glow) EntityTypes.H else EntityTypes.R
        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())

        val frame = EntityItemFrame(frameType, (player.world as CraftWorld).handle, position, direction)
        frame.j(boardFrame.invisible)
        frame.a(boardFrame.rotation)
        frame.setItem(item, false, false)

        // The frame is only sent as packets; this code never adds it to the world. Both packets
        // carry mapId, so they are dropped once that map becomes external.
        sendPacket(PacketPlayOutSpawnEntity(frame, frame.ct().b()), mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.ae(), frame.ai(), true), mapId)

        // The returned entity id is what removeEntities later needs.
        return frame.ae()
    }

    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities), 0)
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent = ChatComponentText(text)
        val armorStand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z)
        armorStand.e(true)
        armorStand.a(chatComponent)
        armorStand.n(true)
        armorStand.j(true)

        val spawnPacket = PacketPlayOutSpawnEntityLiving(armorStand)
        val metadataPacket = PacketPlayOutEntityMetadata(armorStand.ae(), armorStand.ai(), false)

        sendPacket(spawnPacket)
        sendPacket(metadataPacket)

        return armorStand.ae()
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.fp()
        if (profile.properties.containsKey("textures")) {
            // Only the first "textures" property is used. The method returns null when the profile
            // has none.
            val property = profile.properties["textures"].iterator().next()
            return property.value
        }
        return null
    }
}
