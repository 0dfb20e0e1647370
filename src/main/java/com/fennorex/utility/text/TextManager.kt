/*
 * Builds a chat message from a Text's optional prefix and body, substitutes placeholders,
 * translates color codes and sends the result to a command sender as separate lines. Colors carry
 * forward across line breaks.
 */
package com.fennorex.utility.text

import com.fennorex.FennoRex
import com.fennorex.board.rendering.color.color
import com.fennorex.utility.text.messages.Text
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

class TextManager(private val plugin: FennoRex) {
    /**************************************/
    //  Sends a message to a CommandSender
    /**************************************/
    fun sendMessage(sender: CommandSender, message: Text, vararg placeholders: Pair<String, String>) {
        var unprocessedText = ""

        val prefix = message.getPrefix()
        if (prefix != null) unprocessedText += plugin.messageProvider.getMessage(prefix)
        unprocessedText += plugin.messageProvider.getMessage(message)

        placeholders.forEach {
            // Pairs apply in argument order, so a later pair also matches text inserted by an
            // earlier one.
            unprocessedText = unprocessedText.replace(it.first, it.second)
        }

        val lines = unprocessedText.color().split(Regex("\n")).toTypedArray()

        for (i in 1 until lines.size) {
            // Color codes are carried over to the next line
            lines[i] = ChatColor.getLastColors(lines[i - 1]) + lines[i]
        }

        sender.sendMessage(*lines)
    }
}
