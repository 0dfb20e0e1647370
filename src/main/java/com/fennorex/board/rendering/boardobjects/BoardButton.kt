/*
 * A clickable rounded-rectangle board object that runs scripted functions and registered runnables
 * when it is clicked, hovered and un-hovered. initialize reads the cooldown, colours, corner
 * radius, outline width and the three function maps from configuration. isChanged polls the
 * player's hover position, fires the hover or off-hover handlers on each transition and requests a
 * redraw. getNextFrame returns one of two cached sprites, which are regenerated lazily after the
 * width or height setter clears them. registerInteraction accepts a click only inside the bounds,
 * and only once the cooldown since the last activation has passed.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.interaction.BoardInteraction
import com.fennorex.board.interaction.BoardInteractionListener
import com.fennorex.board.interaction.BoardInteractionType
import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.scripting.BoardFunction

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.LinkedHashMap

class BoardButton : BoardObject(), BoardInteractionListener {
	/**
	 * Millisecond timestamp of the last accepted click; a click is rejected while lastActivation +
	 * cooldown is still in the future.
	 */
	private var lastActivation = 0L
	private var cooldown = 50L

	override var width: Int
		get() = super.width
		set(value) {
			// Clearing both cached sprites makes getNextFrame redraw them at the new size; the
			// height setter does the same.
			buttonSprite = null
			hoverSprite = null
			super.width = value
		}
	override var height: Int
		get() = super.height
		set(value) {
			buttonSprite = null
			hoverSprite = null
			super.height = value
		}

	var onHoverColor: Color? = null
	var outlineColor: Color? = null
	var outlineHoverColor: Color? = null

	var outlineWidth = 2

	private var onClickFunctions = LinkedHashMap<String, BoardFunction>()
	private val onClickRunnables = mutableListOf<Runnable>()

	private var onHoverFunctions = LinkedHashMap<String, BoardFunction>()
	private val onHoverRunnables = mutableListOf<Runnable>()

	private var offHoverFunctions = LinkedHashMap<String, BoardFunction>()
	private val offHoverRunnables = mutableListOf<Runnable>()

	/**
	 * Encoded frames cached per state; null means the sprite still has to be generated for the
	 * current size.
	 */
	private var buttonSprite: ByteArray? = null
	private var hoverSprite: ByteArray? = null

	var cornerRadius = 0


	override fun initialize() {
		cooldown = getLong("cooldown", cooldown)

		// Maps that already hold functions are kept, and only empty ones are filled from
		// configuration; the same applies to offhover and onclick below.
		if (onHoverFunctions.isEmpty()) {
			onHoverFunctions = getFunctions("onhover")
		}
		if (offHoverFunctions.isEmpty()) {
			offHoverFunctions = getFunctions("offhover")
		}
		if (onClickFunctions.isEmpty()) {
			onClickFunctions = getFunctions("onclick")
		}

		onHoverColor = getColor("onhovercolor")

		outlineHoverColor = getColor("onhoveroutlinecolor")

		outlineColor = getColor("outlinecolor")

		cornerRadius = getInt("cornerradius", cornerRadius)
		outlineWidth = getInt("outlinewidth", outlineWidth)
	}

	fun registerOnClick(runnable: Runnable) {
		onClickRunnables.add(runnable)
	}

	fun registerOnHover(runnable: Runnable) {
		onHoverRunnables.add(runnable)
	}

	fun registerOffHover(runnable: Runnable) {
		offHoverRunnables.add(runnable)
	}

	init {
		color = Color.BLUE
	}

	override fun onSceneEnter() {
		// This pushes lastActivation 50 ms ahead, so clicks are blocked for cooldown + 50 ms after
		// entering. With the default cooldown of 50, a click at 80 ms is rejected because 50 + 50
		// > 80.
		lastActivation = System.currentTimeMillis() + 50
	}

	private var hovering = false

	/**
	 * Recomputed on every read: false without an individual player or hover position, otherwise
	 * whether that position is inside the bounds.
	 */
	private val hoverState: Boolean
		get() = if (boardView.individualPlayer != null && getHoverPosition() != null) inBounds(getHoverPosition()!!) else false

	override fun isChanged(): Boolean {
		if (boardView.individualPlayer == null) {
			return false
		}
		// Handlers fire only when the hover state flips, once per enter and once per leave, not on
		// every tick.
		if (hovering != hoverState) {
			hovering = hoverState
			if (hovering) {
				for (function in onHoverFunctions.values) {
					function.executeFunction()
				}
				for (runnable in onHoverRunnables) {
					runnable.run()
				}
			} else {
				for (function in offHoverFunctions.values) {
					function.executeFunction()
				}
				for (runnable in offHoverRunnables) {
					runnable.run()
				}
			}
			// The hover state and handlers update even when invisible; only the redraw request is
			// suppressed.
			return !invisible
		}
		return false
	}

	override fun getNextFrame(): ByteArray? {
		// The sprite follows the live hover state, not the cached hovering field.
		return if (hoverState) {
			if (hoverSprite == null) {
				hoverSprite = generateSprite(true)
			}
			hoverSprite
		} else {
			if (buttonSprite == null) {
				buttonSprite = generateSprite(false)
			}
			buttonSprite
		}
	}

	private fun generateSprite(hover: Boolean): ByteArray {
		// Fallback example: colour (200, 50, 128) gives ((190)*0.8, (60)*1.2, (118)*0.8) = (152,
		// 72, 94); 128 counts as light.
		val fillColor: Color
		val lineColor: Color?
		if (hover) {
			// Without an explicit hover color, brighten dark channels and darken light ones
			fillColor = this.onHoverColor
				?: Color(
					(if (color.red < 128) ((color.red + 10) * 1.2).toInt() else ((color.red - 10) * 0.8).toInt()),
					(if (color.green < 128) ((color.green + 10) * 1.2).toInt() else ((color.green - 10) * 0.8).toInt()),
					(if (color.blue < 128) ((color.blue + 10) * 1.2).toInt() else ((color.blue - 10) * 0.8).toInt())
				)
			lineColor = outlineHoverColor
		} else {
			fillColor = color
			lineColor = outlineColor
		}
		val image =
			BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
		val graphics = image.createGraphics();

		graphics.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON
		)

		graphics.setRenderingHint(
			RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY
		)

		// The outline is the full rounded rectangle filled in the line colour, then covered by an
		// inner one inset by outlineWidth on every side.
		if (lineColor != null && lineColor.alpha > 0 && outlineWidth > 0) {
			graphics.color = lineColor
			val outerRectangle = RoundRectangle2D.Float(
				0F,
				0F,
				width.toFloat(),
				height.toFloat(),
				cornerRadius.toFloat(),
				cornerRadius.toFloat()
			)
			graphics.fill(outerRectangle)
			// The inner radius shrinks by the outline width, with a floor of 0, for example radius
			// 10 and width 2 give 8.
			val lineRadius = (cornerRadius - outlineWidth).coerceAtLeast(0)
			graphics.color = fillColor
			val innerRectangle = RoundRectangle2D.Float(
				outlineWidth.toFloat(),
				outlineWidth.toFloat(),
				(width - outlineWidth * 2).toFloat(),
				(height - outlineWidth * 2).toFloat(),
				lineRadius.toFloat(),
				lineRadius.toFloat()
			)
			graphics.fill(innerRectangle)
		} else {
			graphics.color = fillColor
			val rectangle = RoundRectangle2D.Float(
				0F,
				0F,
				width.toFloat(),
				height.toFloat(),
				cornerRadius.toFloat(),
				cornerRadius.toFloat()
			)
			graphics.fill(rectangle)
		}

		graphics.dispose()
		return imageToBytes(image, width, height)
	}

	override fun registerInteraction(interaction: BoardInteraction): Boolean {
		if (interaction.interactionType == BoardInteractionType.CLICK) {
			// The cooldown is checked before the bounds, so early clicks are refused wherever they
			// land.
			if (lastActivation + cooldown > System.currentTimeMillis()) {
				return false
			}
			if (inBounds(interaction.point)) {
				// Generic functions run first, then onclick functions, then runnables; only a
				// handled click resets the cooldown and returns true.
				for (function in functions.values) {
					function.executeFunction()
				}
				for (function in onClickFunctions.values) {
					function.executeFunction()
				}
				for (runnable in onClickRunnables) {
					runnable.run()
				}
				lastActivation = System.currentTimeMillis()
				return true
			}
		}
		return false
	}
}
