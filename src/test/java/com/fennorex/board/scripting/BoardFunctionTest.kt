/*
 * Writes a 2×2 board at blocks 0..1, 64..65, z 0, plus a small song, with scenes supplied per
 * test, then starts a server on it. Players placed 5 blocks south and looking north are in range,
 * so timers fire and clicks reach the button. Assertions are made on printed lines, gathered by
 * runUntil until every expected line has appeared. Some tests also read the board views through
 * the plug-in's providers to check object and scene state.
 */
package com.fennorex.board.scripting

import com.fennorex.TestServer
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The board function types run by timers and a clicked button on a 2x2 board at 0..1 64..65 0, facing south.
class BoardFunctionTest {
    /**
     * Besides the board file, the map written here also holds the song under music/, which the
     * musicplayer object loads.
     */
    private fun board(scenes: String) = mapOf("boards/fn.yml" to """
        |settings:
        |  defaultscene:
        |    nopermission: scene1
        |scenes:
        |$scenes
        |displays:
        |  default: {firstlocation: 'world:0:64:0', secondlocation: 'world:1:65:0', direction: south, down: down, distance: 30.0, invisible: true, glow: true}
        |internal:
        |  pluginversion: '17.6'
        |""".trimMargin(),
        // An old-format NBS song: 20 ticks of harp notes at 26.87 ticks a second (all bytes below 128).
        "music/s.nbs" to "\u0014\u0000\u0001\u0000" + "\u0000".repeat(16) + "\u007F\u000A" + "\u0000".repeat(27) +
                "\u0001\u0000\u0001\u0000\u0000\u002D\u0000\u0000".repeat(20) + "\u0000\u0000")

    /**
     * The listed functions include a buy of 2 diamonds for 10 and a sale of 3 emeralds for 4.5;
     * the final message shows that the list kept running after shop functions that failed.
     */
    private val timer = """
        |  scene1:
        |    timer:
        |      type: delayedfunctiontimer
        |      delay: 200
        |      functions:
        |        msg: {type: sendmessage, message: '&aHi %player_name% at %player_x%'}
        |        sound: {type: playsound, sound: entity.player.levelup, pitch: 2, volume: 0.5}
        |        buy: {type: itembuy, item: diamond, amount: 2, price: 10}
        |        sell: {type: itemsell, item: emerald, amount: 3, price: 4.5}
        |        after: {type: sendmessage, message: after}
        """.trimMargin()

    /** Waits (the first enable builds the palette, which takes a while) until all [texts] were printed. */
    private fun TestServer.runUntil(vararg texts: String, lines: Array<String>): String {
        var out = run(*lines)
        var ticks = 0
        // Output from every round is appended, so a line printed early still counts; the loop
        // stops after 300 rounds of five-tick waits.
        while (ticks++ < 300 && !texts.all { it in out }) out += run("wait 5")
        texts.forEach { assertTrue(it in out, "$it\n$out") }
        return out
    }

    @Test
    fun functionTypesRunFromABoard() {
        // Scene1's timer ends by switching to scene2, where a second timer unpauses the song and a
        // full-board button switches back on click.
        TestServer(board(timer + """
        |
        |        player: {type: command, command: ib help}
        |        console: {type: command, command: ib help, executefromconsole: true}
        |        server: {type: switchserver, server: lobby}
        |        craft: {type: opencraftingtable}
        |        enchant: {type: openenchantingtable}
        |        next: {type: switchscene, scene: scene2}
        |  scene2:
        |    song: {type: musicplayer, song: s.nbs, paused: true}
        |    play:
        |      type: delayedfunctiontimer
        |      delay: 100
        |      functions: {p: {type: setplaybackstate, object: song, paused: false}}
        |    button:
        |      type: button
        |      width: 256
        |      height: 256
        |      onclick: {m: {type: sendmessage, message: clicked}, back: {type: switchscene, scene: scene1}}
        """.trimMargin())).use { server ->
            // Bob has too little money and nothing to sell.
            val out = server.runUntil("[to Alice] Hi Alice at 1", "[to Alice] sound ENTITY_PLAYER_LEVELUP volume 0.5 pitch 2.0",
                "[to Alice] [FennoRex] You bought 2 DIAMOND for 10.0.", "[to Alice] taken ItemStack{EMERALD x 3}",
                "[to Alice] [FennoRex] You sold 3 EMERALD for 4.5.", "[to Alice] after", "[to Alice] runs /ib help",
                "[console] /ib create", "[to Alice] plugin message BungeeCord: Connect lobby", "[to Alice] inventory opened: WORKBENCH",
                "[to Alice] inventory opened: ENCHANTING", "[to Alice] sound block.note_block.harp",
                "[to Bob] [FennoRex] You need 10.0 to buy 2 DIAMOND.", "[to Bob] [FennoRex] You do not have 3 EMERALD.", "[to Bob] after",
                lines = arrayOf("join Alice", "join Bob", "money Alice 25", "money Bob 5", "give Alice EMERALD 5",
                    "tp Alice 1 64 5 180 0", "tp Bob 1 64 5 180 0"))
            // The player with 5 money gets no diamonds, since the price is 10.
            assertFalse("[to Bob] given" in out, out)
            // The scene2 button covers the whole 256×256 board, so any swing aimed at the board
            // clicks it.
            server.runUntil("[to Alice] clicked", lines = arrayOf("swing Alice"))
        }
    }

