/*
 * Builds BoardLocation values directly from two corner blocks, a facing and a down direction. It
 * checks the derived frame counts, pixel sizes, centre, frame order and rotation, the overlap rule
 * and a save and reload through YAML. Only the look-point test starts a server, because it needs a
 * player's position and view.
 */
package com.fennorex.board.display

import com.fennorex.TestServer
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Board geometry: the frames a wall or floor gets, the pixel a player looks at, overlaps and the saved form.
class BoardLocationTest {
    /**
     * Distance is 16.0 and the last two flags are false for every board built here.
     */
    private fun board(x1: Int, y1: Int, z1: Int, x2: Int, y2: Int, z2: Int, direction: WorldDirection, down: WorldDirection) =
        BoardLocation(WorldLocation("world", x1.toDouble(), y1.toDouble(), z1.toDouble()),
            WorldLocation("world", x2.toDouble(), y2.toDouble(), z2.toDouble()), direction, down, 16.0, false, false)

    /**
     * Blocks x 0..2 and y 64..65 at z 0 facing south: 3 frames wide, 2 high, so 3×128 = 384 by
     * 2×128 = 256 pixels.
     */
    private val wall = board(2, 64, 0, 0, 65, 0, WorldDirection.SOUTH, WorldDirection.DOWN)

    @Test
    fun wallAndFloorFrames() {
        // The centre is at x 1.5 (middle of blocks 0..2), y 65.0 (between rows 64 and 65) and z
        // 0.5 (middle of the block).
        assertEquals(listOf(3, 2, 384, 256), listOf(wall.width, wall.height, wall.pixelWidth, wall.pixelHeight))
        assertEquals(WorldLocation("world", 1.5, 65.0, 0.5), wall.center)
        // Row by row from the top-left as seen from the south: x grows to the right, y falls downwards.
        assertEquals(listOf("0 65 0 0 0", "1 65 0 128 0", "0 64 0 0 128"), listOf(0, 1, 3).map { wall.boardFrames[it] }
            .map { "${it.location.x.toInt()} ${it.location.y.toInt()} ${it.location.z.toInt()} ${it.x} ${it.y}" })

        // A floor at y 63 over x 0..1 and z 0..2, with south as its down direction: 2 frames wide,
        // 3 high.
        val floor = board(0, 63, 0, 1, 63, 2, WorldDirection.UP, WorldDirection.SOUTH)
        assertEquals(listOf(2, 3, 0), listOf(floor.width, floor.height, floor.frameRotation))
        assertEquals(WorldLocation("world", 1.0, 63.5, 1.5), floor.center)
    }

    @Test
    fun overlapsAndSavedForm() {
        // The second wall shares block 2 65 0 with the first and faces the same way, so the two
        // overlap.
        assertTrue(wall.overlaps(board(2, 65, 0, 4, 66, 0, WorldDirection.SOUTH, WorldDirection.DOWN)))
        // x 3..4 shares no block with x 0..2.
        assertFalse(wall.overlaps(board(3, 64, 0, 4, 65, 0, WorldDirection.SOUTH, WorldDirection.DOWN)))
        // Same blocks but facing north: boards on opposite faces do not count as overlapping.
        assertFalse(wall.overlaps(board(0, 64, 0, 2, 65, 0, WorldDirection.NORTH, WorldDirection.DOWN)))

        val section = YamlConfiguration()
        wall.saveToConfig(section)
        // The saved section is turned into text and parsed again, so only what survives YAML text
        // is compared.
        val read = BoardLocation(YamlConfiguration().apply { loadFromString(section.saveToString()) })
        assertArrayEquals(wall.boardFrames, read.boardFrames)
        assertEquals(wall.getFirstLocation(), read.getFirstLocation())
    }

    @Test
    fun pixelLookedAt() = TestServer().use { server ->
        server.run("join Alice", "tp Alice 1.5 63.38 5 180 0")
        val alice = server.plugin.playerDataProvider.getPlayer(server.server.getPlayerExact("Alice")!!)
        val point = wall.getBoardPoint(alice)!!
        assertEquals(192.0, point.x, 1e-6)
        assertEquals(128.0, point.y, 1e-6)
        assertEquals(5.0, wall.distanceFromPlayerOnAxis(alice)!!, 1e-6)
        // Yaw 0 looks south, away from the wall, so there is no board point.
        server.run("tp Alice 1.5 63.38 5 0 0")
        assertNull(wall.getBoardPoint(alice))
    }
}
