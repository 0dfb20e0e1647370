package com.fennorex.board.rendering.caches

import com.fennorex.FennoRex
import com.fennorex.board.rendering.gif.Gif
import com.fennorex.board.rendering.gif.GifProperties
import com.fennorex.utility.Clearable
import java.util.concurrent.ConcurrentHashMap

/** One Gif per GifProperties, so boards showing the same gif decode it once. */
class GifCache(private val plugin: FennoRex) : Clearable {

    private val gifs = ConcurrentHashMap<GifProperties, Gif>()

    operator fun get(properties: GifProperties): Gif = gifs.computeIfAbsent(properties) { Gif(it, plugin) }

    override fun clear() {
        gifs.clear()
    }
}
