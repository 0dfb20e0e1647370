package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject

/**
 * Runs its functions once, "delay" milliseconds after its scene is shown (again after each entry
 * into the scene). Draws nothing.
 */
class DelayedFunctionTimer : BoardObject() {
    private var delay = 1000L
    private var startTime = 0L
    private var started = false
    private var fired = false

    override fun initialize() {
        delay = getLong("delay", delay)
    }

    override fun onSceneEnter() {
        started = false
        fired = false
    }

    override fun isChanged(): Boolean {
        if (fired) return false
        val now = System.currentTimeMillis()
        if (!started) {
            startTime = now
            started = true
        }
        if (now - startTime >= delay) {
            fired = true
            functions.values.forEach { it.executeFunction() }
        }
        return false
    }

    override fun getNextFrame(): ByteArray? = null
}
