/*
 * Turns configuration text into display text: player name and UUID substitution, PlaceholderAPI
 * expansion when that plugin is present, color translation, then optional color stripping, newline
 * unescaping and case change. Because the order is fixed, case changes also reach expanded values.
 */
package com.fennorex.utility.text

import com.fennorex.FennoRex
import com.fennorex.board.rendering.color.color
import com.fennorex.board.rendering.color.stripColor
import com.fennorex.data.player.PlayerData
import com.fennorex.utility.PlaceholderHandler
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.entity.Player

class TextProcessor(private val plugin: FennoRex) {
    /**
     * Checked once at construction, so a PlaceholderAPI loaded afterwards is never used by this
     * instance.
     */
    private val placeholderHandler = if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) PlaceholderHandler() else null

    /**************************************/
    //  Replaces placeholders in given text
    /**************************************/
    @JvmOverloads
    fun processText(playerData: PlayerData?, txt: String, capitalization: Capitalization = Capitalization.DEFAULT, removeColorCodes: Boolean = false, replaceNewLine: Boolean = false): String {
        var text = txt

        var player: Player? = if (playerData != null) {
            text = text.replace("%player_name%",  playerData.player.name).replace("%uuid%",  playerData.player.uniqueId.toString())
            playerData.player
        } else Bukkit.getOnlinePlayers().firstOrNull()

        if (placeholderHandler != null && player != null) {
            try {
                text = placeholderHandler.processText(player, text)
            } catch (e: Exception) {
                Bukkit.getConsoleSender().sendMessage("${ChatColor.RED}[FennoRex] failed to parse placeholder in text: $text")
            }
        }

        text = text.color()

        if (removeColorCodes) text = text.stripColor()
        if (replaceNewLine) text = text.replace("\\n", "\n")

        text = when (capitalization) {
            Capitalization.LOWERCASE -> text.lowercase()
            Capitalization.UPPERCASE -> text.uppercase()
            Capitalization.DEFAULT -> text
        }

        return text
    }
}
