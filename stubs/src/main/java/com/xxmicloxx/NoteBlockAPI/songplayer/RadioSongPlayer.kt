// Stand-in for NoteBlockAPI's RadioSongPlayer: plays a song's notes as sounds to its players, on the server's scheduler.
package com.xxmicloxx.NoteBlockAPI.songplayer

import com.xxmicloxx.NoteBlockAPI.model.RepeatMode
import com.xxmicloxx.NoteBlockAPI.model.Song
import org.bukkit.Bukkit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RadioSongPlayer(val song: Song) {
    private val players = ConcurrentHashMap.newKeySet<UUID>()
    val playerUUIDs: Set<UUID> get() = players.toSet()

    @Volatile var isPlaying = false
    /** The song tick played last, -1 before the first. */
    @Volatile var tick: Short = -1
    /** 0 to 100. */
    @Volatile var volume: Byte = 100
    @Volatile var repeatMode = RepeatMode.NO

    // Song ticks owed, advanced by speed / 20 every server tick.
    private var due = 0f
    private val task = Bukkit.getScheduler().runTaskTimer(Bukkit.getPluginManager().getPlugin("NoteBlockAPI")!!, Runnable { step() }, 1L, 1L)

    fun addPlayer(player: UUID) { players += player }

    fun removePlayer(player: UUID) { players -= player }

    fun destroy() {
        task.cancel()
        isPlaying = false
        players.clear()
    }

    private fun step() {
        if (!isPlaying) return
        due += song.speed / 20f
        while (due >= 1f) {
            due -= 1f
            var next = tick + 1
            if (next > song.length) {
                // NoteBlockAPI calls a SongEndEvent when a song ends, but this stub only stops and
                // rewinds to -1.
                if (repeatMode == RepeatMode.NO) {
                    isPlaying = false
                    tick = -1
                    return
                }
                next = 0
            }
            tick = next.toShort()
            val notes = song.notes[next] ?: continue
            for (uuid in players) {
                val player = Bukkit.getPlayer(uuid) ?: continue
                for (note in notes) player.playSound(player.location, note.sound, note.volume * volume / 100f, note.pitch)
            }
        }
    }
}
