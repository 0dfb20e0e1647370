package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject

/**
 * Runs its functions every "delay" milliseconds while its scene is shown, the first time one delay
 * after the scene is shown. Draws nothing.
 */
class RepeatFunctionTimer : BoardObject() {
    private var delay = 1000L
    private var lastRun = 0L
    private var started = false

    override fun initialize() {
        delay = getLong("delay", delay)
    }

    override fun onSceneEnter() {
        started = false
    }

    override fun isChanged(): Boolean {
        val now = System.currentTimeMillis()
        if (!started) {
            lastRun = now
            started = true
        }
        if (now - lastRun >= delay) {
            // Counted from the planned time, so polling late does not add up; after a long pause
            // it runs once and counts from now.
            lastRun = if (now - lastRun >= 2 * delay) now else lastRun + delay
            functions.values.forEach { it.executeFunction() }
        }
        return false
    }

    override fun getNextFrame(): ByteArray? = null
}
