/*
 * Checks every default board object type on one 4×3 wall, with one type per 128×128 frame; timers,
 * a random picker and a music player run alongside. A player is joined with a generated skin file
 * and faces the wall, after test images and a song are written into the data folder. Map bytes per
 * frame are polled until all twelve cells look drawn, and everything printed meanwhile is kept to
 * find the functions' messages and the note sound. A separate check draws a textured triangle with
 * no server running.
 */
package com.fennorex.board.rendering

import com.fennorex.TestServer
import com.fennorex.board.rendering.graphics3d.TexturedTriangle
import com.fennorex.utility.math.Triangle
import com.fennorex.utility.math.Vector2D
import com.fennorex.utility.math.Vector3D
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Every default board object type drawn (one per 128×128 frame of a 4×3 wall) or run, on real inputs.
class BoardObjectsTest {

    /**
     * Places an object named after its cell exactly on one frame; the indentation nests it under
     * scene s, and extra is appended as further keys.
     */
    private fun cell(col: Int, row: Int, type: String, extra: String = "") =
        "    o$col$row:\n      type: $type\n      x: ${col * 128}\n      y: ${row * 128}\n      width: 128\n      height: 128\n$extra"

    /**
     * The wall is blocks x 0..3 and y 62..64 facing south; cells (0,0) and (3,2) hold only the
     * background, whose colour is then read from cell (0,0).
     */
    private val board = """
settings:
  defaultscene:
    nopermission: s
scenes:
  s:
    bg:
      type: background
      color: 43 136 207
${cell(1, 0, "button", "      color: 200 30 30\n      cornerradius: 20\n")}${cell(2, 0, "head2d", "      skin: Steve\n")}${cell(3, 0, "head3d", "      skin: Steve\n")}${cell(0, 1, "skin3d", "      skin: '%player_name%'\n      slim: true\n")}${cell(1, 1, "pixeltext", "      text: '&cPix'\n      fontscale: 3\n")}${cell(2, 1, "gif", "      gif: a.gif\n")}${cell(3, 1, "text", "      text: Text§\n      fontsize: 30\n")}${cell(0, 2, "scrollpane", "      scrollxoffset: 128\n      children:\n        inner:\n          type: background\n          color: 250 250 250\n")}${cell(1, 2, "image", "      image: a.png\n")}${cell(2, 2, "autofontsizetext", "      text: Auto\n")}    delayed:
      type: delayedfunctiontimer
      delay: 100
      functions: {m: {type: sendmessage, message: delayed ran}}
    repeat:
      type: repeatfunctiontimer
      delay: 200
      functions: {m: {type: sendmessage, message: repeat ran}}
    random:
      type: randomfunctionpicker
      functions: {m: {type: sendmessage, message: random ran}}
    music:
      type: musicplayer
      song: a.nbs
displays:
  default: {firstlocation: 'world:0:64:0', secondlocation: 'world:3:62:0', direction: south, down: down, distance: 30.0, invisible: true, glow: true}
internal:
  pluginversion: '17.6'
"""

