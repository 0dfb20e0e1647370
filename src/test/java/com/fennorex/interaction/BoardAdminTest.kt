/*
 * Each test builds a TestServer through start, which waits for the plugin to load before Alice
 * joins, is made op and is placed in front of the wall, and closes it with use. A board comes
 * either from a file that wall writes, whose one scene paints the whole board one colour, or from
 * /ib create after two corners are placed with the selection tool. Results are read from the text
 * each run returns and from the files under plugins/FennoRex/boards. What Alice sees is checked by
 * seen, which polls a map picture until its colour is as expected.
 */
package com.fennorex.interaction

import com.fennorex.TestServer
import java.awt.Color
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// /fennorex create with the selection tool, /fennorex delete, name, reset and coordinates on a
// 4x3 wall facing south at x 0..3, y 64..66, z 0 (Alice stands at z 5 looking north; x 0.25 is pixel x 32, the
// cancel button, x 0.76 pixel x 97, the delete button).
class BoardAdminTest {
    /**
     * The colour is three numbers, red, green and blue: "0 0 255" is the blue board the tests wait
     * for with blue > 150, and "255 0 0" is the red board the reset test expects after reloading.
     */
    private fun wall(colour: String) = """
settings: {defaultscene: {nopermission: s}, global: false, advancedpalette: true, resetonradiusexit: false}
scenes: {s: {bg: {type: background, color: '$colour'}}}
displays:
  default: {firstlocation: 'world:0:64:0', secondlocation: 'world:3:66:0', direction: south, down: down, distance: 30.0, invisible: true, glow: true}
internal: {pluginversion: '17.6'}
"""

    /** The colour Alice sees at pixel (10, 200) of the wall, once it is [expected] (or after about 15 s). */
    private fun seen(server: TestServer, expected: (Color) -> Boolean): Color {
        // The maps command writes the pictures Alice holds into target/board-admin, and this is
        // the file seen reads from.
        val file = File("target/board-admin/south-0-0_66_0.png")
        // This starts fully transparent, so if no picture is ever written the returned colour has
        // 0 in every channel and a check for > 150 fails.
        var colour = Color(0, 0, 0, 0)
        // Sixty tries with wait 5 between them give the roughly 15 seconds named above.
        for (i in 0 until 60) {
            // The file is deleted before each try so that a picture from an earlier try is never
            // read as the new one.
            file.delete()
            server.run("maps Alice target/board-admin")
            if (file.exists()) colour = Color(ImageIO.read(file).getRGB(10, 200), true)
            // The loop stops on the first match; otherwise the last colour read is returned, and
            // the caller's assertion checks it again.
            if (expected(colour)) break
            server.run("wait 5")
        }
        return colour
    }

    /** Starts the server with Alice (op) at x, y 64.87, z 5 looking north, once the boards are loaded. */
    private fun start(files: Map<String, String>, x: Double = 1.5) = TestServer(files).also { server ->
        // The first enable builds the palette, which takes a while.
        for (i in 0 until 400) if (!server.plugin.isLoaded) server.run("wait 5")
        // The tp arguments are x, y, z, yaw and pitch; a yaw of 180 faces north, toward the wall
        // at z 0.
        server.run("join Alice", "op Alice", "tp Alice $x 64.87 5 180 0")
    }

    /**
     * The order matters: the first place marks the bottom-left corner, as createWithSelectionTool
     * shows, and createChecks has a swapped pair rejected.
     */
    private fun TestServer.corners(first: String, second: String) = run("place Alice $first", "place Alice $second")

    @Test
    fun createWithSelectionTool() = start(emptyMap()).use { server ->
        assertTrue("Board selection tool" in server.run("Alice /ib create"))
        assertTrue("Bottom Left" in server.run("place Alice 0 64 0"))
        // "entities removed" is what the client prints when it receives an entity destroy packet.
        assertTrue("entities removed" in server.run("break Alice 0 64 0"))
        server.corners("0 64 0", "3 66 0")
        assertTrue("Board wall created" in server.run("Alice /ib create wall"))
        assertTrue("direction: south" in File("plugins/FennoRex/boards/wall.yml").readText())
        assertTrue(seen(server) { it.blue > 150 }.blue > 150, "default scene shown")
    }

    @Test
    fun createChecks() = start(mapOf("boards/wall.yml" to wall("0 0 255"))).use { server ->
        server.run("Alice /ib create")
        assertTrue("Select both corners" in server.run("Alice /ib create x"))
        server.corners("0 64 0", "3 66 0")
        // The corners here are valid, so only the # in the name is rejected.
        assertTrue("cannot contain #" in server.run("Alice /ib create a#b"))
        // These corners span z 0 to 3, so the selection is four blocks deep.
        server.corners("0 64 0", "3 66 3")
        assertTrue("one block thick" in server.run("Alice /ib create diagonal"))
        server.corners("3 66 0", "0 64 0")
        assertTrue("bottom left" in server.run("Alice /ib create upsidedown"))
        server.corners("0 64 0", "3 66 0")
        assertTrue("already exists" in server.run("Alice /ib create wall"))
        // The teleport falls between the two places, so the corners end up in different worlds.
        server.run("place Alice 0 64 0", "tp Alice world_nether 1.5 64.87 5 180 0", "place Alice 3 66 0")
        assertTrue("same world" in server.run("Alice /ib create other"))
        // None of the rejected creates left a file behind; only the wall given at start is there.
        assertEquals(listOf("wall.yml"), File("plugins/FennoRex/boards").list()!!.toList())
    }

    @Test
    fun deleteCancelAndDelete() = start(mapOf("boards/wall.yml" to wall("0 0 255")), 0.25).use { server ->
        seen(server) { it.blue > 150 }
        // Alice stands at x 0.25, so this swing on the board starts the deletion scene; the next
        // one hits its cancel button.
        assertTrue("Confirm the deletion" in server.run("Alice /ib delete", "swing Alice"))
        assertTrue(seen(server) { it.blue < 50 }.blue < 50, "deletion scene shown")
        server.run("swing Alice")
        assertTrue(seen(server) { it.blue > 150 }.blue > 150, "cancel shows the default scene")
        // After the wait, Alice moves to x 0.76, the delete button, so the next swing confirms the
        // deletion.
        server.run("Alice /ib delete", "swing Alice", "wait 5", "tp Alice 0.76 64.87 5 180 0")
        val deleted = server.run("swing Alice")
        assertTrue("Board deleted" in deleted && "entities removed" in deleted, deleted)
        assertFalse(File("plugins/FennoRex/boards/wall.yml").exists())
    }

    @Test
    fun nameResetAndCoordinates() = start(mapOf("boards/wall.yml" to wall("0 0 255")), 0.76).use { server ->
        seen(server) { it.blue > 150 }
        assertTrue("named wall" in server.run("Alice /ib name", "swing Alice"))
        assertTrue("Pixel x 97, y 65" in server.run("Alice /ib coordinates", "swing Alice"))
        // The file is rewritten while the board is running; only /ib reset makes the board show
        // the new red colour.
        File("plugins/FennoRex/boards/wall.yml").writeText(wall("255 0 0"))
        assertTrue("Board wall reloaded" in server.run("Alice /ib reset", "swing Alice"))
        assertTrue(seen(server) { it.red > 150 }.red > 150, "board read again from its file")
    }
}
