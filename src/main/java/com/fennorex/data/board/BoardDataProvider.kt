package com.fennorex.data.board

import com.fennorex.FennoRex
import java.util.concurrent.ConcurrentHashMap

/**
 * The loaded boards by name.
 */
class BoardDataProvider(plugin: FennoRex) {

    private val boardData = ConcurrentHashMap<String, BoardData>()

    val boards: Collection<BoardData>
        get() = boardData.values

    val boardNames: Collection<String>
        get() = boardData.keys

    fun getBoard(name: String): BoardData? = boardData[name]

    /**
     * Registers a board read from its file, clearing the one it replaces first, and creates its
     * displays.
     */
    @Synchronized
    fun createBoard(board: BoardData) {
        boardData.put(board.name, board)?.clear()
        board.createDisplays()
    }

    @Synchronized
    fun removeBoard(board: BoardData) {
        boardData.remove(board.name, board)
        board.clear()
    }

    @Synchronized
    fun clearBoards() {
        boardData.values.forEach { it.clear() }
        boardData.clear()
    }
}
