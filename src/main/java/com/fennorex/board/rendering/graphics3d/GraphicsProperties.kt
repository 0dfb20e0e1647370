package com.fennorex.board.rendering.graphics3d

import com.fennorex.utility.math.Position

/**
 * What a Graphics3D is built from; equal properties share one Graphics3D in the GraphicsCache.
 * elementPositions turns named model parts about their pivots before the object is placed.
 */
data class GraphicsProperties(
    val width: Int,
    val height: Int,
    val objectPosition: Position,
    val elementPositions: Map<String, Position>,
    val type: Model
)
