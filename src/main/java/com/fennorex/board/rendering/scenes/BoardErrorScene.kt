package com.fennorex.board.rendering.scenes

import com.fennorex.board.rendering.boardobjects.BackgroundRenderer
import com.fennorex.board.rendering.boardobjects.PixelTextRenderer
import com.fennorex.board.rendering.boardobjects.SceneRootRenderer
import com.fennorex.data.player.BoardView
import java.awt.Color

/**
 * Shows a fixed "Error" heading with the given error text below it.
 */
class BoardErrorScene(override val boardView: BoardView, val error: String) : BoardScene(boardView) {

    init {
        // Initialize the scene with a background and text objects
        val root = SceneRootRenderer(this)
        root.setBoardView(boardView)

        boardObjects["background"] = BackgroundRenderer().apply {
            inheritFromParent(root)
            setColor(Color.BLACK)
            setWidth(canvasWidth)
            setHeight(canvasHeight)
        }
        boardObjects["text"] = PixelTextRenderer().apply {
            inheritFromParent(root)
            setText("Error")
            setColor(Color.RED)
            setXOffset(5)
            setYOffset(10)
            setFontScale(3)
        }
        boardObjects["text2"] = PixelTextRenderer().apply {
            inheritFromParent(root)
            setText(error)
            setColor(Color.WHITE)
            setXOffset(5)
            // Starts at 50, below the scale 3 heading drawn at 10.
            setYOffset(50)
            // If the canvas is large enough, the text will be larger
            setFontScale(
                if (canvasWidth > 128 && canvasHeight > 128) 2
                else 1
            )
        }
    }
}
