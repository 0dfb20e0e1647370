/*
 * Sends a configured chat message to the view's player after running it through the plugin's text
 * processor.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.rendering.color.color
import com.fennorex.board.scripting.BoardFunction

class SendMessageFunction : BoardFunction() {
    override fun execute() {
        val playerData = boardView.individualPlayer ?: return
        // `color()` is applied before the text processor sees the player's data.
        val message = getString("message", "").color()

        playerData.player.sendMessage(plugin.textProcessor.processText(playerData, message))
    }
}
