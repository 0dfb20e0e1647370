/*
 * Hooks a Netty handler into one player's connection and sends that player entities and maps that
 * exist only on the client. The handler blocks inbound creative-slot packets whose item carries
 * the plugin's tag, and inspects outbound packets. Packets sent through sendPacket are recorded in
 * sentPackets together with their map id. The write hook uses that record to tell the plugin's own
 * packets from the server's: a server map packet marks its id external, and the plugin's later
 * packets for that id are dropped. remove() detaches the handler.
 */
package com.fennorex.utility.nms.v1_17_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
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
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld
import org.bukkit.craftbukkit.v1_17_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(private val player: Player, private val plugin: JavaPlugin) : PacketHandler(plugin, player, false, false, false) {

    /**
     * The cast requires the Bukkit player to be CraftBukkit's implementation.
     */
    private val craftPlayer = player as CraftPlayer

    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            @Suppress("unchecked_cast") override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {

                // Creative players must not obtain the plugin's own map items
                if (packet is PacketPlayInSetCreativeSlot) {
                    // The tag is the pluginName boolean set in spawnNewItemFrame, so map items
                    // taken from the plugin's frames are replaced with a new ItemStack of Items.b
                    // before the server sees them.
                    if (packet.itemStack.tag?.hasKey(pluginName) == true) {
                        val item = ItemStack(Items.b)
                        val newPacket = PacketPlayInSetCreativeSlot(packet.b(), item)
                        super.channelRead(channelHandlerContext, newPacket)
                        return
                    }
                }

                super.channelRead(channelHandlerContext, packet)
            }

            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {

                // A packet missing from sentPackets was written by the server itself, not by
                // sendPacket.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = packet.b()
                        // Any map packet from the server claims its id, so the plugin's own
                        // traffic for that id stops from now on.
                        addExternalMap(id)
                    }
                    else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                }
                else {
                    // Own packets for maps that became external are dropped
                    val id = sentPackets.remove(packet)
                    // Id 0 is sendPacket's default for packets not tied to a map, such as
                    // holograms and entity destroys, so those are always written.
                    if (id!= null && id != 0 && isExternal(id)) return
                }
                super.write(channelHandlerContext,packet,channelPromise)
            }
        }

        // If any link in this chain is null, no handler is installed.
        craftPlayer.handle?.b?.a?.k?.pipeline()?.apply {
            // Netty rejects a duplicate handler name, so a leftover handler from an earlier
            // instance is removed first.
            if (get(pluginName) != null) remove(pluginName)
            try {
                // Placed before "packet_handler", inbound packets reach this handler before that
                // entry; if that entry is absent, Netty throws NoSuchElementException and the
                // handler goes first in the pipeline instead.
                addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex : NoSuchElementException) {
                addFirst(pluginName,channelDuplex)
            }
        }
    }

    fun getPlayer() = player
    fun getPlugin() = plugin

    override fun remove() {
        // With handle.b null there is no channel to detach from.
        if (craftPlayer.handle.b == null) return
        val channel = craftPlayer.handle.b.a.k
        if (channel.pipeline().get(pluginName) != null) channel.pipeline().remove(pluginName)
    }

    private fun sendPacket(packet : Packet<*>, id: Int = 0) {
        // The packet is recorded before sending so that the write hook finds it.
        sentPackets[packet] = id
        craftPlayer.handle.b.sendPacket(packet)
    }

    override fun sendMapPacket(mapId : Int, mapData : ByteArray) {
        val mapPacket = PacketPlayOutMap(mapId,3, true,null, WorldMap.b(0,0,128,128,mapData))
        sendPacket(mapPacket,mapId)
    }

    override fun spawnNewItemFrame(boardFrame : IBoardFrame, mapId : Int) : Int {

        // The "map" entry points the item at mapId, and the pluginName flag is what channelRead
        // checks for.
        val item = ItemStack(Items.pp).apply { orCreateTag.apply {
            setInt("map",mapId)
            setBoolean(pluginName,true)
        }
        }
        // The entity type is chosen by the frame's glow flag.
        val frameType = if (boardFrame.getGlow()) EntityTypes.H else EntityTypes.R
        val position = BlockPosition(boardFrame.getLocation().x,boardFrame.getLocation().y, boardFrame.getLocation().z)
        val direction = CraftBlock.blockFaceToNotch(boardFrame.getDirection().toBukkit())
        val frame = EntityItemFrame(frameType,(player.world as CraftWorld).handle,position,direction).apply {
            setInvisible(boardFrame.getInvisible())
            rotation = boardFrame.getRotation()
            setItem(item,false,false)
        }
        // Both packets carry mapId, so the frame is withheld once that map becomes external. The
        // returned id is what removeEntities later destroys.
        sendPacket(PacketPlayOutSpawnEntity(frame, frame.direction.b()),mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true),mapId)
        return frame.id
    }

    override fun removeEntities(vararg entities : Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    override fun spawnHologram(text: String, location: Location) : Int {
        val chatComponent : IChatBaseComponent = ChatComponentText(text)
        // The stand is invisible and has no gravity, with its name always shown, so only the text
        // appears.
        val armorStand = EntityArmorStand((player.world as CraftWorld).handle,location.x,location.y,location.z).apply {
            setNoGravity(true)
            customName = chatComponent
            setCustomNameVisible(true)
            setInvisible(true)
        }
        val packet = PacketPlayOutSpawnEntityLiving(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.id, armorStand.dataWatcher, false)
        sendPacket(packet)
        sendPacket(packetMeta)
        return armorStand.id
    }

    override fun getSkinTextureString() : String? {
        val profile = craftPlayer.handle.profile
        if (profile.properties.containsKey("textures")) {
            // A Guava multimap key is present only with at least one value, so next() finds one.
            val property = profile.properties.get("textures").iterator().next()
            return property.value
        }
        else return null
    }
}