    /**
     * The image has `colors` vertical bands of width/colors pixels, each a quarter hue step
     * further on; with the default of 1 it is one solid colour.
     */
    private fun png(width: Int, height: Int, colors: Int = 1) = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        for (x in 0 until width) for (y in 0 until height) setRGB(x, y, Color.getHSBColor((x * colors / width) / 4f, 1f, 1f).rgb)
    }

    /** A one-note song: new format version 5, one layer, a harp note at tick 0. */
    private fun song(): ByteArray {
        val buffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(0).put(5).put(16).putShort(2).putShort(1)
        repeat(4) { buffer.putInt(0) }
        buffer.putShort(1000).put(0).put(0).put(4)
        repeat(5) { buffer.putInt(0) }
        buffer.putInt(0).put(0).put(0).putShort(0)
        buffer.putShort(1).putShort(1).put(0).put(45).put(100).put(100).putShort(0).putShort(0).putShort(0)
        // Only the bytes actually written are returned, not the whole 128-byte buffer.
        return buffer.array().copyOf(buffer.position())
    }

    @Test
    fun everyObjectTypeRendersOrRuns() = TestServer(mapOf("boards/all.yml" to board)).use { server ->
        val data = File("plugins/FennoRex")
        // These files go into the data folder after the server is up but before the player joins.
        ImageIO.write(png(16, 16, 4), "png", File(data, "images/a.png"))
        ImageIO.write(png(8, 8, 2), "gif", File(data, "images/a.gif"))
        File(data, "music/a.nbs").writeBytes(song())
        // The skin file is handed to the join command as a URI.
        val skin = File.createTempFile("skin", ".png").apply { deleteOnExit() }
        ImageIO.write(png(64, 64, 8), "png", skin)

        // The lookup is lazy because the player exists only after the join in the action below.
        val network by lazy { (server.server.getPlayerExact("Steve") as CraftPlayer).handle.b.b }
        // cell (column, row) -> map bytes
        fun cells() = synchronized(network) {
            // Keys are (column, row): the column is the frame's block x and the row counts down
            // from the top block y 64, so y 62 is row 2.
            network.frames.values.filter { it.mapId != null }.associate { (it.block.x to 64 - it.block.y) to network.maps[it.mapId]?.clone() }
        }
        // Drawn means twelve frames all with maps, a single-colour background cell, and more than
        // 50 non-background bytes in every cell except the two that hold only background.
        fun drawn(c: Map<Pair<Int, Int>, ByteArray?>, bg: Byte?) = c.size == 12 && c.values.all { it != null } && bg != null &&
                c.filterKeys { it != (0 to 0) && it != (3 to 2) }.values.all { bytes -> bytes!!.count { it != bg } > 50 }
        var cells = emptyMap<Pair<Int, Int>, ByteArray?>()
        // Messages and sounds come from other threads, so all that is printed meanwhile is kept.
        val output = server.printed {
            server.run("join Steve ${skin.toURI()}", "tp Steve 2 63 6 180 0")
            // The first enable builds the palette, which takes a while.
            var ticks = 0
            // The background byte is cell (0,0)'s only value, or null while that frame is missing
            // or not uniform, which keeps the loop going.
            while (ticks++ < 200 && !drawn(cells, cells[0 to 0]?.toSet()?.singleOrNull())) {
                server.run("wait 5")
                cells = cells()
            }
            // A further wait after drawing gives the timers and the music player time to print.
            server.run("wait 10")
        }
        val bg = cells[0 to 0]?.toSet()?.singleOrNull()
        assertEquals(12, cells.size)
        for ((cell, type) in mapOf((1 to 0) to "button", (2 to 0) to "head2d", (3 to 0) to "head3d", (0 to 1) to "skin3d",
                (1 to 1) to "pixeltext", (2 to 1) to "gif", (3 to 1) to "text", (0 to 2) to "scrollpane", (1 to 2) to "image",
                (2 to 2) to "autofontsizetext")) {
            assertTrue(cells[cell]!!.count { it != bg } > 50, "$type not drawn")
        }
        // A background in a scroll pane covers the pane's inner canvas, also where it is scrolled to.
        assertTrue(cells[0 to 2]!!.none { it == bg }, "scroll pane background")
        for (line in listOf("delayed ran", "repeat ran", "random ran", "sound block.note_block.harp")) {
            assertTrue(line in output, line)
        }
    }

    // A texture coordinate of exactly 1.0, the texture's edge, picks its last texel.
    @Test
    fun textureEdgeIsDrawn() {
        // All three vertices use texture coordinate (1,1), and the triangle covers the image's
        // pixel (0,0).
        val edge = Vector2D(1.0, 1.0)
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        TexturedTriangle(Triangle(Vector3D(0.0, 0.0), Vector3D(6.0, 0.0), Vector3D(0.0, 6.0), edge, edge, edge))
            .renderTexturedTriangle(image, png(4, 4), DoubleArray(64))
        // In a 4×4 texture, (3,3) is the last texel, so the edge coordinate must map there rather
        // than past the end.
        assertEquals(png(4, 4).getRGB(3, 3), image.getRGB(0, 0))
    }
}
