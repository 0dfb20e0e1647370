package com.fennorex.utility.mapcolor

import java.awt.Color
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * The bundled palettes (map/map_VERSION.ib): the data as runs of equal bytes, wrapped in GZIP.
 */
class MCSDBubbleFormat : MapColorSpaceData() {

    /**
     * The layout is 256 palette entries as RGBA (1024 bytes), the run count N (int), the N run bytes, then the N run
     * lengths less one (1 to 256). The runs fill the 16777216 data bytes in order.
     */
    @Throws(IOException::class)
    override fun readFrom(stream: InputStream) {
        val input = DataInputStream(BufferedInputStream(GZIPInputStream(stream)))
        for (i in 0 until 256) setColor(i.toByte(), Color(input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte()))
        val values = ByteArray(input.readInt())
        input.readFully(values)
        var index = 0
        for (value in values) {
            val end = index + input.readUnsignedByte() + 1
            data.fill(value, index, end)
            index = end
        }
        if (index != data.size) throw IOException("Palette data ends at $index")
        // Also closes the stream passed in.
        input.close()
    }
}
