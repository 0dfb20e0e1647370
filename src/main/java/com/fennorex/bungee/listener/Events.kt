/*
 * Relays each player's current map over the ib:main plugin channel: incoming messages store the
 * map by player name, a server switch sends the stored value to the new server, and disconnect
 * drops the entry.
 */
package com.fennorex.bungee.listener

import com.fennorex.bungee.FennoRexBungee
import net.md_5.bungee.api.connection.Server
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.event.PluginMessageEvent
import net.md_5.bungee.api.event.ServerSwitchEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler
import com.google.common.io.ByteStreams
import java.util.concurrent.TimeUnit

class Events(private val plugin: FennoRexBungee) : Listener {

    @EventHandler
    fun onQuit(e: PlayerDisconnectEvent) {
        plugin.playerDataProvider.removePlayer(e.player.name)
    }

    @EventHandler
    fun onSwitch(e: ServerSwitchEvent) {
        val playerName = e.player.name
        // The value is read at switch time, so the delayed task sends that value even if it
        // changes later; getPlayer creates an entry if none exists.
        val currentMap = plugin.playerDataProvider.getPlayer(playerName).currentMap
        // Send the player's current map to the new server after a short delay
        plugin.proxy.scheduler.schedule(plugin, {
            val out = ByteStreams.newDataOutput()
            out.writeUTF(playerName)
            out.writeInt(currentMap)
            e.player.server.sendData("ib:main", out.toByteArray())
        }, 2, TimeUnit.SECONDS)
    }

    @EventHandler
    fun onMessage(e: PluginMessageEvent) {
        if (e.tag != "ib:main") return
        // Messages whose receiver is a backend server are skipped. The payload is a UTF name
        // followed by an int, the same layout onSwitch writes.
        if (e.receiver is Server) return
        val input = ByteStreams.newDataInput(e.data)
        val playerName = input.readUTF()
        val currentMap = input.readInt()
        val player = plugin.playerDataProvider.getPlayer(playerName)
        player.currentMap = currentMap
    }
}
