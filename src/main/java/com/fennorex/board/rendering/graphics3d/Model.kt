package com.fennorex.board.rendering.graphics3d

/**
 * The lines of an OBJ model that Graphics3D reads.
 */
interface Model {
    val modelFile: List<String>
}
