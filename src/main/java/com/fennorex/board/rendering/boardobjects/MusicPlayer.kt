package com.fennorex.board.rendering.boardobjects

import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.Pausable
import com.fennorex.utility.music.RSPWrapper
import com.fennorex.utility.music.SongWrapper
import java.io.File

/**
 * Plays the "song" file of the music folder to the view's player, or to every player in range of a
 * global board, while its scene is shown. Draws nothing.
 */
class MusicPlayer : BoardObject(), Pausable {
    private var song: SongWrapper? = null
    private var player: RSPWrapper? = null
    private var volume: Byte = 100
    private var paused = false

    override var pausedState: Boolean
        get() = paused
        set(value) {
            paused = value
            player?.isPlaying = !value
        }

    override fun initialize() {
        volume = getInt("volume", 100).toByte()
        paused = getBoolean("paused")
        val file = File(plugin.boardConfigManager.musicDirectory, getString("song") ?: return)
        if (file.isFile) song = SongWrapper(file)
    }

    override fun onSceneEnter() {
        val song = song ?: return
        player = RSPWrapper(song).also {
            it.volume = volume
            it.isPlaying = !paused
        }
    }

    override fun onSceneExit() {
        player?.destroy()
        player = null
    }

    /**
     * Keeps the listeners to the players who see the board.
     */
    override fun isChanged(): Boolean {
        val player = player ?: return false
        val listeners = (boardView.individualPlayer?.let { listOf(it) }
            ?: boardView.boardDisplay.getPlayersInDistance(plugin.playerDataProvider.getPlayers())).map { it.player.uniqueId }.toSet()
        player.players.filter { it !in listeners }.forEach(player::removePlayer)
        listeners.filter { it !in player.players }.forEach(player::addPlayer)
        return false
    }

    override fun getNextFrame(): ByteArray? = null
}
