/*
 * Plays a named sound to the view's player only, at their position, with a configurable pitch and
 * volume.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction
import com.cryptomorin.xseries.XSound

class PlaySoundFunction : BoardFunction() {
    override fun execute() {
        val player = boardView.individualPlayer?.player ?: return
        val pitch = getDouble("pitch", 1.0).toFloat()
        val volume = getDouble("volume", 1.0).toFloat()
        // Dots become underscores, so "block.note.pling" is matched as "block_note_pling".
        val soundString = getString("sound", "click").replace('.', '_')
        // A name that matches no sound, or a sound this server lacks, ends the call silently.
        val sound = XSound.matchXSound(soundString).orElse(null)?.parseSound() ?: return
        player.playSound(player.location, sound, volume, pitch)
    }
}
