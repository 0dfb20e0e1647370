package com.fennorex.board.rendering.caches

import com.fennorex.FennoRex
import com.fennorex.board.rendering.skin.Skin
import com.fennorex.utility.Clearable
import java.util.concurrent.ConcurrentHashMap

/** One Skin per player name, fetched once and shared by every board object showing it. */
class SkinCache(private val plugin: FennoRex) : Clearable {

    private val skins = ConcurrentHashMap<String, Skin>()

    operator fun get(name: String): Skin = skins.computeIfAbsent(name) { Skin(it, plugin) }

    override fun clear() {
        skins.clear()
    }
}
