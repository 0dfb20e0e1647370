/*
 * Shares one server across all tests, started once with two boards: a per-player demo board and a
 * global copy at x 20 whose scene has an invalid object. Each test joins its own players and
 * places them with tp, given as feet x, y, z, then yaw and pitch. It then runs console lines and
 * asserts on the printed packet lines and on copies of the map bytes each player's client holds.
 * Players quit at the end of each test, so later tests see only their own.
 */
package com.fennorex.board.display

import com.fennorex.TestServer
import com.fennorex.board.rendering.scenes.BoardErrorScene
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

// Showing, clicking, scrolling and VR aim on one 2x2 wall facing north at z 10 (pixel x grows westward from x 2, y downward from y 66):
// a button (20..120, 20..80) that messages and switches scene, a scroll pane (140..240, 20..120).
@Timeout(240)
class BoardDisplayTest {
    companion object {
        /**
         * The wall spans blocks x 0..1, y 64..65 at z 10, so it has four frames and is 256×256
         * pixels; players with demo.vip get scene vip instead of scene1.
         */
        private val board = """
            settings:
              defaultscene:
                nopermission: scene1
                permission:
                  vip: demo.vip
              global: false
              advancedpalette: true
              dithering: false
              resetonradiusexit: true
            scenes:
              scene1:
                bg: {type: background, color: 200 30 30}
                btn:
                  type: button
                  x: 20
                  y: 20
                  width: 100
                  height: 60
                  color: 20 200 20
                  onclick:
                    f1: {type: sendmessage, message: clicked button}
                    f2: {type: switchscene, scene: scene2}
                pane:
                  type: scrollpane
                  x: 140
                  y: 20
                  width: 100
                  height: 100
                  scrollinnerheight: 400
                  mousescrollvertical: true
                  mousescrollamount: 50
                  children:
                    top: {type: background, color: 255 255 0, height: 100}
                    bottom: {type: background, color: 0 0 255, y: 100, height: 300}
              scene2:
                bg: {type: background, color: 30 30 200}
              vip:
                bg: {type: background, color: 230 230 230}
            displays:
              default:
                firstlocation: world:0:64:10
                secondlocation: world:1:65:10
                direction: north
                down: down
                distance: 10.0
                invisible: true
                glow: false
            internal:
              pluginversion: '17.6'
        """.trimIndent()
        // A global board at x 20 whose scene holds an object that is no section.
        private val broken = board.replace("global: false", "global: true").replace("world:0:64:10", "world:20:64:10")
            .replace("world:1:65:10", "world:20:64:10").replace("bg: {type: background, color: 200 30 30}", "bg: broken")
        // Feet positions whose eyes look straight south at the button and at the pane.
        private const val BUTTON = "1.45 64 6 0 0"
        private const val PANE = "0.52 63.83 6 0 0"
        /**
         * Set once by start() before any test runs, and shared by all of them.
         */
        private lateinit var server: TestServer

        @BeforeAll @JvmStatic
        fun start() {
            server = TestServer(mapOf("boards/demo.yml" to board, "boards/broken.yml" to broken))
            // Tests start only after the plug-in has finished its first load, so boards are in
            // place before the first join.
            while (!server.plugin.isLoaded) server.run("wait 20")
        }

        @AfterAll @JvmStatic
        fun stop() = server.close()
    }

    /**
     * Returns one cloned byte array per frame the client holds, in its frames order, so later map
     * updates leave a taken snapshot unchanged; a frame without a map yet gives an empty array.
     */
    private fun maps(name: String) = (server.server.getPlayerExact(name) as CraftPlayer).handle.b.b.let { client ->
        synchronized(client) { client.frames.values.map { client.maps[it.mapId]?.clone() ?: ByteArray(0) } }
    }

