package com.fennorex.board.interaction

/**
 * A board object that reacts to interactions itself.
 */
interface BoardInteractionListener {
    /**
     * Returns true when the interaction was handled, so no other object gets it.
     */
    fun registerInteraction(interaction: BoardInteraction): Boolean
}
