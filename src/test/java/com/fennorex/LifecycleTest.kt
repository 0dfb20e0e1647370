/*
 * Drives one plug-in instance through enable, the admin commands and disable. The tests share the
 * server and run in order, so each one depends on the state the previous one leaves. The
 * constructor seeds an old language file, a board in an older layout, a current board and an
 * unreadable one. The scripted commands return their printed output, which the assertions search.
 */
package com.fennorex

import java.io.File
import java.util.concurrent.RejectedExecutionException
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.Timeout

// Enable, then the admin commands, then disable, on one server (building the palette takes a while).
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LifecycleTest {
    /**
     * An older version with a stale help line and an extra key; the first test expects version
     * 17.6, the bundled help and selection texts, and gone removed.
     */
    private val oldLanguage = """
        version: '5.0'
        messages:
          help: "&a/ib &7create - get the selection tool"
          selection:
            tool_given: 'Place the tool at the bottom left and the top right corner of the board.'
          gone: 'a key the bundled file lacks'
    """.trimIndent()
    /**
     * Older board layout, with one location pair under internal, centered text and a distance
     * under settings; the first test expects these moved under displays.default, alignment center
     * and version 17.6.
     */
    private val oldBoard = """
        settings:
          defaultscene:
            nopermission: scene1
          distance: 20
        internal:
          pluginversion: '6.0'
          locations:
            firstlocation: 'world:10:64:5'
            secondlocation: 'world:12:65:5'
        scenes:
          scene1:
            object1:
              type: text
              text: Hello
              centered: true
    """.trimIndent()
    /**
     * A current-format board whose one display spans x 0 to 1 and y 64 to 65 at z 0.
     */
    private val lobby = """
        settings:
          defaultscene:
            nopermission: scene1
        internal:
          pluginversion: '17.6'
        displays:
          default: {firstlocation: 'world:0:64:0', secondlocation: 'world:1:65:0', direction: south, down: down, distance: 30.0, invisible: true, glow: true}
        scenes:
          scene1:
            object1: {type: background, color: 0 0 255}
    """.trimIndent()

    // A board file with settings but no plug-in version fails to read; the others still load.
    private val server = TestServer(mapOf("en_lang.yml" to oldLanguage, "boards/old.yml" to oldBoard, "boards/lobby.yml" to lobby,
        "boards/noversion.yml" to "settings:\n  global: false\n"))
    private val client get() = (server.server.getPlayerExact("Alice") as CraftPlayer).handle.b.b

    /**
     * Polls with wait 10 until isLoaded, then runs wait 20 more so the displays can be sent;
     * returns everything printed meanwhile.
     */
    private fun awaitLoaded(): String {
        var printed = ""
        while (!server.plugin.isLoaded) printed += server.run("wait 10")
        return printed + server.run("wait 20")
    }

    @AfterAll
    fun stop() = server.close()

    // Enable: config.yml written, an older language file and an older board file upgraded, the palette built, the boards shown.
    @Test @Order(1) @Timeout(900)
    fun enableUpgradesFilesAndShowsBoards() {
        // Alice at 5 64 10 stands within both boards' distances (20 for old, 30 for lobby).
        val shown = server.printed { server.run("join Alice", "op Alice", "tp Alice 5 64 10 180 0"); awaitLoaded() }
        // old spans x 10 to 12 and y 64 to 65 at z 5, so 3 by 2 gives 6 frames facing south.
        assertEquals(6, Regex("item frame \\d+ \\(glow_item_frame\\) at 1[012] 6[45] 5 facing SOUTH").findAll(shown).count(), shown)
        // The 6 frames of old plus 4 of lobby (2 by 2) reach Alice's client.
        assertEquals(10, client.frames.size)
        assertTrue(File("plugins/FennoRex/config.yml").isFile && File("plugins/FennoRex/palettes/1_17.ib").isFile)

        val language = YamlConfiguration.loadConfiguration(File("plugins/FennoRex/en_lang.yml"))
        val bundled = YamlConfiguration.loadConfiguration(javaClass.getResource("/en_lang.yml")!!.readText().reader())
        assertEquals("17.6", language.getString("version"))
        assertEquals(bundled.getString("messages.selection.tool_given"), language.getString("messages.selection.tool_given"))
        assertTrue(language.getString("messages.help")!!.endsWith("&a/ib &7coordinates - get x and y coordinates of a pixel"))
        assertTrue(!language.contains("messages.gone") && language.contains("messages.reload"))

        val board = YamlConfiguration.loadConfiguration(File("plugins/FennoRex/boards/old.yml"))
        // centered: true becomes alignment center and is removed; the new default display gets
        // direction south and the old distance of 20.
        assertEquals(listOf("center", null, "south", 20.0, "17.6"), listOf(board.getString("scenes.scene1.object1.alignment"),
            board.get("scenes.scene1.object1.centered"), board.getString("displays.default.direction"),
            board.getDouble("displays.default.distance"), board.getString("internal.pluginversion")))
    }

    // /fennorex teleport NAME (and its completion), /fennorex reload (picking up a new font), /fennorex fonts.
    @Test @Order(2) @Timeout(300)
    fun teleportReloadFonts() {
        // Among the loaded boards only lobby starts with l, because noversion failed to load.
        assertTrue("completions: [lobby]" in server.run("tab Alice /ib teleport l"))
        assertTrue("No board" in server.run("Alice /ib teleport nothere"))
        assertTrue("Teleporting to board lobby" in server.run("Alice /ib teleport lobby"))
        val at = server.server.getPlayerExact("Alice")!!.location
        assertEquals(listOf(1.0, 65.0, 1.5, 180f), listOf(at.x, at.y, at.z, at.yaw))

        // The font is absent before the reload, so its later appearance shows that reload re-reads
        // the fonts folder.
        assertTrue("DejaVu Sans" !in server.run("Alice /ib fonts"))
        File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").copyTo(File("plugins/FennoRex/fonts/DejaVuSans.ttf"))
        assertTrue("Boards and config reloaded." in server.run("Alice /ib reload"))
        awaitLoaded()
        assertTrue("[to Alice] DejaVu Sans" in server.run("Alice /ib fonts"))
        // The reload brings back the same 10 frames, not duplicates.
        assertEquals(10, client.frames.size)
    }

    // Disabling takes the boards' frames away from the players, removes the plug-in's packet handler and ends
    // its thread pool.
    @Test @Order(3)
    fun disableClearsFramesAndHandlers() {
        // fennorex is the handler the plug-in put in Alice's network pipeline.
        assertTrue("fennorex" in client.m.pipeline().names())
        server.server.sync { server.plugin.isEnabled = false }
        assertEquals(0, client.frames.size)
        assertTrue("fennorex" !in client.m.pipeline().names())
        // A pool that has been shut down refuses new tasks with RejectedExecutionException.
        assertThrows(RejectedExecutionException::class.java) { server.plugin.submitToThreadPool {} }
    }
}
