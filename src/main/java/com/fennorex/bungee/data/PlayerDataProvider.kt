/*
 * Keeps one PlayerDataImplementation per player name, creating it on first lookup and dropping it
 * on removal; both operations are synchronized on the provider instance.
 */
package com.fennorex.bungee.data

import com.fennorex.bungee.FennoRexBungee
import java.util.concurrent.ConcurrentHashMap

class PlayerDataProvider(private val plugin: FennoRexBungee) {

    private val playerDataImplementations = ConcurrentHashMap<String, PlayerDataImplementation>()

    @Synchronized
    fun removePlayer(name: String) {
        playerDataImplementations.remove(name)
    }

    @Synchronized
    fun getPlayer(name: String): PlayerDataImplementation {
        return playerDataImplementations.computeIfAbsent(name) { PlayerDataImplementation(name) }
    }
}
