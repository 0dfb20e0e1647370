package com.fennorex.utility.nms

import com.fennorex.TestServer
import com.fennorex.board.display.BoardLocation
import com.fennorex.board.display.WorldDirection
import com.fennorex.board.display.WorldLocation
import net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.bukkit.Location
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The board packets on the v1_19_R2 host: the player's handler sits in the netty pipeline, and frames, maps and
// holograms reach its end; other plug-ins' maps and respawns are handled, and creative players' items are checked.
class PacketHandlerTest {
    @Test
    fun framesMapsAndHologramsPassTheHandler() = TestServer().use { server ->
        server.run("join Alice http://skins.test/alice.png")
        val player = server.server.getPlayerExact("Alice") as CraftPlayer
        val client = player.handle.b.b
        val handler = server.plugin.packetHandlerProvider.getHandler(player)
        assertNotNull(client.k.pipeline()["fennorex"])
        assertTrue(String(java.util.Base64.getDecoder().decode(handler.skinTextureString)).contains("http://skins.test/alice.png"))

        val spot = WorldLocation("world", 0.0, 64.0, 0.0)
        val frame = BoardLocation(spot, spot, WorldDirection.SOUTH, WorldDirection.DOWN, 10.0, false, false).boardFrames[0]
        val bytes = ByteArray(128 * 128) { 4 }
        handler.sendMapPacket(frame, bytes)
        handler.spawnItemFrame(frame)
        val id = client.frames.values.single().mapId!!
        assertArrayEquals(bytes, client.maps[id])
        assertEquals("", server.printed { handler.sendMapPacket(frame, bytes) })

        // Another plug-in's map under the same id: the frame moves to a new id, with the same picture.
        server.run("foreignmap Alice $id")
        val moved = client.frames.values.single().mapId!!
        assertNotEquals(id, moved)
        assertArrayEquals(bytes, client.maps[moved])

        // After a respawn the same bytes are sent again.
        server.run("respawn Alice", "wait 5")
        assertTrue("map $moved" in server.printed { handler.sendMapPacket(frame, bytes) })

        val holograms = handler.spawnHolograms(Location(player.world, 0.0, 65.0, 0.0), "first", "second")
        assertEquals(listOf("first", "second"), holograms.map { client.holograms[it] })
        handler.removeEntities(*holograms)
        assertTrue(client.holograms.isEmpty())

        // A creative player's own item passes untouched; a board's map item comes back as stone.
        val own = ItemStack(Items.b)
        client.receive(PacketPlayInSetCreativeSlot(36, own))
        assertTrue(client.received.last().let { it is PacketPlayInSetCreativeSlot && it.c() === own && own.tag == null })
        client.receive(PacketPlayInSetCreativeSlot(36, ItemStack(Items.qE).apply { orCreateTag.setBoolean("fennorex", true) }))
        assertEquals(Items.b, (client.received.last() as PacketPlayInSetCreativeSlot).c().item)

        server.plugin.packetHandlerProvider.removeAll()
        assertNull(client.k.pipeline()["fennorex"])
    }
}
