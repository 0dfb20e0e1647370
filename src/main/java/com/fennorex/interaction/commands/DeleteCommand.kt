package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.entity.Player

/**
 * Handles the `/ib delete` command.
 *
 * Puts the calling player into deletion mode.
 */
class DeleteCommand(private val plugin: FennoRex) : PlayerCommand() {
    /**
     * Sets [com.fennorex.data.player.PlayerData.inDeletionProcess] to `true` and sends
     * [com.fennorex.utility.text.messages.Message.DELETE_SELECT].
     *
     * @param player The player who ran the command.
     * @param args   Expects `["delete"]` with no extra arguments.
     */
    override fun execute(player: Player, args: Array<String>) {
        // args[0] is "delete" itself. Extra arguments are rejected without entering deletion mode.
        if (args.size == 1) {
            val playerData = plugin.playerDataProvider.getPlayer(player)
            playerData.inDeletionProcess = true
            plugin.textManager.sendMessage(player, Message.DELETE_SELECT)
        } else {
            plugin.textManager.sendMessage(player, ErrorMessage.INVALID_COMMAND)
        }
    }
}
