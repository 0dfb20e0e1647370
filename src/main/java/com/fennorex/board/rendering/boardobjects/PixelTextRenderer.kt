/*
 * Renders text to board bytes by drawing it with a 10-point Dialog font onto an ARGB image, then
 * enlarging each opaque pixel into a fontScale square of its converted map colour. The result is
 * cached in textRender and rebuilt lazily by getNextFrame once isChanged sees the processed text
 * differ from lastUsedText, the text last drawn. Alignment only shifts getX, so changing it needs
 * no rebuild.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.color.ColoredText

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage

/**
 * Text in a small pixel font without anti-aliasing, each font pixel drawn as a square of fontScale
 * map pixels. § colour codes colour the letters that follow them.
 */
class PixelTextRenderer : BoardObject() {

    private var text = ""
    private var fontScale = 1
    private var alignment = "left"
    private var lastUsedText: String? = null
    private var textRender: ByteArray? = null

    init {
        color = Color.BLACK
    }

    fun setText(text: String) {
        this.text = text
    }

    fun setFontScale(fontScale: Int) {
        this.fontScale = fontScale.coerceAtLeast(1)
        // Clearing the cached render makes the next getNextFrame rebuild at the new scale.
        textRender = null
    }

    fun setAlignment(alignment: String) {
        this.alignment = alignment
    }

    override fun initialize() {
        text = getString("text", false) ?: text
        setFontScale(getInt("fontscale", fontScale))
        alignment = getString("alignment", alignment)
    }

    /**
     * "center" and "right" place the text inside its parent's width; text wider than the parent
     * starts at the parent's left edge.
     */
    override fun getX(): Int {
        // Example: with a parent 128 wide and text 40 wide, spare is 88, so center adds 44 and
        // right adds 88.
        val spare = (parent.width - width).coerceAtLeast(0)
        return super.getX() + when {
            alignment.equals("center", ignoreCase = true) -> spare / 2
            alignment.equals("right", ignoreCase = true) -> spare
            else -> 0
        }
    }

    override fun isChanged(): Boolean {
        // Compares against the text last drawn, so a new setText value takes effect here rather
        // than at once.
        if (processText(text, replaceNewLine = true) != lastUsedText) {
            textRender = null
            return true
        }
        return false
    }

    override fun getNextFrame(): ByteArray? {
        if (textRender == null) {
            textRender = generateText()
        }
        return textRender
    }

    private fun generateText(): ByteArray {
        val processedText = processText(text, replaceNewLine = true)
        lastUsedText = processedText
        val lines = processedText.split("\n").map { ColoredText(it, color) }

        val metrics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().run {
            font = FONT
            fontMetrics.also { dispose() }
        }
        // Takes the widest line by its summed character widths, at least 1 so that empty text
        // still gives a valid image.
        val imageWidth = lines.maxOf { line -> line.text.sumOf { metrics.charWidth(it) } }.coerceAtLeast(1)
        val lineHeight = metrics.height
        val image = BufferedImage(imageWidth, lineHeight * lines.size, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.font = FONT
        lines.forEachIndexed { i, line ->
            var x = 0
            line.text.forEachIndexed { j, char ->
                graphics.color = line.textColors[j]
                // The y coordinate is the baseline: the line's top plus the font ascent.
                graphics.drawString(char.toString(), x, lineHeight * i + metrics.ascent)
                x += metrics.charWidth(char)
            }
        }
        graphics.dispose()

        // Each opaque font pixel becomes a fontScale × fontScale square of its map colour.
        width = image.width * fontScale
        height = image.height * fontScale
        val bytes = ByteArray(width * height)
        // Caches each distinct ARGB value's converted byte, so the converter runs once per colour.
        val colorBytes = HashMap<Int, Byte>()
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                // Fully transparent pixels are skipped, leaving their bytes at zero.
                if (argb ushr 24 == 0) continue
                val byte = colorBytes.getOrPut(argb) {
                    plugin.converter.colorToByte(Color(argb, true), boardView.renderProperties)
                }
                for (dy in 0 until fontScale) {
                    // Example: with fontScale 2 and an image 10 wide (width 20), pixel (3,1) fills
                    // bytes 46–47, then 66–67.
                    val row = (y * fontScale + dy) * width + x * fontScale
                    bytes.fill(byte, row, row + fontScale)
                }
            }
        }
        return bytes
    }

    private companion object {
        val FONT = Font(Font.DIALOG, Font.PLAIN, 10)
    }
}
