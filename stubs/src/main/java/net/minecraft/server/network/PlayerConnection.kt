// Stand-in for Minecraft's net.minecraft.server.network.PlayerConnection (1.17+): sends packets down the player's channel.
package net.minecraft.server.network

import net.minecraft.network.NetworkManager
import net.minecraft.network.protocol.Packet

class PlayerConnection(networkManager: NetworkManager) {
    @JvmField val a = networkManager // 1.17, 1.18
    @JvmField val b = networkManager // 1.19

    /** Writes [packet] into the channel, through every handler to "packet_handler". */
    fun a(packet: Packet<*>) = b.send(packet)
    fun sendPacket(packet: Packet<*>) = a(packet)
}
