/*
 * Hooks a Netty duplex handler into one player's connection pipeline and sends that player
 * client-only map, item-frame and armor-stand packets built from server entity classes. Each
 * packet this class sends goes through sendPacket, which records it in sentPackets with a map id
 * before sending. The write hook checks that record: it drops recorded packets whose id isExternal
 * reports, and passes ids from map packets it did not record to addExternalMap. Incoming
 * creative-slot packets whose item carries the pluginName tag have that item replaced with stone.
 * The constructor installs the handler, and remove takes it out again.
 */
package com.fennorex.utility.nms.v1_16_R3

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.util.NoSuchElementException
import net.minecraft.server.v1_16_R3.BlockPosition
import net.minecraft.server.v1_16_R3.ChatMessage
import net.minecraft.server.v1_16_R3.EntityArmorStand
import net.minecraft.server.v1_16_R3.EntityItemFrame
import net.minecraft.server.v1_16_R3.EnumDirection
import net.minecraft.server.v1_16_R3.ItemStack
import net.minecraft.server.v1_16_R3.Items
import net.minecraft.server.v1_16_R3.Packet
import net.minecraft.server.v1_16_R3.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_16_R3.PacketPlayOutMap
import net.minecraft.server.v1_16_R3.PacketPlayOutRespawn
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld
import org.bukkit.craftbukkit.v1_16_R3.block.CraftBlock
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(
    val player: Player,
    val plugin: JavaPlugin
) : PacketHandler(plugin, player, false, false, false) {

    private val craftPlayer = player as CraftPlayer // craft player instance

    /**
     * The reflected field is made accessible once per instance, and getMapId reads it as an int
     * from every unrecorded map packet.
     */
    private val mapIdField =
        PacketPlayOutMap::class.java.getDeclaredField("a").apply {
            this.isAccessible = true
        }

    /**
     * setItem overwrites this field, so the server sees the replacement item instead of the one
     * the client sent.
     */
    private val packetItem =
        PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply {
            this.isAccessible = true
        }


    init {
        val channelDuplex = object : ChannelDuplexHandler() {
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {


                // replace board map items taken via creative mode with plain stone
                if (packet is PacketPlayInSetCreativeSlot) {
                    // The safe call and the comparison with true make an item with no tag count as
                    // untagged, so its packet is left alone.
                    if (packet.itemStack.tag?.hasKey(pluginName) == true) {
                        val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, item)
                    }
                }


                // Every incoming packet is forwarded, whether or not its item was replaced.
                super.channelRead(channelHandlerContext, packet)

            }

            override fun write(
                channelHandlerContext: ChannelHandlerContext,
                packet: Any,
                channelPromise: ChannelPromise
            ) {
                // Only packets that did not come through sendPacket reach this branch.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        val id = getMapId(packet)
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                } else sentPackets.remove(packet).let { id ->
                    if (id == null || id == 0) {
                    } else if (isExternal(id)) {
                        // Returning before super.write drops the packet. A null or 0 id never
                        // takes this path, so packets sent with the default id of 0, such as
                        // holograms and entity destroys, are always written.
                        return
                    }

                }


                super.write(channelHandlerContext, packet, channelPromise)
            }
        }


        // Each link in the chain is null-checked, so a player with no live connection gets no
        // handler.
        craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()?.let {
            // A handler left under the same name is removed first, because addBefore fails when
            // the name is already taken.
            if (it.get(pluginName) != null) it.remove(pluginName)
            try {
                it.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                // If the pipeline has no "packet_handler" entry, the handler goes at the head of
                // the pipeline instead.
                it.addFirst(pluginName, channelDuplex)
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
        // A player without a connection has no pipeline to clean up.
        if ((player as CraftPlayer).handle.playerConnection == null) return
        val channel = craftPlayer.handle.playerConnection.networkManager.channel
        if (channel.pipeline().get(pluginName) != null) {
            channel.pipeline().remove(pluginName)
        }
    }

    private fun sendPacket(packet: Packet<*>, id: Int = 0) {

        // The packet is recorded before it is sent, so the write hook finds it in sentPackets when
        // it arrives.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        val mapPacket = PacketPlayOutMap(mapId,
            3,
            false,
            true,
            emptyList(),
            mapData,
            0,
            0,
            128,
            128)

        // Tagging the packet with mapId lets the write hook check that id with isExternal.
        sendPacket(mapPacket, mapId)

    }

    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {
        val item = ItemStack(Items.FILLED_MAP);
        item.apply {
            // The pluginName flag is the same tag channelRead checks, so a creative player who
            // grabs this map receives stone.
            orCreateTag.setInt("map", mapId)
            orCreateTag.setBoolean(pluginName, true)
        }

        val position = BlockPosition(
            boardFrame.location.x,
            boardFrame.location.y,
            boardFrame.location.z
        )

        val direction: EnumDirection = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())


        // The entity is only a template for the two packets below and is not added to the world
        // here.
        val frame = EntityItemFrame(
            (player.world as CraftWorld).handle,
            position,
            direction
        ).apply {
            this.setInvisible(boardFrame.invisible)
            this.rotation = boardFrame.rotation
            this.setItem(item, false, false)

        }
        sendPacket(
            PacketPlayOutSpawnEntity(
                frame,
                frame.direction.c()
            ), mapId
        )

        // The metadata packet carries the invisibility, rotation and map item set above, which the
        // spawn packet does not include.
        sendPacket(
            PacketPlayOutEntityMetadata(
                frame.id,
                frame.dataWatcher,
                true

            ), mapId

        )

        // Callers keep this id so they can later pass it to removeEntities.
        return frame.id
    }

    override fun removeEntities(vararg entities: Int) {
        // No id is given, so the default of 0 is recorded and this packet always passes the write
        // hook.
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    override fun spawnHologram(text: String, location: Location): Int {
        val chatComponent = ChatMessage(text)
        val armorStand =
            EntityArmorStand((player.world as CraftWorld).handle, location.x, location.y, location.z).apply {
                noGravity = true
                customName = chatComponent
                customNameVisible = true

                // The stand itself is invisible, so the client shows only the custom name as
                // floating text.
                isInvisible = true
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
            // Only the first value under "textures" is returned, and null comes back when the
            // profile has none.
            val property = profile.properties["textures"].iterator().next()
            return property.value
        } else {
            return null
        }

    }

}
