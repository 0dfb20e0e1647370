/*
 * Toggles the paused state of a named board object.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.rendering.Pausable
import com.fennorex.board.scripting.BoardFunction

class SwitchPlaybackStateFunction : BoardFunction() {
    override fun execute() {
        // Only Pausable objects are toggled; missing or other objects are ignored.
        when (val boardObject = boardScene.getObject(getString("object"))) {
            is Pausable -> boardObject.pausedState = !boardObject.pausedState
        }
    }
}
