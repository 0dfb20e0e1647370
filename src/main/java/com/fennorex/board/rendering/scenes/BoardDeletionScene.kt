package com.fennorex.board.rendering.scenes

import com.fennorex.board.rendering.boardobjects.BackgroundRenderer
import com.fennorex.board.rendering.boardobjects.BoardButton
import com.fennorex.board.rendering.boardobjects.PixelTextRenderer
import com.fennorex.board.rendering.boardobjects.SceneRootRenderer
import com.fennorex.data.player.BoardView
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import java.awt.Color

/**
 * Confirmation screen for deleting the board, with a cancel button on the left and a delete button
 * to its right.
 */
class BoardDeletionScene(val boardView: BoardView) : BoardScene(boardView) {

    init {
        // Initialize the scene with a background, a text and two buttons
        val messageProvider = boardView.plugin.messageProvider
        // The root is not stored in boardObjects; each object takes its placement from it through
        // inheritFromParent.
        val root = SceneRootRenderer(this)
        root.boardView = boardView

        boardObjects["background"] = BackgroundRenderer().apply {
            inheritFromParent(root)
            color = Color.BLACK
            width = canvasWidth
            height = canvasHeight
        }
        // If the canvas is large enough, show a warning text
        if (canvasWidth > 128) {
            boardObjects["text"] = PixelTextRenderer().apply {
                inheritFromParent(root)
                setText(messageProvider.getMessage(Message.DELETE_CONFIRM_BOARDMESSAGE))
                color = Color.WHITE
                yOffset = 10
                setFontScale(
                    if (canvasWidth > 384) 2 else 1
                )
            }
        }

        // Cancel button
        boardObjects["cancel_button"] = BoardButton().apply button@{
            inheritFromParent(root)
            xOffset = 2
            yOffset = 50
            color = Color.RED
            width = 60
            height = 30
            cornerRadius = 15
            outlineWidth = 1
            outlineHoverColor = Color.WHITE
            registerOnClick {
                // Go back to the default scene
                boardView.setDefaultScene()
            }
            addChild("cancel_text", PixelTextRenderer().apply {
                // The labelled receiver makes the caption inherit from the button, so it is
                // positioned relative to the button rather than the root.
                inheritFromParent(this@button)
                color = Color.WHITE
                setAlignment("center")
                yOffset = 10
                setText(messageProvider.getMessage(Message.DELETE_CANCEL))
                setFontScale(1)
            })
        }

        // Delete button
        boardObjects["delete_button"] = BoardButton().apply button@{
            inheritFromParent(root)
            color = Color.GREEN
            width = 60
            height = 30
            cornerRadius = 15
            // Reads the width set above, so width must be set before this line: 2 + 60 + 4 = 66,
            // leaving a 4 pixel gap after the cancel button.
            xOffset = 2 + width + 4
            yOffset = 50
            outlineWidth = 1
            outlineHoverColor = Color.WHITE
            registerOnClick {
                // Delete the board
                if (boardView.boardDisplay.delete()) {
                    // If the board was deleted, notify the player
                    boardView.individualPlayer?.player?.let {
                        plugin.textManager.sendMessage(it, Message.DELETE_COMPLETE)
                    }
                } else {
                    // If the board could not be deleted, send an error message
                    boardView.individualPlayer?.player?.let {
                        plugin.textManager.sendMessage(it, ErrorMessage.BOARD_NOT_DELETABLE)
                    }
                }
            }
            addChild("confirm_text", PixelTextRenderer().apply {
                inheritFromParent(this@button)
                color = Color.WHITE
                setAlignment("center")
                yOffset = 10
                setText(messageProvider.getMessage(Message.DELETE_CONFIRM))
                setFontScale(1)
            })
        }
    }
}
