/*
 * Checks that types another plug-in registers through FennoRex's public calls reach a loaded
 * board. A board whose scene uses an object named fill and a zero-delay timer calling a function
 * named mark is written before start. A provider answering each name and a load listener are
 * registered, then the plug-in is reloaded. A player standing in front of the one-frame display is
 * then polled until three things hold: it has received a map of nothing but byte 42, the function
 * has run, and the listener has counted a load.
 */
package com.fennorex

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.BoardObjectProvider
import com.fennorex.board.scripting.BoardFunction
import com.fennorex.board.scripting.BoardFunctionProvider
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Another plug-in's board object type, function type and load listener, registered through FennoRex's
// public calls, are used by the boards it loads.
class PublicCallsTest {
    /**
     * One frame at world 0 64 5 facing north, with a 128×128 fill object covering the whole frame,
     * so a frame drawn by it holds only the bytes that object returns.
     */
    private val board = """
settings:
  defaultscene:
    nopermission: s
scenes:
  s:
    fill: {type: fill, width: 128, height: 128}
    timer: {type: delayedfunctiontimer, delay: 0, functions: {m: {type: mark}}}
displays:
  default: {firstlocation: 'world:0:64:5', secondlocation: 'world:0:64:5', direction: north, down: down, distance: 20.0, invisible: false, glow: false}
internal:
  pluginversion: '17.6'
"""

    @Test
    fun registeredTypesAreDrawnAndRun() = TestServer(mapOf("boards/b.yml" to board)).use { server ->
        val loads = AtomicInteger()
        val ran = AtomicBoolean()
        server.plugin.registerBoardObjectProvider(object : BoardObjectProvider {
            // The provider answers only the name fill and returns null for every other name; the
            // object reports no change and always returns the same frame.
            override fun getBoardObject(boardObjectName: String) = if (boardObjectName != "fill") null else object : BoardObject() {
                override fun initialize() {}
                override fun isChanged() = false
                // The array is sized from the object's own width and height, 128×128 here, and
                // every entry is 42, which is the value drawn() below checks for.
                override fun getNextFrame() = ByteArray(width * height) { 42 }
            }
        })
        server.plugin.registerBoardFunctionProvider(object : BoardFunctionProvider {
            override fun getBoardFunction(boardFunctionName: String) = if (boardFunctionName != "mark") null else object : BoardFunction() {
                override fun execute() = ran.set(true)
            }
        })
        // The count is only required to be above zero; both the enable's load and the reload in
        // the next step may add to it.
        server.plugin.registerBoardLoadListener { loads.incrementAndGet() }
        // A reload while the enable's own load is still running is lost, so the enable's load comes first.
        while (!server.plugin.isLoaded) server.run("wait 5")
        server.run("console ib reload", "join Alice", "tp Alice 0.5 64 0.5 0 0")
        // Map bytes are read from this object under its own monitor, as the other tests also do.
        val network = (server.server.getPlayerExact("Alice") as CraftPlayer).handle.b.b
        fun drawn() = synchronized(network) { network.maps.values.any { bytes -> bytes.all { it == 42.toByte() } } }
        // The first enable builds the palette, which takes a while.
        var ticks = 0
        // At most 300 rounds of five-tick waits, stopping early once all three conditions hold;
        // the three asserts then report which one never held.
        while (ticks++ < 300 && !(drawn() && ran.get() && loads.get() > 0)) server.run("wait 5")
        assertTrue(server.plugin.isLoaded && loads.get() > 0, "load listener")
        assertTrue(drawn(), "registered object drawn")
        assertTrue(ran.get(), "registered function run")
    }
}
