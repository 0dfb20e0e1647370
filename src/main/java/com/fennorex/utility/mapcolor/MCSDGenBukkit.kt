package com.fennorex.utility.mapcolor

import java.awt.Color
import java.util.stream.IntStream
import org.bukkit.map.MapPalette

/**
 * Space data built from the running server's map palette, saved in the flat format.
 */
class MCSDGenBukkit : MCSDFlat() {

    // Matches all 16777216 colours with MapPalette, in parallel; this takes some seconds.
    fun generate() {
        // MapPalette.getColor throws past the version's last colour; the rest of the palette stays transparent.
        for (i in 0 until 256) setColor(i.toByte(), runCatching { MapPalette.getColor(i.toByte()) }.getOrNull() ?: break)
        IntStream.range(0, data.size).parallel().forEach { data[it] = MapPalette.matchColor(Color(it)) }
    }
}
