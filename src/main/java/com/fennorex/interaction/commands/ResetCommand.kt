package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.entity.Player

/**
 * Handles the `/ib reset` command.
 *
 * Puts the calling player into reset mode.
 */
class ResetCommand(private val plugin: FennoRex) : PlayerCommand() {
    /**
     * Sets [com.fennorex.data.player.PlayerData.inResetProcess] to `true` and sends
     * [com.fennorex.utility.text.messages.Message.RESET_SELECT].
     *
     * @param player The player who ran the command.
     * @param args   Expects `["reset"]` with no extra arguments.
     */
    override fun execute(player: Player, args: Array<String>) {
        // The reset flag is set only when no arguments follow the subcommand. Otherwise only an
        // error is sent.
        if (args.size == 1) {
            val playerData = plugin.playerDataProvider.getPlayer(player)
            playerData.inResetProcess = true
            plugin.textManager.sendMessage(player, Message.RESET_SELECT)
        } else {
            plugin.textManager.sendMessage(player, ErrorMessage.INVALID_COMMAND)
        }
    }
}
