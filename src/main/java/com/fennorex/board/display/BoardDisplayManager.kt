package com.fennorex.board.display

import com.fennorex.FennoRex
import com.fennorex.data.board.BoardData
import com.fennorex.data.board.DisplayName
import com.fennorex.utility.Version
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.ChatColor

class BoardDisplayManager(private val plugin: FennoRex) {

    /**
     * Keyed by display name, so names are unique across loaded displays.
     */
    private val boardDisplays = ConcurrentHashMap<String, BoardDisplay>()

    /**
     * Gets the board display names loaded on the server.
     */
    val displayNames: Collection<String>
        get() = synchronized(this) {
            // This is the map's live key view, so it reflects later additions and removals.
            boardDisplays.keys
        }

    /**
     * Gets the currently loaded boards displays.
     */
    val displays: Collection<BoardDisplay>
        get() = synchronized(this) {
            boardDisplays.values
        }

    /**
     * Creates a new board display.
     * @param displayName the name of the display.
     * @param boardLocation the location of the board
     * @param boardData the board data
     * @return the created display, or null if it could not be loaded
     */
    fun createDisplay(displayName: DisplayName, boardLocation: BoardLocation, boardData: BoardData): BoardDisplay? = synchronized(this) {
        // A duplicate name is reported to the console and nothing is created.
        if (boardDisplays.containsKey(displayName.name)) {
            val error = "[FennoRex] Board display " + displayName.name + " was not loaded because a display under this name was already loaded."
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED.toString() + error)
            return null
        }
        // Check whether horizontal boards are supported by the server version.
        if (!Version.getCurrentVersion().higherOrEqual(Version.v1_13_R2) && (boardLocation.direction == WorldDirection.UP || boardLocation.direction == WorldDirection.DOWN)) {
            val error = "[FennoRex] Board display " + displayName.name + " was not loaded because horizontal boards are only supported on 1.13+ versions."
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED.toString() + error)
            return null
        }
        // Check for overlapping board displays.
        boardDisplays.values.forEach {
            if (boardLocation.overlaps(it)) {
                val error = "[FennoRex] Board named " + displayName.name + " was not loaded because its coordinates overlap with coordinates of board named " + it.name
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED.toString() + error)
                return null
            }
        }
        // Built only after every check passes, since the constructor already schedules the item
        // frame destroy task.
        val boardDisplay = BoardDisplay(plugin, displayName, boardLocation, boardData)
        boardDisplays[displayName.name] = boardDisplay
        return boardDisplay
    }

    /**
     * Gets a board display by its name.
     * @param name the name of the board display
     * @return the board display
     */
    fun getDisplay(name: String): BoardDisplay? = synchronized(this) {
        boardDisplays[name]
    }

    /**
     * Clears a board display from the map.
     * @param display the display
     */
    fun clearDisplay(display: BoardDisplay) {
        // Clears whichever display is registered under this name and does nothing if the name is
        // not loaded.
        synchronized(this) {
            boardDisplays[display.name]?.also {
                it.clearDisplay()
                boardDisplays.remove(display.name)
            }
        }
    }

    /**
     * Clears all the board displays.
     */
    fun clearDisplays() = synchronized(this) {
        // ConcurrentHashMap allows removal while its values are iterated; the lock is reentrant,
        // so the nested clearDisplay calls do not block.
        boardDisplays.values.forEach(this::clearDisplay)
        boardDisplays.clear()
    }

}