    @Test
    fun shopWithoutVault() = TestServer(board(timer), "Vault").use { server ->
        val out = server.runUntil("[to Alice] after", lines = arrayOf("join Alice", "give Alice EMERALD 5", "tp Alice 1 64 5 180 0"))
        assertTrue("DIAMOND" !in out && "taken" !in out, out)
    }

    @Test
    fun changeObjectParameters() = TestServer(board("""
        |  scene1:
        |    box: {type: background, width: 256, height: 256, color: 255 0 0}
        |    timer:
        |      type: delayedfunctiontimer
        |      delay: 1000
        |      functions: {c: {type: changeobjectparameters, object: box, parameters: {color: 0 0 255}}}
        """.trimMargin())).use { server ->
        server.runUntil("] map ", lines = arrayOf("join Alice", "tp Alice 1 64 5 180 0"))
        val client = (server.server.getPlayerExact("Alice") as CraftPlayer).handle.b.b
        // The first byte of the first map is the red box's colour.
        val red = client.maps.values.first()[0]
        // The box is drawn again in the new colour.
        server.runUntil("] map ", lines = arrayOf("wait 30"))
        // After the change, no byte of any map keeps the red value.
        assertTrue(client.maps.values.all { bytes -> bytes.all { it != red } })
    }

    @Test
    fun stateFunctionsRemoteSceneAndFullInventory() {
        // The other board is global, has one frame at x 9, scenes one and two, and starts in scene
        // one.
        val other = board("  one: {}\n  two: {}").getValue("boards/fn.yml").replace("scene1", "one")
            .replace("world:0:64:0", "world:9:64:0").replace("world:1:65:0", "world:9:64:0").replace("settings:", "settings:\n  global: true")
        TestServer(board("""
        |  scene1:
        |    box: {type: background, color: 1 2 3}
        |    timer:
        |      type: delayedfunctiontimer
        |      delay: 200
        |      functions:
        |        off: {type: switchenabledstate, object: box}
        |        remote: {type: switchscene, remoteboard: true, remoteboardname: other, scene: two}
        |        buy: {type: itembuy, item: diamond, amount: 1, price: 1}
        """.trimMargin()) + ("boards/other.yml" to other)).use { server ->
            server.runUntil("[to Alice] [FennoRex] Your inventory is full.", lines = arrayOf("join Alice", "money Alice 5",
                "give Alice STONE 2304", "tp Alice 1 64 5 180 0"))
            server.run("wait 5") // the state and scene functions run off the main thread
            val alice = server.plugin.playerDataProvider.getPlayer(server.server.getPlayerExact("Alice")!!)
            val fn = server.plugin.boardDataProvider.getBoard("fn")!!
            // The switchenabledstate function turned the box off in this player's view.
            assertFalse(fn.getBoardView(alice, fn.boardDisplays.values.single()).currentScene.getObject("box")!!.enabled)
            val remote = server.plugin.boardDataProvider.getBoard("other")!!
            // Being global, the remote board's view is looked up with no player, and the timer has
            // switched it to scene two.
            assertEquals("two", remote.getBoardView(null, remote.boardDisplays.values.single()).boardScene)
        }
    }
}
