package com.fennorex.data.board

import java.util.Locale

/**
 * The name of a display among all loaded displays: the board's name for its "default" display,
 * otherwise "board#display" (board names cannot hold '#').
 */
class DisplayName(boardName: BoardName, displayKey: String) : Name {
    override val name = if (displayKey.equals("default", true)) boardName.name
        else boardName.name + "#" + displayKey.lowercase(Locale.ROOT)
}
