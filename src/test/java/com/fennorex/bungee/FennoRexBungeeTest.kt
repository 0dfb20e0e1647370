package com.fennorex.bungee

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import proxy.StandInProxy
import java.io.File

// The bungee freeze fix on the proxy: FennoRexBungee, loaded by its bungee.yml on the stand-in proxy, hands the map counter a backend
// reported to the server a player switches to, and forgets it when the player quits.
class FennoRexBungeeTest {

    @Test
    fun switchHandsTheCounterOn(@TempDir folder: File) {
        val proxy = StandInProxy(folder)
        proxy.start()
        proxy.run("join ben lobby")
        proxy.run("message ben 32500")
        proxy.run("switch ben games")
        // Reported during the two seconds' wait: not what the new server is sent.
        proxy.run("message ben 32400")
        proxy.run("wait 2.5")
        val switched = proxy.takeOutput()
        assertTrue("[to server games] ib:main ben 32500" in switched, switched.toString())
        assertTrue("[to server games] ib:main ben 32400" !in switched, switched.toString())

        proxy.run("quit ben")
        proxy.run("join ben lobby")
        proxy.run("wait 2.5")
        val rejoined = proxy.takeOutput()
        assertTrue("[to server lobby] ib:main ben -1" in rejoined, rejoined.toString())
        proxy.run("stop")
    }
}
