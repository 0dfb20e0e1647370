package com.fennorex.utility.mapcolor

import java.awt.Color
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Maps every 24-bit RGB colour to its nearest map colour byte (id*4+shade), with the 256 map colours as a palette.
 */
open class MapColorSpaceData {

    // Indexed by the RGB value (red shl 16 or green shl 8 or blue).
    @JvmField
    protected val data = ByteArray(16777216)
    private val palette = Array(256) { Color(0, 0, 0, 0) }

    fun setColor(index: Byte, color: Color) {
        palette[index.toInt() and 255] = color
    }

    fun getColor(index: Byte): Color = palette[index.toInt() and 255]

    // Mostly transparent colours give 0, the transparent map colour.
    fun getColor(color: Color): Byte = if (color.alpha < 128) 0 else data[color.rgb and 0xFFFFFF]

    fun readFrom(other: MapColorSpaceData) {
        other.data.copyInto(data)
        other.palette.copyInto(palette)
    }

    /**
     * The plain layout: 256 palette entries as RGBA (1024 bytes), then the 16777216 data bytes.
     */
    @Throws(IOException::class)
    open fun readFrom(stream: InputStream) {
        val input = DataInputStream(stream)
        for (i in 0 until 256) setColor(i.toByte(), Color(input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte()))
        input.readFully(data)
    }

    @Throws(IOException::class)
    open fun writeTo(stream: OutputStream) {
        for (color in palette) stream.write(byteArrayOf(color.red.toByte(), color.green.toByte(), color.blue.toByte(), color.alpha.toByte()))
        stream.write(data)
    }
}
