package com.fennorex.board.scripting

/**
 * Builds board functions by their config type name; null for names it does not know.
 */
interface BoardFunctionProvider {
    fun getBoardFunction(boardFunctionName: String): BoardFunction?
}
