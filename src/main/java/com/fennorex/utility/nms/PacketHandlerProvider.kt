/*
 * Keeps one PacketHandler per player, built by PacketHandlerFactory on first request and reused
 * afterwards; every method is synchronized on the provider.
 */
package com.fennorex.utility.nms

import com.fennorex.FennoRex
import org.bukkit.entity.Player
import java.util.concurrent.ConcurrentHashMap

class PacketHandlerProvider(val plugin: FennoRex, freezeFix: Boolean) {

    private val factory = PacketHandlerFactory(plugin, freezeFix)
    var players = ConcurrentHashMap<Player, PacketHandler>()

    @Synchronized
    fun getHandler(player: Player): PacketHandler {
        // A null from the factory makes !! throw, so nothing is stored and the exception reaches
        // the caller.
        return players.computeIfAbsent(player){factory.generateHandler(player)!!}
    }

    @Synchronized
    fun removeAll(){
        players.values.forEach{it.remove()}
        players.clear()
    }

    @Synchronized
    fun removePlayer(player: Player){
        players.remove(player)
    }

    @Synchronized
    fun clearPlayer(player: Player){
        val handler = players[player]
        handler?.clear()
    }

}
