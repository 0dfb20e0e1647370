package com.fennorex.bungee

import com.fennorex.bungee.data.PlayerDataProvider
import com.fennorex.bungee.listener.Events
import net.md_5.bungee.api.plugin.Plugin

/**
 * Proxy side of the bungee freeze fix: keeps each player's map counter while they move between
 * servers.
 */
class FennoRexBungee : Plugin() {

    lateinit var playerDataProvider: PlayerDataProvider
        private set

    override fun onEnable() {
        playerDataProvider = PlayerDataProvider(this)
        proxy.registerChannel("ib:main")
        proxy.pluginManager.registerListener(this, Events(this))
    }
}
