package com.fennorex.board.rendering

/**
 * How a board turns colours into map bytes: the advanced palette (built from the colour space
 * data) or the server's own, and whether images are dithered first.
 */
data class RenderProperties(val advancedPalette: Boolean, val dithering: Boolean)
