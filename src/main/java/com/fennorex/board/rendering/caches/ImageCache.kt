package com.fennorex.board.rendering.caches

import com.fennorex.FennoRex
import com.fennorex.board.rendering.image.Image
import com.fennorex.board.rendering.image.ImageProperties
import com.fennorex.utility.Clearable
import java.util.concurrent.ConcurrentHashMap

/** One Image per ImageProperties, so boards showing the same image load (and refresh) it once. */
class ImageCache(private val plugin: FennoRex) : Clearable {

    private val images = ConcurrentHashMap<ImageProperties, Image>()

    operator fun get(properties: ImageProperties): Image = images.computeIfAbsent(properties) { Image(it, plugin) }

    /** Stops the images' refresh tasks before forgetting them. */
    override fun clear() {
        images.values.forEach { it.clear() }
        images.clear()
    }
}
