package com.fennorex.board.rendering.image

import com.fennorex.board.rendering.RenderProperties

/**
 * What an Image is loaded from; equal properties share one Image in the ImageCache. A width or
 * height of 0 keeps the image's own, and refreshTime is in seconds.
 */
data class ImageProperties(
    val imageName: String,
    val width: Int,
    val height: Int,
    val refresh: Boolean,
    val refreshTime: Long,
    val renderProperties: RenderProperties
)
