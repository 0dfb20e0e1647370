/*
 * Renders a player's face as a flat square image from their skin texture. initialize starts the
 * skin fetch, and the callback draws and encodes the image and then sets complete. Until then
 * getNextFrame returns null, and isChanged returns true exactly once afterwards.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.skin.Skin

import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicBoolean

class Head2DRenderer : BoardObject() {

	init {
		width = 512
		height = 512
	}

	private var skin: String = "%player_name%"
	private lateinit var skinTexture: Skin
	private var skinRender: ByteArray? = null

	/**
	 * An atomic flag, written in the fetch callback and read by isChanged and getNextFrame.
	 */
	private var complete = AtomicBoolean(false)

	private var rendered: Boolean = false

	override fun isChanged(): Boolean {
		if (!rendered && complete.get()) {
			rendered = true
			return true
		}
		return false
	}

	override fun initialize() {
		skin = getString("skin", skin)
		plugin.skinCache[skin].fetchSkin {
			skinTexture = it
			val image = BufferedImage(
				width, height, BufferedImage.TYPE_INT_ARGB
			)

			// Face layer first, then the hat overlay on top
			val graphics = image.graphics
			// Each 8×8 layer is stretched over the whole object; at the default 512×512, every
			// texture pixel covers 64×64.
			graphics.drawImage(skinTexture.image.getSubimage(8, 8, 8, 8), 0, 0, width, height, null)
			graphics.drawImage(skinTexture.image.getSubimage(40, 8, 8, 8), 0, 0, width, height, null)

			skinRender = imageToBytes(image, width, height)
			complete.set(true)
		}
	}

	override fun getNextFrame(): ByteArray? {
		if (!complete.get()) return null
		return skinRender
	}
}
