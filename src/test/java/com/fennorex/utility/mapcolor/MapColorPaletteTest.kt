package com.fennorex.utility.mapcolor

import com.fennorex.TestServer
import java.awt.Color
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// The palettes of the running version (1.19): a colour maps to its map byte, id * 4 + shade.
class MapColorPaletteTest {
    @Test
    fun coloursMapToTheirBytes() = TestServer().use {
        for (advanced in listOf(true, false)) {
            val palette = MapColorPalette(advanced, File("plugins/FennoRex/palettes")).colorMapData
            // Grass (id 1) at full shade, a colour near it, a darker shade (135 / 255) of id 61 (1.17+), and transparency.
            assertEquals(listOf<Byte>(6, 6, (61 * 4 + 3).toByte(), 0), listOf(Color(0x7f, 0xb2, 0x38), Color(0x7e, 0xb3, 0x39),
                Color(0x7f * 135 / 255, 0xa7 * 135 / 255, 0x96 * 135 / 255), Color(0, 0, 0, 0)).map(palette::getColor), "advanced $advanced")
        }
    }
}
