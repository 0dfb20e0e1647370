/*
 * Runs a configured command, either as the board view's own player or, when "executefromconsole"
 * is set, as the server console.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction
import org.bukkit.Bukkit

class CommandFunction : BoardFunction() {
    override fun execute() {
        val command = getString("command", "")
        val executeFromConsole = getBoolean("executefromconsole")

        if (!executeFromConsole) {
            // A view with no individual player has no one to run the command, so the player-run
            // path quietly does nothing.
            boardView.individualPlayer?.player?.let { player ->
                player.performCommand(command)
            } ?: return
        } else Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)
    }
}
