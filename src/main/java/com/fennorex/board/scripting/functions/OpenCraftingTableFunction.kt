/*
 * Opens a crafting grid for the view's player, with no workbench block needed.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction

class OpenCraftingTableFunction : BoardFunction() {
    override fun execute() {
        boardView.individualPlayer?.player?.openWorkbench(null, true) ?: return
    }
}
