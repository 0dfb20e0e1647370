/*
 * Hooks a Netty handler into one player's connection pipeline and sends client-only map, item
 * frame and armor stand packets for the v1_9_R2 server. Each packet sent through sendPacket is
 * recorded in sentPackets with a map id, so the hook can tell its own packets from others. For map
 * packets it did not send, the hook passes the id to addExternalMap, and respawn packets trigger
 * onRespawnPacket. Its own packets whose id isExternal are dropped. Incoming creative slot packets
 * whose item carries a tag keyed by pluginName get their item replaced. The hook is installed in
 * the constructor and taken out by remove.
 */
package com.fennorex.utility.nms.v1_9_R2

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_9_R2.BlockPosition
import net.minecraft.server.v1_9_R2.EntityArmorStand
import net.minecraft.server.v1_9_R2.EntityItemFrame
import net.minecraft.server.v1_9_R2.ItemStack
import net.minecraft.server.v1_9_R2.Items
import net.minecraft.server.v1_9_R2.NBTTagCompound
import net.minecraft.server.v1_9_R2.Packet
import net.minecraft.server.v1_9_R2.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_9_R2.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_9_R2.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_9_R2.PacketPlayOutMap
import net.minecraft.server.v1_9_R2.PacketPlayOutRespawn
import net.minecraft.server.v1_9_R2.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_9_R2.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_9_R2.CraftWorld
import org.bukkit.craftbukkit.v1_9_R2.block.CraftBlock
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(val player: Player, val plugin: JavaPlugin, bungee: Boolean) :
        PacketHandler(plugin, player, true, true, bungee) {
    private val craftPlayer = player as CraftPlayer
    /**
     * Reads field a by reflection; setting it accessible once per instance leaves getMapId with
     * only a getInt call.
     */
    private val mapIdField: Field = PacketPlayOutMap::class.java.getDeclaredField("a").apply { this.isAccessible = true }
    /**
     * Field b holds the item the client sent; setItem overwrites it.
     */
    private val packetItem: Field = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply { isAccessible = true }


    private fun getMapId(packet: PacketPlayOutMap): Int {
        return mapIdField.getInt(packet)
    }

    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) {
        packetItem.set(packet, item)
    }

    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                // Plugin-tagged board maps taken in creative mode are swapped for stone
                if (packet is PacketPlayInSetCreativeSlot) {
                    val itemStack = packet.itemStack
                    // The ?. on itemStack and the tag check let items without NBT pass unchanged;
                    // only whether the key exists is tested, not its value.
                    if (itemStack?.tag != null && itemStack.tag.hasKey(pluginName)) {
                        val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, item)
                    }
                }
                // Called in every case, so the server still handles the slot change, with stone in
                // place of a tagged item.
                super.channelRead(channelHandlerContext, packet)
            }

            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                // A packet missing from sentPackets was not sent through sendPacket, so only such
                // packets are inspected here.
                if (!sentPackets.containsKey(packet)) {
                    when (packet) {
                        is PacketPlayOutMap -> {
                            addExternalMap(getMapId(packet))
                        }

                        is PacketPlayOutRespawn -> {
                            onRespawnPacket()
                        }
                    }
                } else {
                    // Own packets for maps that are now used externally are dropped
                    val id = sentPackets.remove(packet)
                    // remove both looks up and clears the entry, so each recorded packet is
                    // checked once. Id 0, the sendPacket default, is never dropped. Example:
                    // sendMapPacket(5, data) records 5, and if isExternal(5) holds by write time,
                    // the method returns here without calling super.write.
                    if (id != null && id != 0 && isExternal(id)) {
                        return
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }
        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()
        if (pipeline != null) {
            // Clearing an existing handler with this name first stops Netty from rejecting a
            // duplicate name.
            if (pipeline.get(pluginName) != null)
                pipeline.remove(pluginName)
            try {
                // If no handler named packet_handler exists, Netty throws NoSuchElementException,
                // and the hook goes to the head of the pipeline instead.
                pipeline.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                pipeline.addFirst(pluginName, channelDuplex)
            }
        }
    }

    override fun remove() {
        // Does nothing once the connection is gone. Otherwise the handler is removed by name only
        // if present, because pipeline.remove(name) throws when the name is absent.
        if ((player as CraftPlayer).handle.playerConnection != null)
            (player as CraftPlayer).handle.playerConnection.networkManager.channel.let {
                if (it.pipeline().get(pluginName) != null) {
                    it.pipeline().remove(pluginName)
                }
            }
    }

    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // Recorded before sending, so write finds the entry when the packet reaches the pipeline.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(mapId, 3.toByte(), false, emptyList(), mapData, 0, 0, 128, 128)
        // Recorded under mapId, so this data is withheld if that id is external when written.
        sendPacket(mapPacket, mapId)
    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        // The pluginName tag key is the one channelRead checks, so this map cannot be kept through
        // creative mode.
        val item = ItemStack(Items.FILLED_MAP).apply {
            this.setData(mapId)
            val tag = NBTTagCompound()
            tag.setBoolean(pluginName, true)
            this.tag = tag
        }
        // The frame is only used to build packets and is not added to the world in this method.
        val frame = EntityItemFrame(
                (player.world as CraftWorld).handle,
                BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z),
                CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit()))
        frame.c(true)
        frame.setRotation(boardFrame.rotation)
        frame.setItem(item)
        // Both packets carry mapId, so they are withheld together with the map data. The !! throws
        // if the frame has no direction.
        sendPacket(PacketPlayOutSpawnEntity(frame, 71, frame.direction!!.get2DRotationValue(),
                frame.blockPosition), mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true), mapId)
        // The entity id is what callers later pass to removeEntities.
        return frame.id
    }

    override fun removeEntities(vararg entities: Int) {
        // Recorded with id 0, so write never drops it.
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    override fun spawnHologram(text: String, location: Location): Int {
        // The armor stand is invisible and has no gravity, so only its visible custom name shows,
        // as floating text.
        val armorStand = EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z).apply {
            setGravity(false)
            customName = text
            setCustomNameVisible(true)
            setInvisible(true)
        }
        val packet = PacketPlayOutSpawnEntityLiving(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.id, armorStand.dataWatcher, false)
        sendPacket(packet)
        sendPacket(packetMeta)
        return armorStand.id
    }

    override fun getSkinTextureString(): String? {
        val profile = craftPlayer.handle.profile
        if (profile.properties.containsKey("textures")) {
            // The containsKey check keeps iterator().next() from throwing. When several textures
            // properties exist, only the first is used.
            val property = profile.properties["textures"].iterator().next()
            return property.value
        } else {
            return null
        }
    }
}
