/*
 * A server is started from the bundled config.yml with the freeze fix switched on, and Alice
 * joins. The proxy's ib:main message then carries her name and the counter 32500. An item frame
 * spawned through her packet handler should then hold map 32500, as recorded by the stub client.
 */
package com.fennorex.utility

import com.fennorex.TestServer
import com.fennorex.board.display.BoardLocation
import com.fennorex.board.display.WorldDirection
import com.fennorex.board.display.WorldLocation
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// The bungee freeze fix on the server: with the freeze fix on, the proxy's ib:main message sets the player's map counter.
class BungeeListenerTest {
    @Test
    fun proxyMessageSetsTheMapCounter() = TestServer(mapOf("config.yml" to
        javaClass.getResource("/config.yml")!!.readText().replace("bungee-freeze-fix: false", "bungee-freeze-fix: true"))).use { server ->
        server.run("join Alice", "pluginmessage Alice ib:main Alice 32500")
        val player = server.server.getPlayerExact("Alice") as CraftPlayer
        val spot = WorldLocation("world", 0.0, 64.0, 0.0)
        server.plugin.packetHandlerProvider.getHandler(player)
            .spawnItemFrame(BoardLocation(spot, spot, WorldDirection.SOUTH, WorldDirection.DOWN, 10.0, false, false).boardFrames[0])
        // single() fails unless the client was sent exactly one frame.
        assertEquals(32500, player.handle.b.b.frames.values.single().mapId)
    }
}
