package com.fennorex.board.rendering.scenes

import com.fennorex.board.display.BoardDisplay
import com.fennorex.data.player.BoardView
import com.fennorex.data.player.PlayerData

/**
 * Builds the scenes of one board and deletes it.
 */
interface BoardManager {
    /**
     * Builds a new scene for the view; a name the board does not have gives an empty scene.
     */
    fun getScene(sceneName: String, boardView: BoardView): BoardScene

    /**
     * The scene a view starts on, by the player's permissions; a null player (a global view) gets
     * the nopermission scene.
     */
    fun getDefaultSceneName(playerData: PlayerData?): String?

    /**
     * Deletes the board of the display; false when it cannot be deleted.
     */
    fun onDisplayDelete(display: BoardDisplay): Boolean
}
