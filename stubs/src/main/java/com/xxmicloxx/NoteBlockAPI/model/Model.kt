// Stand-in for NoteBlockAPI's model: a decoded song and the repeat modes of a song player.
package com.xxmicloxx.NoteBlockAPI.model

enum class RepeatMode { NO, ONE, ALL }

/** One note as it is played: the sound's name, its volume (0-1) and pitch (0.5-2 in the note block range). */
class Note(val sound: String, val volume: Float, val pitch: Float)

/** speed is in song ticks per second; notes are keyed by song tick, length is the last tick. */
class Song(val title: String, val author: String, val speed: Float, val length: Int, val notes: Map<Int, List<Note>>)
