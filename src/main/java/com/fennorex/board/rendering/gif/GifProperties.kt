package com.fennorex.board.rendering.gif

import com.fennorex.board.rendering.RenderProperties

/**
 * What a Gif is loaded from; equal properties share one Gif in the GifCache. A width or height of 0
 * keeps the gif's own.
 */
data class GifProperties(
    val gifName: String,
    val width: Int,
    val height: Int,
    val renderProperties: RenderProperties
)
