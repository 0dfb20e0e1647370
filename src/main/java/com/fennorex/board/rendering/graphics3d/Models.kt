/*
 * Loads three OBJ text resources from the classpath once, at enum initialization, and exposes each
 * one's lines as modelFile through the Model interface.
 */
package com.fennorex.board.rendering.graphics3d

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

enum class Models(resourcePath: String) : Model {
    HEAD("/com/fennorex/board/rendering/graphics3d/resources/head.obj"),
    NORMAL("/com/fennorex/board/rendering/graphics3d/resources/steve.obj"),
    SLIM("/com/fennorex/board/rendering/graphics3d/resources/alex.obj");

    override val modelFile: List<String>

    init {
        // A missing resource makes this cast throw, so enum initialization fails.
        val modelStream: InputStream = this::class.java.getResourceAsStream(resourcePath) as InputStream
        val modelReader = BufferedReader(InputStreamReader(modelStream))
        modelFile = modelReader.readLines()
    }
}
