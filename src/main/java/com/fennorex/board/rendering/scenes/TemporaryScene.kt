/*
 * Declares a scene that adds no objects; only BoardScene's constructor runs.
 */
package com.fennorex.board.rendering.scenes

import com.fennorex.data.player.BoardView

class TemporaryScene(val boardView: BoardView) : BoardScene(boardView) {


}
