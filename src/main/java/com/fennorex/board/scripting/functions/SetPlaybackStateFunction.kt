/*
 * Sets the paused state of a named board object from the "paused" setting.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.rendering.Pausable
import com.fennorex.board.scripting.BoardFunction

class SetPlaybackStateFunction : BoardFunction() {
    override fun execute() {
        // Only Pausable objects are changed; missing or other objects are ignored.
        when (val boardObject = boardScene.getObject(getString("object"))) {
            is Pausable -> boardObject.pausedState = getBoolean("paused")
        }
    }
}
