package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction

class ChangeObjectParametersFunction : BoardFunction() {
    override fun execute() {
        val objectName = getString("object")
        // Returns early when the "object" key is absent or names no object in the current scene.
        val boardObject = objectName?.let { boardScene.getObject(it) } ?: return
        // The "parameters" settings are laid over the object's own, and the object is set up again.
        boardObject.changeValues(getSection("parameters") ?: return)
    }
}
