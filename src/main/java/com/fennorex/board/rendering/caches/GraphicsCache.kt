package com.fennorex.board.rendering.caches

import com.fennorex.board.rendering.graphics3d.Graphics3D
import com.fennorex.board.rendering.graphics3d.GraphicsProperties
import com.fennorex.utility.Clearable
import java.util.concurrent.ConcurrentHashMap

/** One Graphics3D per GraphicsProperties, so its projection is worked out once and reused. */
class GraphicsCache : Clearable {

    private val graphics = ConcurrentHashMap<GraphicsProperties, Graphics3D>()

    operator fun get(properties: GraphicsProperties): Graphics3D = graphics.computeIfAbsent(properties) { Graphics3D(it) }

    override fun clear() {
        graphics.clear()
    }
}
