package com.fennorex.board.rendering

/**
 * Makes board objects by the type name a board file gives (lowercase); null for names it does not
 * know. Other plug-ins register their own through FennoRex.registerBoardObjectProvider.
 */
interface BoardObjectProvider {
    fun getBoardObject(boardObjectName: String): BoardObject?
}
