/*
 * The kinds of player input a board passes on to its objects.
 */
package com.fennorex.board.interaction

enum class BoardInteractionType {
    CLICK,
    SCROLL_UP,
    SCROLL_DOWN
}
