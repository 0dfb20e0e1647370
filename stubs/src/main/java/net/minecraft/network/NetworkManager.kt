// Stand-in for Minecraft's net.minecraft.network.NetworkManager (1.17+): a player's connection as a real netty pipeline.
// Packets written to the channel pass every handler from the tail ("packet_handler") to the head, where "client"
// stands for the player's game: it keeps the item frames, maps and holograms it was sent and prints each packet.
// Packets the player sends enter at the head and end at "packet_handler".
package net.minecraft.network

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelOutboundHandlerAdapter
import io.netty.channel.ChannelPromise
import io.netty.channel.embedded.EmbeddedChannel
import net.minecraft.core.BlockPosition
import net.minecraft.core.EnumDirection
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata
import net.minecraft.network.protocol.game.PacketPlayOutMap
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity
import net.minecraft.network.syncher.DataWatcher
import net.minecraft.world.item.ItemStack

class NetworkManager(private val playerName: String) {
    /** An item frame the client shows: where, facing which way, holding which map, and how. */
    class Frame(val block: BlockPosition, val facing: EnumDirection, val glow: Boolean) {
        var mapId: Int? = null
        var rotation = 0
        var invisible = false
    }

    val frames = LinkedHashMap<Int, Frame>()
    val maps = HashMap<Int, ByteArray>()
    val holograms = LinkedHashMap<Int, String?>()
    private val hologramIds = HashSet<Int>()
    /** What reached the server's end: packets the player sent. */
    val received = ArrayList<Any>()

    @JvmField val k: Channel = EmbeddedChannel()
    @JvmField val m: Channel = k

    init {
        k.pipeline().addLast("client", object : ChannelOutboundHandlerAdapter() {
            override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
                synchronized(this@NetworkManager) { arrive(msg) }
                promise.setSuccess()
            }
        })
        k.pipeline().addLast("packet_handler", object : ChannelInboundHandlerAdapter() {
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) { synchronized(received) { received.add(msg) } }
        })
    }

    /** Writes a packet to the player, through the whole pipeline. */
    fun send(packet: Any) { synchronized(k) { k.writeAndFlush(packet) } }

    /** A packet from the player's game, through the whole pipeline. */
    fun receive(packet: Any) { synchronized(k) { k.pipeline().fireChannelRead(packet) } }

    private fun arrive(packet: Any) {
        when (packet) {
            is PacketPlayOutSpawnEntity -> if (packet.block != null) {
                frames[packet.id] = Frame(packet.block!!, packet.facing, packet.type == "glow_item_frame")
                println("[to $playerName] item frame ${packet.id} (${packet.type}) at ${packet.block!!.x} ${packet.block!!.y} ${packet.block!!.z} facing ${packet.facing.label}")
            } else {
                hologramIds.add(packet.id)
                println("[to $playerName] ${packet.type} ${packet.id} at ${packet.x} ${packet.y} ${packet.z}")
            }
            is PacketPlayOutEntityMetadata -> {
                val values = packet.values.filterIsInstance<DataWatcher.Item>().associate { it.name to it.value }
                frames[packet.id]?.let { frame ->
                    frame.mapId = (values["item"] as? ItemStack)?.mapId()
                    frame.rotation = values["rotation"] as? Int ?: 0
                    frame.invisible = values["invisible"] == true
                    println("[to $playerName] item frame ${packet.id} holds map ${frame.mapId}")
                }
                if (packet.id in hologramIds) {
                    holograms[packet.id] = values["customName"] as String?
                    println("[to $playerName] hologram ${packet.id}: ${values["customName"]}")
                }
            }
            is PacketPlayOutMap -> packet.patch?.let { patch ->
                val pixels = maps.getOrPut(packet.b()) { ByteArray(128 * 128) }
                for (row in 0 until patch.height) System.arraycopy(patch.colors, row * patch.width, pixels, (patch.y + row) * 128 + patch.x, patch.width)
                println("[to $playerName] map ${packet.b()}")
            }
            is PacketPlayOutEntityDestroy -> {
                packet.ids.forEach { frames.remove(it); holograms.remove(it); hologramIds.remove(it) }
                println("[to $playerName] entities removed: ${packet.ids.joinToString(" ")}")
            }
            is Packet<*> -> println("[to $playerName] ${packet.javaClass.simpleName}")
        }
    }
}
