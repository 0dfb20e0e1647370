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
class BoardDeletionScene(override val boardView: BoardView) : BoardScene(boardView) {

    init {
        // Initialize the scene with a background, a text and two buttons
        val messageProvider = boardView.plugin.messageProvider
        // The root is not stored in boardObjects; each object takes its placement from it through
        // inheritFromParent.
        val root = SceneRootRenderer(this)
        root.setBoardView(boardView)

        boardObjects["background"] = BackgroundRenderer().apply {
            inheritFromParent(root)
            setColor(Color.BLACK)
            setWidth(canvasWidth)
            setHeight(canvasHeight)
        }
        // If the canvas is large enough, show a warning text
        if (canvasWidth > 128) {
            boardObjects["text"] = PixelTextRenderer().apply {
                inheritFromParent(root)
                setText(messageProvider.getMessage(Message.DELETE_CONFIRM_BOARDMESSAGE))
                setColor(Color.WHITE)
                setYOffset(10)
                setFontScale(
                    if (canvasWidth > 384) 2 else 1
                )
            }
        }

        // Cancel button
        boardObjects["cancel_button"] = BoardButton().apply button@{
            inheritFromParent(root)
            setXOffset(2)
            setYOffset(50)
            setColor(Color.RED)
            setWidth(60)
            setHeight(30)
            setCornerRadius(15)
            setOutlineWidth(1)
            setOutlineHoverColor(Color.WHITE)
            registerOnClick {
                // Go back to the default scene
                boardView.setDefaultScene()
            }
            addChild("cancel_text", PixelTextRenderer().apply {
                // The labelled receiver makes the caption inherit from the button, so it is
                // positioned relative to the button rather than the root.
                inheritFromParent(this@button)
                setColor(Color.WHITE)
                setAlignment("center")
                setYOffset(10)
                setText(messageProvider.getMessage(Message.DELETE_CANCEL))
                setFontScale(1)
            })
        }

        // Delete button
        boardObjects["delete_button"] = BoardButton().apply button@{
            inheritFromParent(root)
            setColor(Color.GREEN)
            setWidth(60)
            setHeight(30)
            setCornerRadius(15)
            // Reads the width set above, so setWidth must stay before this line: 2 + 60 + 4 = 66,
            // leaving a 4 pixel gap after the cancel button.
            setXOffset(2 + width + 4)
            setYOffset(50)
            setOutlineWidth(1)
            setOutlineHoverColor(Color.WHITE)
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
                setColor(Color.WHITE)
                setAlignment("center")
                setYOffset(10)
                setText(messageProvider.getMessage(Message.DELETE_CONFIRM))
                setFontScale(1)
            })
        }
    }
}
