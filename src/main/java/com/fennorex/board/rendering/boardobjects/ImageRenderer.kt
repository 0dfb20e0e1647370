package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.image.Image
import com.fennorex.board.rendering.image.ImageProperties

/**
 * Shows an image from the images folder or a URL, shared through the image cache. A width or height
 * of 0 keeps the image's own; with "refresh" the image is reloaded every "refreshtime" seconds.
 */
class ImageRenderer : BoardObject() {
    private var image: Image? = null
    private var shownVersion = 0L

    override fun initialize() {
        val imageName = getString("image") ?: return
        val properties = ImageProperties(
            imageName,
            getInt("width", 0),
            getInt("height", 0),
            getBoolean("refresh"),
            getLong("refreshtime", 60),
            boardView.renderProperties
        )
        image = plugin.imageCache[properties]
        shownVersion = 0L
    }

    /**
     * Reports a change whenever the image holds newer bytes than those last reported, so the first
     * load and each changed reload are drawn.
     */
    override fun isChanged(): Boolean {
        val version = image?.imageVersion ?: return false
        if (version != shownVersion) {
            shownVersion = version
            return true
        }
        return false
    }

    override fun getNextFrame(): ByteArray? {
        val image = image ?: return null
        val bytes = image.image ?: return null
        // The bytes and the size are replaced one after the other by a reload, so a frame whose
        // length does not match the size is skipped.
        if (bytes.size != image.width * image.height) return null
        width = image.width
        height = image.height
        return bytes
    }
}
