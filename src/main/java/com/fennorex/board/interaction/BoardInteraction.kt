package com.fennorex.board.interaction

import com.fennorex.board.BoardPoint

/**
 * A click or scroll of a player at a pixel of a board.
 */
class BoardInteraction(val interactionType: BoardInteractionType, val point: BoardPoint)
