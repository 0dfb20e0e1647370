package com.fennorex.utility

import com.fennorex.FennoRex
import com.google.common.io.ByteStreams
import org.bukkit.entity.Player
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * Server side of the bungee freeze fix: the proxy sends each player's map counter (name, then the
 * counter, -1 for none yet) when they reach this server, and the player's packet handler continues from it.
 */
class BungeeListener(private val plugin: FennoRex) : PluginMessageListener {

    init {
        plugin.server.messenger.registerIncomingPluginChannel(plugin, "ib:main", this)
    }

    override fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) {
        val input = ByteStreams.newDataInput(message)
        val target = plugin.server.getPlayerExact(input.readUTF()) ?: return
        plugin.packetHandlerProvider.getHandler(target).setBungeeReady(input.readInt())
    }
}
