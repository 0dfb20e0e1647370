package com.fennorex.example

import com.fennorex.FennoRex
import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.BoardObjectProvider
import com.fennorex.board.scripting.BoardFunction
import com.fennorex.board.scripting.BoardFunctionProvider
import java.awt.Color
import org.bukkit.plugin.java.JavaPlugin

/**
 * Adds the board object type "stripes" and the board function type "log" to FennoRex, and logs when its boards
 * have loaded. FennoRex is enabled first (depend in plugin.yml); it asks the providers when a scene is built.
 */
class FennoRexExample : JavaPlugin() {
    override fun onEnable() {
        val fennoRex = server.pluginManager.getPlugin("FennoRex") as FennoRex
        fennoRex.registerBoardObjectProvider(object : BoardObjectProvider {
            override fun getBoardObject(boardObjectName: String) = if (boardObjectName == "stripes") Stripes() else null
        })
        fennoRex.registerBoardFunctionProvider(object : BoardFunctionProvider {
            override fun getBoardFunction(boardFunctionName: String) = if (boardFunctionName == "log") Log(this@FennoRexExample) else null
        })
        fennoRex.registerBoardLoadListener { logger.info("FennoRex boards loaded") }
    }
}

/** Horizontal stripes "stripe" pixels high (8 by default), in "color" and "color2" (black by default). */
class Stripes : BoardObject() {
    private var stripe = 8
    private var color2 = Color.BLACK

    override fun initialize() {
        stripe = getInt("stripe", stripe)
        color2 = getColor("color2") ?: color2
    }

    override fun isChanged() = false

    override fun getNextFrame(): ByteArray {
        val colors = listOf(color, color2).map { plugin.converter.colorToByte(it, boardView.renderProperties) }
        return ByteArray(width * height) { colors[it / width / stripe % 2] }
    }
}

/** Writes "message" to the example's log, with the name of the player whose board ran it. */
class Log(private val example: JavaPlugin) : BoardFunction() {
    override fun execute() = example.logger.info("${boardView.individualPlayer?.player?.name ?: "board"}: ${getString("message", "")}")
}
