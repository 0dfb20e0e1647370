/*
 * Sets a named board object's enabled flag; an unknown object name changes nothing.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.AsyncFunction

class SetEnabledStateFunction : AsyncFunction() {
    override fun execute() {
        boardScene.getObject(getString("object"))?.also { it.enabled = getBoolean("enabled") } ?: return
    }
}
