/*
 * Builds a fixed error screen for one board view. When it is created, it attaches three objects to
 * a shared scene root: a full-canvas black background, a large red heading and the given error
 * string below it. All three are stored in boardObjects under fixed keys.
 */
package com.fennorex.board.rendering.scenes

import com.fennorex.board.rendering.boardobjects.BackgroundRenderer
import com.fennorex.board.rendering.boardobjects.PixelTextRenderer
import com.fennorex.board.rendering.boardobjects.SceneRootRenderer
import com.fennorex.data.player.BoardView
import java.awt.Color

class BoardErrorScene(val boardView: BoardView, val error: String) : BoardScene(boardView) {

    init {
        // Initialize the scene with a background and text objects
        val root = SceneRootRenderer(this)
        root.boardView = boardView

        boardObjects["background"] = BackgroundRenderer().apply {
            inheritFromParent(root)
            color = Color.BLACK
            width = canvasWidth
            height = canvasHeight
        }
        boardObjects["text"] = PixelTextRenderer().apply {
            inheritFromParent(root)
            setText("Error")
            color = Color.RED
            xOffset = 5
            yOffset = 10
            // Scale 3 does not depend on canvas size, so the heading keeps this size even on small
            // canvases.
            setFontScale(3)
        }
        boardObjects["text2"] = PixelTextRenderer().apply {
            inheritFromParent(root)
            setText(error)
            color = Color.WHITE
            xOffset = 5
            // Sits 40 pixels below the heading's offset of 10.
            yOffset = 50
            // If the canvas is large enough, the text will be larger
            setFontScale(
                if (canvasWidth > 128 && canvasHeight > 128) 2
                else 1
            )
        }
    }
}
