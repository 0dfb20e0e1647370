// Stand-in for the Bukkit API's MapPalette: the map colours of the running version (1.19)
package org.bukkit.map

import java.awt.Color

object MapPalette {

    // Ids 0-61: id 0 is transparent, ids 1-61 are the base colours below (RGB hex). Byte id*4+shade scales each channel
    // by 180, 220, 255 or 135 / 255.
    private val colors = Array(4) { Color(0, 0, 0, 0) } + (
        "7fb238f7e9a3c7c7c7ff0000a0a0ffa7a7a7007c00ffffffa4a8b8976d4d7070704040ff8f7748fffcf5d87f33b24cd86699d8e5e5337fcc19f27fa5" +
        "4c4c4c9999994c7f997f3fb2334cb2664c33667f33993333191919faee4d5cdbd54a80ff00d93a815631700200d1b1a19f522495576c706c8aba8524" +
        "677535a04d4e392923876b62575c5c7a49584c3e5c4c32234c522a8e3c2e251610bd3031943f615c191d167e863a8e8c562c3e14b485646464d8af93" +
        "7fa796")
        .chunked(6).map { it.toInt(16) }
        .flatMap { rgb -> listOf(180, 220, 255, 135).map { Color((rgb shr 16) * it / 255, (rgb shr 8 and 255) * it / 255, (rgb and 255) * it / 255) } }

    // Like Bukkit, an index past the last colour throws.
    @JvmStatic
    fun getColor(index: Byte): Color = colors[index.toInt() and 255]

    // The nearest colour by Bukkit's weighted RGB distance (times 512, in whole numbers); mostly transparent colours give 0.
    @JvmStatic
    fun matchColor(color: Color): Byte {
        if (color.alpha < 128) return 0
        val red = color.red
        val green = color.green
        val blue = color.blue
        var index = 4
        var best = Int.MAX_VALUE
        for (i in 4 until colors.size) {
            val c = colors[i]
            val sum = red + c.red
            val r = red - c.red
            val g = green - c.green
            val b = blue - c.blue
            val distance = (1024 + sum) * r * r + 2048 * g * g + (1534 - sum) * b * b
            if (distance < best) {
                best = distance
                index = i
            }
        }
        return index.toByte()
    }
}
