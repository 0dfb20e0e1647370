package com.fennorex

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.bukkit.craftbukkit.Console
import org.bukkit.craftbukkit.loadBuiltIns
import org.bukkit.craftbukkit.v1_19_R2.CraftServer
import org.bukkit.plugin.PluginDescriptionFile

/**
 * The stand-in server started in-process, as the README's start does, with FennoRex from the class path (and the
 * stand-in plug-ins but those in [without]); [run] takes the start's console lines and returns what they printed.
 * Files under plugins/FennoRex named in [files] are written before the plug-in is enabled.
 */
class TestServer(files: Map<String, String> = emptyMap(), vararg without: String) : AutoCloseable {
    private val out = ByteArrayOutputStream()
    private val original = System.out
    val server: CraftServer
    private val console: Console

    init {
        // A fresh data folder, but for the palette the first enable generated (which takes a while).
        File("plugins").walkBottomUp().filter { "palettes" !in it.path }.forEach { it.delete() }
        files.forEach { (path, text) -> File("plugins/FennoRex/$path").apply { parentFile.mkdirs() }.writeText(text) }
        System.setOut(PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) = synchronized(out) { out.write(b); original.write(b) }
        }, true))
        server = CraftServer()
        loadBuiltIns(server, without.toSet())
        server.loadPlugin(PluginDescriptionFile(javaClass.getResource("/plugin.yml")!!.readText()))
        server.enablePlugins()
        console = Console(server)
    }

    val plugin get() = server.pluginManager.getPlugin("FennoRex") as FennoRex

    /** Runs console lines, one per argument; returns what was printed meanwhile. */
    fun run(vararg lines: String) = printed { lines.forEach { console.run(it.trim().split(Regex("\\s+"))) } }

    /** What was printed while [action] ran. */
    fun printed(action: () -> Unit): String {
        val start = synchronized(out) { out.size() }
        action()
        return synchronized(out) { String(out.toByteArray(), start, out.size() - start) }
    }

    override fun close() {
        server.shutdown()
        System.setOut(original)
    }
}
