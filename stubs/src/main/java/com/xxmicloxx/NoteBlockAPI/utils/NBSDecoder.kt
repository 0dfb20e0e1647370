// Stand-in for NoteBlockAPI's NBSDecoder: reads Note Block Studio (.nbs) files, old and new format.
package com.xxmicloxx.NoteBlockAPI.utils

import com.xxmicloxx.NoteBlockAPI.model.Note
import com.xxmicloxx.NoteBlockAPI.model.Song
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.pow

object NBSDecoder {
    private val instruments = listOf("harp", "bass", "basedrum", "snare", "hat", "guitar", "flute", "bell", "chime",
        "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling")

    /** Returns null when the file cannot be read as a song. */
    @JvmStatic
    fun parse(file: File): Song? = try {
        file.inputStream().buffered().use { parse(it) }
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    private class Reader(stream: InputStream) {
        val input = DataInputStream(stream)
        fun byte() = input.readByte().toInt()
        fun short() = java.lang.Short.reverseBytes(input.readShort()).toInt()
        fun int() = Integer.reverseBytes(input.readInt())
        fun string() = String(ByteArray(int()).also { input.readFully(it) })
    }

    private fun parse(stream: InputStream): Song {
        val r = Reader(stream)
        // The new format starts with a short 0 where the old one has the song length.
        var version = 0
        var vanillaCount = 10
        if (r.short() == 0) {
            version = r.byte()
            vanillaCount = r.byte()
            if (version >= 3) r.short()
        }
        val layerCount = r.short()
        val title = r.string()
        val author = r.string()
        r.string()
        r.string()
        val speed = r.short() / 100f
        repeat(3) { r.byte() }
        repeat(5) { r.int() }
        r.string()
        if (version >= 4) { r.byte(); r.byte(); r.short() }

        // tick, layer, instrument, key, velocity, pitch in cents
        val raw = ArrayList<IntArray>()
        var tick = -1
        while (true) {
            val jump = r.short()
            if (jump == 0) break
            tick += jump
            var layer = -1
            while (true) {
                val layerJump = r.short()
                if (layerJump == 0) break
                layer += layerJump
                val instrument = r.byte()
                val key = r.byte()
                var velocity = 100
                var pitch = 0
                if (version >= 4) { velocity = r.byte(); r.byte(); pitch = r.short() }
                raw += intArrayOf(tick, layer, instrument, key, velocity, pitch)
            }
        }

        // Layer volumes and custom instruments are optional at the end of the file.
        val volumes = IntArray(layerCount) { 100 }
        val customSounds = ArrayList<String>()
        try {
            for (i in 0 until layerCount) {
                r.string()
                if (version >= 4) r.byte()
                volumes[i] = r.byte()
                if (version >= 2) r.byte()
            }
            repeat(r.byte()) {
                r.string()
                customSounds += r.string().removeSuffix(".ogg")
                r.byte(); r.byte()
            }
        } catch (e: EOFException) {
        }

        // This stub turns each note into a sound name, a volume and a pitch factor, grouped by
        // tick. NoteBlockAPI's own decoder instead keeps each note's instrument and key in
        // per-layer maps, and its song players pick the sound.
        val notes = HashMap<Int, MutableList<Note>>()
        for (n in raw) {
            val instrument = n[2]
            val sound = (if (instrument < vanillaCount) instruments.getOrNull(instrument)?.let { "block.note_block.$it" }
                else customSounds.getOrNull(instrument - vanillaCount)) ?: continue
            val volume = volumes.getOrElse(n[1]) { 100 } * n[4] / 10000f
            notes.getOrPut(n[0]) { ArrayList() } += Note(sound, volume, 2.0.pow((n[3] - 45 + n[5] / 100.0) / 12).toFloat())
        }
        return Song(title, author, if (speed > 0) speed else 10f, tick, notes)
    }
}
