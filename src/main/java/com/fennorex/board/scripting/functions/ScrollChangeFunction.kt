/*
 * Moves the scroll position of a named scroll pane by the configured steps, 10 on each axis by
 * default.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.rendering.boardobjects.ScrollPaneRenderer
import com.fennorex.board.scripting.AsyncFunction

class ScrollChangeFunction : AsyncFunction() {
    override fun execute() {
        val xChange = getInt("xchange", 10)
        val yChange = getInt("ychange", 10)

        // A missing object, or one that is not a ScrollPaneRenderer, is ignored.
        when (val renderer = boardScene.getObject(getString("object"))) {
            is ScrollPaneRenderer -> {
                renderer.addScrollXOffset(xChange)
                renderer.addScrollYOffset(yChange)
            }
        }
    }
}
