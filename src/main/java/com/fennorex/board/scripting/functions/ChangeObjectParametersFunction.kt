package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction

class ChangeObjectParametersFunction : BoardFunction() {
    override fun execute() {
        val objectName = getString("object")
        // Returns early when the "object" key is absent or names no object in the current scene.
        val boardObject = objectName?.let { boardScene.getObject(it) } ?: return

        /*TODO: Create board object parameter map and have each board object implement a
         function to adjust each parameter based on value.
        */
    }
}
