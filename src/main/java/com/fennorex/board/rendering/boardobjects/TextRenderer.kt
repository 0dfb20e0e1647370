/*
 * Renders configurable, possibly multi-line text into an image frame, with per-character chat
 * colours and an optional outline. initialize reads the settings once. getNextFrame then builds
 * the image lazily through generateText and caches the bytes in textRender until isChanged sees
 * that the processed text differs from lastUsedText and clears that cache. prepareGraphics is
 * applied to both a throwaway measuring canvas and the real canvas so their font metrics agree.
 * The width, height and offset getters reflect the most recently generated image.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.color.ColoredText
import com.fennorex.utility.text.Capitalization

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.TextAttribute
import java.awt.image.BufferedImage
import java.util.HashMap

class TextRenderer : BoardObject() {

    private var font: String = "System"
    private var fontSize: Int = 16
    private var bold: Boolean = false
    private var italic: Boolean = false
    var text: String = ""
    private var lastUsedText: String = ""
    private var alignment: String = "left"
    private var removeColorCodes: Boolean = false
    private var capitalization = Capitalization.DEFAULT
    private var antiAliasing: Boolean = false
    private var spacing: Double? = null
    /**
     * Extra font attributes passed to deriveFont; initialize only adds TRACKING, and only when
     * spacing is set.
     */
    private val attributes = HashMap<TextAttribute, Any?>()

    private var outlineColor: Color? = null
    private var outlineStroke = BasicStroke(2f)

    /**
     * Pixels reserved on each side for the outline: the stroke width rounded up, so 2.5 gives 3,
     * or 0 when no outline colour is set.
     */
    private val strokeWidth: Int
        get() = outlineColor?.let { Math.ceil(outlineStroke.lineWidth.toDouble()).toFloat().toInt() } ?: 0

    override var height: Int = 0
    override var width: Int = 0
    /**
     * The getter moves the image left by strokeWidth so outlined glyphs sit where unoutlined ones
     * would, then aligns it in the parent: with parent width 128 and image width 40, center adds
     * 44 and right adds 88, and an image wider than the parent is clamped to 0.
     */
    override var xOffset: Int
        get() {
            var alignmentOffset = 0
            if (alignment.equals("center", ignoreCase = true)) {
                alignmentOffset = (0.5 * (parent.width - width)).toInt()
                if (alignmentOffset < 0) alignmentOffset = 0
            } else if (alignment.equals("right", ignoreCase = true)) {
                alignmentOffset = parent.width - width
                if (alignmentOffset < 0) alignmentOffset = 0
            }
            return super.xOffset - strokeWidth + alignmentOffset
        }
        set(value) {
            super.xOffset = value
        }

    override var yOffset: Int
        get() {
            // Moves up by strokeWidth for the same reason the xOffset getter moves left.
            return super.yOffset - strokeWidth
        }
        set(value) {
            super.yOffset = value
        }

    /**
     * Cached frame bytes; null means the next getNextFrame call must regenerate them.
     */
    private var textRender: ByteArray? = null

    init {
        // Starting text colour, which generateText hands to ColoredText as both the default colour
        // and the target of a §r reset.
        color = Color.black
    }

    override fun initialize() {
        text = getString("text", false) ?: ""
        antiAliasing = getBoolean("antialiasing")
        bold = getBoolean("bold")
        italic = getBoolean("italic")
        font = getString("font", font)
        fontSize = getInt("fontsize", fontSize)
        spacing = getDouble("spacing")
        outlineColor = getColor("outlinecolor")
        outlineStroke = BasicStroke(getDouble("outlinestroke", 2.0).toFloat())
        removeColorCodes = getBoolean("removecolorcodes")
        alignment = getString("alignment", alignment)

        // Only lowercase or uppercase, in any letter case, change the setting; any other value or
        // a missing key leaves it as it was.
        val capitalizationString = getString("capitalization")
        if (capitalizationString != null) {
            if (capitalizationString.equals("lowercase", ignoreCase = true)) {
                capitalization = Capitalization.LOWERCASE
            } else if (capitalizationString.equals("uppercase", ignoreCase = true)) {
                capitalization = Capitalization.UPPERCASE
            }
        }

        if (spacing != null) {
            attributes[TextAttribute.TRACKING] = spacing
        }
    }

    override fun isChanged(): Boolean {
        // Only the processed text is compared, so changing other settings alone does not
        // invalidate the cached frame; a difference clears textRender so getNextFrame redraws.
        if (processText(text, capitalization, removeColorCodes, true) != lastUsedText) {
            textRender = null
            return true
        }
        return false
    }

    override fun getNextFrame(): ByteArray? {
        if (textRender == null) {
            // Runs on the first call and after isChanged has cleared the cache.
            textRender = generateText()
        }
        return textRender
    }

    private fun prepareGraphics(graphics: Graphics2D) {
        graphics.color = color
        if (antiAliasing) {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        }
        // Bold and italic are OR-ed, so setting both gives Font.BOLD | Font.ITALIC.
        val fontStyle = (if (bold) Font.BOLD else 0) or (if (italic) Font.ITALIC else 0)
        graphics.font = Font(font, fontStyle, fontSize).deriveFont(attributes)
    }

    private fun generateText(): ByteArray {
        //Create colored-text array
        val processedText = processText(text, capitalization, removeColorCodes, true)
        // Recorded before drawing so the next isChanged compares against exactly this string.
        lastUsedText = processedText
        // split always yields at least one element, so maxOf below never sees an empty array.
        val lineText = processedText.split("\n").toTypedArray()
        val coloredTexts: Array<ColoredText> = Array(lineText.size) { i -> ColoredText(lineText[i], color) }

        //Create test image
        val testImage = BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB)
        val testGraphics: Graphics2D = testImage.createGraphics()
        prepareGraphics(testGraphics)

        //Find image width and height
        val maxWidth = coloredTexts.maxOf { testGraphics.fontMetrics.stringWidth(it.text) }
        val lineHeight = testGraphics.fontMetrics.height
        // Room for the widest line plus an outline margin on both sides and 2 spare pixels: a
        // widest line of 50 with stroke 2 gives 56 wide, and two lines of height 19 give 42 high.
        val image = BufferedImage(
            maxWidth + 2 * strokeWidth + 2,
            lineHeight * lineText.size + 2 * strokeWidth,
            BufferedImage.TYPE_INT_ARGB
        )
        val graphics: Graphics2D = image.createGraphics()
        prepareGraphics(graphics)
        // Stored so the xOffset getter can align the finished image.
        width = image.width
        height = image.height

        val originalStroke = graphics.stroke
        val originalTransform = graphics.transform
        for (i in coloredTexts.indices) {
            //Write default color before override in colored strings
            graphics.color = color
            graphics.stroke = originalStroke

            //Get current and default colors
            val colorText = coloredTexts[i].text
            val colors = coloredTexts[i].textColors

            //Create Shape to draw
            val frc = graphics.fontRenderContext
            val glyphVector = graphics.font.createGlyphVector(frc, colorText)
            val textShape = glyphVector.outline

            //Find the current alignment offset
            val textWidth = testGraphics.fontMetrics.stringWidth(colorText)
            var alignmentOffset = 0
            if (alignment.equals("center", ignoreCase = true)) {
                alignmentOffset = (0.5 * (maxWidth - textWidth)).toInt()
                if (alignmentOffset < 0) alignmentOffset = 0
            } else if (alignment.equals("right", ignoreCase = true)) {
                alignmentOffset = maxWidth - textWidth
                if (alignmentOffset < 0) alignmentOffset = 0
            }
            // Subtracting the shape's top, which lies above the baseline, puts the glyph tops at
            // this line's row plus the outline margin.
            graphics.translate(
                textShape.bounds2D.x + strokeWidth + alignmentOffset,
                lineHeight * i - textShape.bounds2D.y + strokeWidth
            )

            //Split shape into glyphs, individually color and draw
            for (g in 0 until glyphVector.numGlyphs) {
                //Create glyph shape
                val charShape = glyphVector.getGlyphOutline(g)

                //Write outline
                if (outlineColor != null) {
                    // The outline is stroked before the fill, so the fill covers the inner half of
                    // the stroke.
                    graphics.color = outlineColor
                    graphics.stroke = outlineStroke
                    graphics.draw(charShape)
                }

                //Write letter
                graphics.color = colors[g]
                graphics.fill(charShape)
            }
            // Restoring the transform stops each line's translation from adding to the next.
            graphics.transform = originalTransform
        }
        graphics.dispose()
        return imageToBytes(image, image.width, image.height)
    }
}
