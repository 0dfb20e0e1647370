/*
 * Hooks a Netty handler into one player's connection so the plugin can send client-only map, item
 * frame and hologram packets and filter the traffic around them. Packets sent through sendPacket
 * are recorded in the inherited sentPackets map with a map id; the write hook removes that entry
 * and drops the packet when the id is nonzero and isExternal reports it. Map packets from
 * elsewhere are passed to addExternalMap, respawn packets trigger onRespawnPacket, and incoming
 * creative-slot items carrying the plugin's tag become stone. The handler is installed at
 * construction and taken out by remove.
 */
package com.fennorex.utility.nms.v1_8_R3

import com.fennorex.board.display.IBoardFrame
import com.fennorex.utility.nms.PacketHandler
import com.mojang.authlib.GameProfile
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.lang.reflect.Field
import java.util.NoSuchElementException
import net.minecraft.server.v1_8_R3.EntityArmorStand
import net.minecraft.server.v1_8_R3.EntityItemFrame
import net.minecraft.server.v1_8_R3.ItemStack
import net.minecraft.server.v1_8_R3.Items
import net.minecraft.server.v1_8_R3.NBTTagCompound
import net.minecraft.server.v1_8_R3.Packet
import net.minecraft.server.v1_8_R3.PacketPlayInSetCreativeSlot
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityMetadata
import net.minecraft.server.v1_8_R3.PacketPlayOutMap
import net.minecraft.server.v1_8_R3.PacketPlayOutRespawn
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntity
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntityLiving
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld
import org.bukkit.craftbukkit.v1_8_R3.block.CraftBlock
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PacketHandlerImplementation(
    val player: Player,
    val plugin: JavaPlugin,
    bungee: Boolean
) : PacketHandler(plugin, player, true, true, bungee) {

    /**
     * The cast throws ClassCastException if the player is not a CraftPlayer, so construction fails
     * early.
     */
    private val craftPlayer: CraftPlayer = player as CraftPlayer
    private val mapIdField: Field = PacketPlayOutMap::class.java.getDeclaredField("a")
    private val packetItem: Field = PacketPlayInSetCreativeSlot::class.java.getDeclaredField("b")



    /**
     * Both reflected fields are private in the packet classes, so they must be made accessible
     * before getMapId or setItem run.
     */
    init {
        mapIdField.isAccessible = true
        packetItem.isAccessible = true

        val channelDuplex = object : ChannelDuplexHandler() {
            
            @Throws(Exception::class)
            override fun channelRead(channelHandlerContext: ChannelHandlerContext, packet: Any) {

                // Replace creative-slot items carrying this plugin's tag with plain stone
                if (packet is PacketPlayInSetCreativeSlot) {
                    // Reading the tag this way covers packets with no item or an item without NBT,
                    // which both yield null and skip the swap.
                    val tag = packet.itemStack?.tag
                    // Item frames spawned by spawnNewItemFrame put this same key on their map
                    // stack, so a player copying such an item in creative mode gets stone instead.
                    if (tag != null && tag.hasKey(pluginName)) {
                        val item = CraftItemStack.asNMSCopy(org.bukkit.inventory.ItemStack(Material.STONE))
                        setItem(packet, item)
                    }
                }

                // The packet, possibly with its item replaced, always continues down the pipeline.
                super.channelRead(channelHandlerContext, packet)
            }
            
            
            
            @Throws(Exception::class)
            override fun write(channelHandlerContext: ChannelHandlerContext, packet: Any, channelPromise: ChannelPromise) {
                
                // Only packets not created by sendPacket land here.
                if (!sentPackets.containsKey(packet)) {
                    if (packet is PacketPlayOutMap) {
                        
                        addExternalMap(getMapId(packet))
                        
                    } else if (packet is PacketPlayOutRespawn) {
                        onRespawnPacket()
                    }
                    
                } else {

                    // Packet is sent from this plugin, filter it to prevent overwriting of data
                    val id = sentPackets.remove(packet)
                    // An id of 0 is the default for entity-removal and hologram packets, so those
                    // always pass. For example, frame spawn packets sent with mapId 5 are dropped
                    // if isExternal(5) is true, meaning a map packet with id 5 was seen from
                    // elsewhere.
                    if (id != null && id != 0 && isExternal(id)) return
                }
 
                super.write(channelHandlerContext, packet, channelPromise)
            }
        }

        // If the player has no connection or channel yet, the handler is simply not installed.
        val channel = craftPlayer.handle?.playerConnection?.networkManager?.channel
        
        channel?.pipeline()?.let {
            // Netty rejects a second handler with the same name, so any earlier instance, such as
            // one from a previous handler for this player, is removed first.
            if (it.get(pluginName) != null) {
                it.remove(pluginName)
            }
            try {
                // addBefore throws NoSuchElementException when no handler is named
                // "packet_handler"; the fallback then puts this handler at the front instead.
                it.addBefore("packet_handler", pluginName, channelDuplex)
            } catch (ex: NoSuchElementException) {
                it.addFirst(pluginName, channelDuplex)
            }
        }
    }


    
    private fun getMapId(packet: PacketPlayOutMap): Int {
        // Reads the private int field "a" of the packet, which this code treats as its map id.
        return mapIdField.getInt(packet)
    }
    
    
    private fun setItem(packet: PacketPlayInSetCreativeSlot, item: ItemStack) {
        packetItem.set(packet, item)
    }
    
    
    
    override fun remove() {
        // A player without a connection has no pipeline left to clean up.
        if ((player as CraftPlayer).handle.playerConnection == null) return
        
        val channel = player.handle.playerConnection.networkManager.channel
        if (channel.pipeline()[pluginName] != null) {
            channel.pipeline().remove(pluginName)
        }
    }
    
    
    
    private fun sendPacket(packet: Packet<*>, id: Int = 0) {
        // The entry must exist before sending, since the write hook may run at once and looks the
        // packet up by identity.
        sentPackets[packet] = id
        craftPlayer.handle.playerConnection.sendPacket(packet)
    }
    
    
    /**
     * Sends a map data packet to the player
     *
     * @param mapId the id of the map
     * @param mapData the byte[] data of the map
     */
    override fun sendMapPacket(mapId: Int, mapData: ByteArray) {
        // Builds the packet with no icons and the 0, 0, 128, 128 region arguments, so mapData is
        // sent as one region starting at the origin.
        val mapPacket = PacketPlayOutMap(mapId, 3.toByte(), emptyList(), mapData, 0, 0, 128, 128)
        sendPacket(mapPacket, mapId)
    }
    
    /**
     * Spawns an item frame client sided
     *
     * @return id of new item frame spawned
     */
    override fun spawnNewItemFrame(boardFrame: IBoardFrame, mapId: Int): Int {

        val location  = boardFrame.location
        val direction = CraftBlock.blockFaceToNotch(boardFrame.direction.toBukkit())
        val stack = ItemStack(Items.FILLED_MAP)
        // For a filled map the item data value selects which map it shows.
        stack.setData(mapId)
        val compound = NBTTagCompound()
        compound.setBoolean(pluginName, true)
        stack.tag = compound
        val world = player.world as CraftWorld
        val frame = EntityItemFrame(world.handle)
        
        frame.item = stack
        frame.setLocation(location.x, location.y, location.z, 0f, 0f)
        frame.setDirection(direction)
        frame.rotation = boardFrame.rotation
        
        sendPacket(PacketPlayOutSpawnEntity(frame, 71, frame.direction.b()), mapId)
        sendPacket(PacketPlayOutEntityMetadata(frame.id, frame.dataWatcher, true), mapId)
        
        // The returned entity id is what callers later pass to removeEntities.
        return frame.id
    }

    /**
     * Removes entities client sided with given ids
     *
     * @param entities ids of entities
     */
    override fun removeEntities(vararg entities: Int) {
        sendPacket(PacketPlayOutEntityDestroy(*entities))
    }

    /**
     * Spawns a floating hologram
     *
     * @param text the text shown above it
     * @param location location of where it should be spawned
     */
    override fun spawnHologram(text: String, location: Location): Int {
        val world = player.world as CraftWorld
        
        val stand = EntityArmorStand(world.handle, location.x, location.y, location.z).apply {
            setGravity(false)
            customName = text
            setCustomNameVisible(true)
            isInvisible = true
        }
        val packet = PacketPlayOutSpawnEntityLiving(stand)
        val packetMeta = PacketPlayOutEntityMetadata(stand.id, stand.dataWatcher, false)
        
        sendPacket(packet)
        sendPacket(packetMeta)
        
        return stand.id
    }

    /**
     * Returns the value of the player's skin texture property
     */
    override fun getSkinTextureString(): String? {
        val profile: GameProfile = craftPlayer.handle.profile

        return if (profile.properties.containsKey("textures")) {
            // For a multimap, containsKey guarantees at least one value, so first() cannot throw
            // here.
            profile.properties["textures"].first().value
        } else null
    }
}
