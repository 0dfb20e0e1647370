/*
 * Maps each Player to a PlayerData, with add, get and remove synchronized on the provider;
 * getPlayer creates missing entries, addPlayer replaces an existing entry without clearing it, and
 * removePlayer clears the entry it removes.
 */
package com.fennorex.data.player

import com.fennorex.FennoRex
import org.bukkit.entity.Player
import java.util.concurrent.ConcurrentHashMap

class PlayerDataProvider(private val plugin: FennoRex) {

    fun getPlayers(): Collection<PlayerData> {
        return playerData.values
    }

    private val playerData = ConcurrentHashMap<Player, PlayerData>()

    @Synchronized
    fun addPlayer(player: Player) {
        playerData[player] = createPlayer(player)
    }

    private fun createPlayer(player: Player) = PlayerData(plugin, player)

    @Synchronized
    fun removePlayer(player: Player) {
        playerData.remove(player)?.clear()
    }

    @Synchronized
    fun getPlayer(player: Player): PlayerData {
        return playerData.getOrPut(player) { createPlayer(player) }
    }
}
