/*
 * Renders a player's head as a 3D model from their skin, with configurable rotation and optional
 * anti-aliasing. initialize resolves the rotation and starts the skin fetch. The callback renders
 * through a Graphics3D taken from plugin.graphicsCache and stores the encoded frame. The complete
 * flag gates getNextFrame, and isChanged reports exactly one change once rendering finishes.
 */
package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.graphics3d.Graphics3D
import com.fennorex.board.rendering.graphics3d.GraphicsProperties
import com.fennorex.board.rendering.graphics3d.Models
import com.fennorex.board.rendering.skin.Skin
import com.fennorex.utility.math.Position
import com.fennorex.utility.math.Rotation

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class Head3DRenderer : BoardObject() {

	init {
		width = 512
		height = 512
	}

	private var rotationX: Double = 0.0
	private var rotationY: Double = 0.3
	private var rotationZ: Double = 0.0

	private var skin: String = "%player_name%"
	private lateinit var skinTexture: Skin
	private lateinit var skinGraphics: Graphics3D
	private var skinRender: ByteArray? = null

	private var complete = AtomicBoolean(false)

	private var rendered: Boolean = false

	override fun isChanged(): Boolean {
		if (!rendered && complete.get()) {
			rendered = true
			return true
		}
		return false
	}

	private var antiAliasing = false

	/**
	 * Parses three space-separated degree values into radians, so "0 90 0" gives (0, π/2, 0). It
	 * returns null when the key is missing or has fewer than three tokens, and extra tokens are
	 * ignored.
	 */
	fun getRotation(name: String): Rotation? {
		val list = (getString(name) ?: return null).split(" ")
		if (list.size < 3) return null;
		return Rotation(Math.toRadians(list[0].toDouble()), Math.toRadians(list[1].toDouble()), Math.toRadians(list[2].toDouble()))
	}

	override fun initialize() {
		antiAliasing = getBoolean("antialiasing")
		skin = getString("skin", skin)
		rotationX = getDouble("rotationx", rotationX)
		rotationY = getDouble("rotationy", rotationY)
		rotationZ = getDouble("rotationz", rotationZ)

		// The fallback takes rotationx/y/z as given, with no degree conversion, so they are
		// already radians.
		val mainRotation = getRotation("rotation") ?: Rotation(rotationX, rotationY, rotationZ)
		plugin.skinCache[skin].fetchSkin {
			skinTexture = it
			// Anti-aliasing renders at double size before scaling down
			val scale = if (antiAliasing) 2 else 1
			val position = Position(0.0, 0.0, 0.8, mainRotation)
			// Width and height are multiplied by scale, so anti-aliasing renders 1024×1024 for the
			// default 512×512, and the encoded frame uses the unscaled size.
			val properties = GraphicsProperties(width * scale, height * scale, position, HashMap(), Models.HEAD)
			skinGraphics = plugin.graphicsCache[properties]
			skinRender = imageToBytes(skinGraphics.renderModel(skinTexture.image), width, height)
			complete.set(true)
		}
	}

	override fun getNextFrame(): ByteArray? {
		if (!complete.get()) return null
		return skinRender
	}
}
