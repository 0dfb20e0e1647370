/*
 * Hooks a Netty handler into one player's connection and sends that player client-only map,
 * item-frame and armor-stand packets for board displays. Packets sent through sendPacket are
 * recorded in sentPackets with a map id, so the outgoing hook can tell them from the server's own
 * traffic. Other map packets have their id passed to addExternalMap, and respawn packets call
 * onRespawnPacket. Incoming creative-slot items tagged with the pluginName key are swapped for
 * stone. The handler is installed in init and taken out by remove.
 */
package com.fennorex.utility.nms.v1_11_R1

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_11_R1.BlockPosition
import net.minecraft.server.v1_11_R1.EntityArmorStand
import net.minecraft.server.v1_11_R1.EntityItemFrame
import net.minecraft.server.v1_11_R1.Items
import net.minecraft.server.v1_11_R1.ItemStack
import net.minecraft.server.v1_11_R1.NBTTagCompound
import net.minecraft.server.v1_11_R1.Packet
import net.minecraft.server.v1_11_R1.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_11_R1.PacketPlayOutMap
import net.minecraft.server.v1_11_R1.PacketPlayOutRespawn
import net.minecraft.server.v1_11_R1.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_11_R1.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld
import org.bukkit.craftbukkit.v1_11_R1.block.CraftBlock
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation (val player: Player, val plugin: JavaPlugin) : PacketHandler(plugin, player, true, false, false) {

    private val craftPlayer = player as CraftPlayer
    /**
     * Both fields are found by reflection once per instance and made accessible; getDeclaredField
     * throws if a field name is absent.
     */
    private val mapIdField: Field = PacketPlayOutMap::class.java.getDeclaredField("a").apply { isAccessible = true }
    private val packetItem: Field = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b").apply { isAccessible = true }

    private fun getMapId(packet: PacketPlayOutMap) : Int {
        return mapIdField.getInt(packet)
    }

    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) {
        // The item is overwritten inside the packet itself, so every handler after this one sees
        // the replacement.
        return packetItem.set(packet, item)
    }

    init {
        val channelDuplexHandler = object : ChannelDuplexHandler() {
            // Creative-slot items carrying the plugin's tag are replaced with plain stone
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {
                if (packet is PacketPlayInSetCreativeSlot) {
                    val item = packet.itemStack
                    if (item != null) {
                        val tag = item.tag
                        // spawnNewItemFrame puts exactly this key on its map items, so only those
                        // copies are replaced; untagged items pass through unchanged.
                        if (tag != null && tag.hasKey(pluginName)) {

                            val stack = org.bukkit.inventory.ItemStack(Material.STONE)
                            val nmsItem = CraftItemStack.asNMSCopy(stack)
                            setItem(packet, nmsItem)
                        }
                    }
                }

                // Forwarding is unconditional, so the packet still reaches the server, with only
                // its item possibly changed.
                super.channelRead(channelHandlerContext, packet)
            }

            override fun write(channelHandlerContext : ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {

                // Entries are keyed by packet instance and removed on this first write, so the map
                // only holds packets not yet written. Id 0 is the default for packets not tied to
                // a map, such as entity removal or holograms, and always passes; a packet whose id
                // isExternal accepts is dropped by returning without calling super.write.
                if (sentPackets.containsKey(packet)) {
                    val id = sentPackets.remove(packet)
                    if (id != null && id != 0 && isExternal(id)) return
                } else {

                    // Only packets not sent through sendPacket reach here; a map packet for map 7
                    // from elsewhere calls addExternalMap(7).
                    if (packet is PacketPlayOutMap) {
                        val id = getMapId(packet)
                        addExternalMap(id)
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }

        // If any link in the chain is null, no handler is installed and no error is raised.
        val pipeline = craftPlayer.handle?.playerConnection?.networkManager?.channel?.pipeline()
        pipeline?.apply {

            // A handler left under the same name is removed first, because Netty rejects a
            // duplicate name in addBefore.
            if (get(pluginName) != null) {
                remove(pluginName)
            }
            try {
                // Sitting before "packet_handler" lets channelRead change incoming packets before
                // that handler gets them; when no handler has that name, Netty throws
                // NoSuchElementException and the handler goes to the head instead.
                addBefore("packet_handler", pluginName, channelDuplexHandler)
            } catch (e: NoSuchElementException) {
                addFirst(pluginName, channelDuplexHandler)
            }
        }
    }

    override fun remove() {
        val craftPlayer = player as CraftPlayer
        // Without a connection there is no pipeline to clean, so the method returns quietly.
        if (craftPlayer.handle.playerConnection == null) return
        craftPlayer.handle.playerConnection.networkManager.channel.apply {
            if (pipeline().get(pluginName) != null) {
                pipeline().remove(pluginName)
            }
        }
    }

    private fun sendPacket(packet : Packet<*>, id : Int = 0) {
        // The entry must exist before the write hook sees the packet, so it is stored before
        // sending.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }

    override fun sendMapPacket(mapId : Int, mapData: ByteArray) {
        // Sends a full 128 by 128 image starting at column 0, row 0.
        val mapPacket = PacketPlayOutMap(mapId, 3, false, emptyList(), mapData, 0, 0, 128, 128)
        sendPacket(mapPacket, mapId)
    }

    /**
     * The frame entity is not added to the world here; only its spawn and metadata packets go to
     * this player, and its id is returned for a later removeEntities call.
     */
    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int) : Int {
        val item = ItemStack(Items.FILLED_MAP)
        item.setData(mapId)
        val compound = NBTTagCompound()
        compound.setBoolean(pluginName, true)
        item.tag = compound

        val position = BlockPosition(boardFrame.location.x, boardFrame.location.y, boardFrame.location.z)

        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())

        val world = player.world as CraftWorld
        val frame = EntityItemFrame(world.handle, position, direction)
        frame.setSilent(true)
        frame.setRotation(boardFrame.rotation)
        frame.setItem(item)

        sendPacket(PacketPlayOutSpawnEntity(frame, 71, frame.direction!!.get2DRotationValue(), frame.blockPosition), mapId) // 71 is the item frame object type
        // Both packets carry mapId, so the write hook's isExternal check applies to them.
        sendPacket(PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true), mapId)

        return frame.id

    }

    override fun removeEntities(vararg entities: Int) {
        val packet = PacketPlayOutEntityDestroy(*entities)
        // Sent with id 0, so the write hook never drops it.
        sendPacket(packet)
    }

    /**
     * An invisible, gravity-free armor stand shows only its visible custom name; both packets use
     * id 0 and always pass the write hook.
     */
    override fun spawnHologram(text: String, location: Location) : Int {

        val world = player.world as CraftWorld
        val armorStand = EntityArmorStand(world.handle, location.x, location.y, location.z)
        armorStand.setNoGravity(true)
        armorStand.setCustomName(text)
        armorStand.setCustomNameVisible(true)
        armorStand.setInvisible(true)

        val packet = PacketPlayOutSpawnEntityLiving(armorStand)
        val packetMeta = PacketPlayOutEntityMetadata(armorStand.id, armorStand.dataWatcher, false)

        sendPacket(packet)
        sendPacket(packetMeta)

        return armorStand.id
    }

    override fun getSkinTextureString() : String? {
        val profile = craftPlayer.handle.profile
        if (profile.properties.containsKey("textures")) {
            // Only the first "textures" value is returned; a profile without that key yields null.
            val property = profile.properties.get("textures").iterator().next()
            return property.value
        }
        return null
    }
}
