package com.fennorex.data.board

import com.fennorex.board.display.BoardLocation
import com.fennorex.board.rendering.RenderProperties

/**
 * The settings read from a board file; boardLocations holds one location per key under "displays".
 */
class BoardProperties(
    val boardName: BoardName,
    val renderProperties: RenderProperties,
    val resetOnRadiusExit: Boolean,
    val global: Boolean,
    val boardLocations: Map<String, BoardLocation>
)
