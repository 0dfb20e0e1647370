package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject

import java.awt.Color

/**
 * Fills its box with one colour. Without a width or height it takes its parent's, so a plain
 * background covers the whole scene.
 */
class BackgroundRenderer : BoardObject() {

    override var width: Int
        get() = if (super.width > 0) super.width else parent.width
        set(value) {
            super.width = value
        }
    override var height: Int
        get() = if (super.height > 0) super.height else parent.height
        set(value) {
            super.height = value
        }

    private var frame: ByteArray? = null
    private var frameColor: Color? = null

    override fun initialize() {
        // setValues stored the parent's size for a missing width or height; 0 keeps following it.
        super.width = getInt("width", 0)
        super.height = getInt("height", 0)
    }

    override fun isChanged(): Boolean = false

    override fun getNextFrame(): ByteArray? {
        val size = width * height
        // Rebuilt only when the colour or the size changed since the last frame.
        if (frame?.size != size || frameColor != color) {
            frameColor = color
            frame = ByteArray(size).apply { fill(plugin.converter.colorToByte(color, boardView.renderProperties)) }
        }
        return frame
    }
}
