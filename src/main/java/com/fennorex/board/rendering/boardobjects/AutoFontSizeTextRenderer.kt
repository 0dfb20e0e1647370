/*
 * Renders text as map bytes in the largest font size that fits the object's box, and caches the
 * render until the text or settings change. initialize reads the raw text and style and drops the
 * cache. isChanged resolves placeholders on every poll and drops the cache when the result differs
 * from the text last drawn. getNextFrame then rebuilds the render through generateText, which
 * binary-searches the font size and draws each line one character at a time.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.color.ColoredText

import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * Text drawn in the largest font size at which every line fits inside the object's width and
 * height. Lines start at the top and are aligned left, center or right inside the width.
 */
class AutoFontSizeTextRenderer : BoardObject() {

    private var text = ""
    private var font = "System"
    private var bold = false
    private var italic = false
    private var antiAliasing = false
    private var alignment = "left"
    private var removeColorCodes = false
    /**
     * Resolved text of the cached render; null until the first render.
     */
    private var lastUsedText: String? = null
    private var textRender: ByteArray? = null

    init {
        width = 128
        height = 128
        color = Color.BLACK
    }

    override fun initialize() {
        // Kept unprocessed so that isChanged resolves its placeholders again on every poll.
        text = getString("text", false) ?: ""
        font = getString("font", font)
        bold = getBoolean("bold")
        italic = getBoolean("italic")
        antiAliasing = getBoolean("antialiasing")
        alignment = getString("alignment", alignment)
        removeColorCodes = getBoolean("removecolorcodes")
        // Dropping the cache makes the next frame use the new settings.
        textRender = null
    }

    override fun isChanged(): Boolean {
        if (processText(text, removeColorCodes = removeColorCodes, replaceNewLine = true) != lastUsedText) {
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

    private fun lineWidth(metrics: FontMetrics, line: String) = line.sumOf { metrics.charWidth(it) }

    private fun metricsFor(graphics: Graphics2D, size: Int): FontMetrics {
        val style = (if (bold) Font.BOLD else 0) or (if (italic) Font.ITALIC else 0)
        graphics.font = Font(font, style, size)
        return graphics.fontMetrics
    }

    private fun generateText(): ByteArray {
        val processedText = processText(text, removeColorCodes = removeColorCodes, replaceNewLine = true)
        lastUsedText = processedText
        val lines = processedText.split("\n").map { ColoredText(it, color) }
        // BufferedImage rejects zero or negative sizes.
        val boxWidth = width.coerceAtLeast(1)
        val boxHeight = height.coerceAtLeast(1)

        val image = BufferedImage(boxWidth, boxHeight, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        if (antiAliasing) {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        }

        // Binary search for the largest size that fits, between 1 and the box height.
        var low = 1
        var high = boxHeight
        while (low < high) {
            // Rounds up so that low always moves: with low 1 and high 128 it tries 65, and if that
            // fits, low becomes 65.
            val size = (low + high + 1) / 2
            val metrics = metricsFor(graphics, size)
            val fits = metrics.height * lines.size <= boxHeight &&
                    lines.all { lineWidth(metrics, it.text) <= boxWidth }
            if (fits) low = size else high = size - 1
        }
        // When not even size 1 fits, low stays 1 and the text runs past the box.
        val metrics = metricsFor(graphics, low)

        lines.forEachIndexed { i, line ->
            val spare = (boxWidth - lineWidth(metrics, line.text)).coerceAtLeast(0)
            var x = when {
                alignment.equals("center", ignoreCase = true) -> spare / 2
                alignment.equals("right", ignoreCase = true) -> spare
                else -> 0
            }
            // Drawn one character at a time so each character takes its own colour; the advance is
            // the same charWidth sum that lineWidth uses, so the alignment matches.
            line.text.forEachIndexed { j, char ->
                graphics.color = line.textColors[j]
                // Baseline of line i: the full line heights above it plus the ascent.
                graphics.drawString(char.toString(), x, metrics.height * i + metrics.ascent)
                x += metrics.charWidth(char)
            }
        }
        graphics.dispose()
        return imageToBytes(image, boxWidth, boxHeight)
    }
}
