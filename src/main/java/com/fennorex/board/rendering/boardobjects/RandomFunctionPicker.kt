package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject

/**
 * Runs one of its functions, picked at random, each time its scene is shown. Draws nothing.
 */
class RandomFunctionPicker : BoardObject() {
    private var picked = false

    override fun initialize() {}

    override fun onSceneEnter() {
        picked = false
    }

    override fun isChanged(): Boolean {
        if (!picked) {
            picked = true
            functions.values.randomOrNull()?.executeFunction()
        }
        return false
    }

    override fun getNextFrame(): ByteArray? = null
}
