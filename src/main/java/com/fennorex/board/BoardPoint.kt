package com.fennorex.board

/**
 * A pixel position on a board image, 0,0 being its top-left corner as the player sees it.
 */
data class BoardPoint(val x: Double, val y: Double)
