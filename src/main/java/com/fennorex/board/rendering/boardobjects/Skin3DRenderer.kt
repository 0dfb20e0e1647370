package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.graphics3d.GraphicsProperties
import com.fennorex.board.rendering.graphics3d.Models
import com.fennorex.utility.math.Position
import com.fennorex.utility.math.Rotation

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The whole player model (the slim-armed one with "slim") wearing a skin, rendered once when the
 * skin has been fetched. Rotations work as for the 3D head.
 */
class Skin3DRenderer : BoardObject() {

    init {
        width = 512
        height = 512
    }

    private var skinRender: ByteArray? = null
    private val complete = AtomicBoolean(false)
    private var rendered = false

    override fun isChanged(): Boolean {
        if (!rendered && complete.get()) {
            rendered = true
            return true
        }
        return false
    }

    /** Reads "x y z" in degrees as radians; fewer than three parts gives null. */
    private fun getRotation(name: String): Rotation? {
        val list = (getString(name) ?: return null).split(" ")
        if (list.size < 3) return null
        return Rotation(Math.toRadians(list[0].toDouble()), Math.toRadians(list[1].toDouble()), Math.toRadians(list[2].toDouble()))
    }

    override fun initialize() {
        val antiAliasing = getBoolean("antialiasing")
        val model = if (getBoolean("slim")) Models.SLIM else Models.NORMAL
        val rotation = getRotation("rotation")
            ?: Rotation(getDouble("rotationx", 0.0), getDouble("rotationy", 0.3), getDouble("rotationz", 0.0))
        plugin.skinCache[getString("skin", "%player_name%")].fetchSkin { skin ->
            val scale = if (antiAliasing) 2 else 1
            // The model is four heads tall, so the camera stands four times as far as for the head.
            val position = Position(0.0, 0.0, 3.2, rotation)
            val properties = GraphicsProperties(width * scale, height * scale, position, HashMap(), model)
            skinRender = imageToBytes(plugin.graphicsCache[properties].renderModel(skin.image), width, height)
            complete.set(true)
        }
    }

    override fun getNextFrame(): ByteArray? {
        if (!complete.get()) return null
        return skinRender
    }
}