    @Test
    fun playersInRangeGetTheirViewAndLoseItOnLeaving() {
        // Both players stand within the 10-block distance; the second has demo.vip, so the same
        // frame shows a different scene for each.
        val shown = server.run("join Alice", "join Bob", "perm Bob demo.vip", "tp Alice $BUTTON", "tp Bob 0 64 7 0 0", "wait 20")
        // A 2×2 wall yields exactly four item frames for the player who came in range.
        assertTrue(Regex("\\[to Alice] item frame \\d+ holds map").findAll(shown).count() == 4, shown)
        assertTrue("[to Alice] map " in shown && "[to Bob] map " in shown, shown)
        val first = maps("Alice")
        assertFalse(first[0].contentEquals(maps("Bob")[0]), "Bob has the vip default scene")

        // Clicking switches Alice's scene; leaving removes her frames, and resetonradiusexit brings the default back.
        server.run("swing Alice", "wait 10")
        // The click ran the button's switchscene to scene2, so the first frame's bytes differ from
        // scene1's.
        assertFalse(first[0].contentEquals(maps("Alice")[0]))
        // z 60 is far beyond the 10-block distance, so the frames are removed from that client.
        assertTrue("[to Alice] entities removed" in server.run("tp Alice 1 64 60 0 0", "wait 10"))
        server.run("tp Alice $BUTTON", "wait 20")
        // Because resetonradiusexit is set, coming back shows scene1 again, byte for byte the same
        // as before the click.
        assertArrayEquals(first[0], maps("Alice")[0])

        // A respawn makes the client drop its entities: the display waits for the handler and spawns the frames again.
        assertTrue("[to Alice] item frame" in server.run("respawn Alice", "wait 20"))
        server.run("quit Alice", "quit Bob")
    }

    @Test
    fun clickingAndScrolling() {
        server.run("join Carol", "tp Carol $PANE", "wait 20")
        // Changing the held slot while aiming at the pane counts as a mouse scroll there
        // (mousescrollvertical, 50 pixels), which sends a new map.
        assertTrue("[to Carol] map" in server.run("slot Carol 1", "wait 10"), "the pane scrolled")
        // Aiming at the pane, a swing lands outside the button, so no message is sent.
        assertFalse("clicked button" in server.run("swing Carol", "wait 5"))
        assertTrue("[to Carol] clicked button" in server.run("tp Carol $BUTTON", "wait 20", "swing Carol"))
        server.run("quit Carol")
    }

    @Test
    fun vrPlayersAimWithTheController() {
        // Yaw 180 looks north, away from the wall, so the swing cannot hit the button.
        server.run("join Dave", "tp Dave 1.45 64 6 180 0", "wait 20")
        assertFalse("clicked button" in server.run("swing Dave", "wait 5"))
        // The controller pose is at the eye height of a player whose feet are at 64, looking
        // south, so the aim comes from it rather than from the head.
        assertTrue("[to Dave] clicked button" in server.run("vr Dave 1.45 65.62 6 0 0", "swing Dave"))
        server.run("quit Dave")
    }

    @Test
    fun globalBoardSharesOneViewAndShowsTheErrorScene() {
        // Both players get the broken global board at x 20; only the first is in range at this
        // point.
        server.run("join Erin", "join Finn", "tp Erin 20.5 64 7 0 0", "wait 20")
        // A player who comes into range of the shown board, or respawns by it, is sent its picture; the others nothing again.
        val entered = server.run("tp Finn 20 64 8 0 0", "wait 20")
        // Entering range sends the picture only to the newcomer; the player already watching gets
        // nothing again.
        assertTrue("[to Finn] map" in entered && "[to Erin] map" !in entered, entered)
        val respawned = server.run("respawn Erin", "wait 20")
        assertTrue("[to Erin] map" in respawned && "[to Finn] map" !in respawned, respawned)
        assertArrayEquals(maps("Erin")[0], maps("Finn")[0])
        // The board is looked up by its file name without the extension.
        val board = server.plugin.boardDataProvider.getBoard("broken")!!
        val players = listOf("Erin", "Finn").map { server.plugin.playerDataProvider.getPlayer(server.server.getPlayerExact(it)!!) }
        val views = players.map { board.getBoardView(it, board.boardDisplays.values.single()) }
        // A global board hands both players the same view object, and the invalid bg entry leaves
        // it on the error scene.
        assertTrue(views[0] === views[1] && views[0].currentScene is BoardErrorScene)
        server.run("quit Erin", "quit Finn")
    }
}
