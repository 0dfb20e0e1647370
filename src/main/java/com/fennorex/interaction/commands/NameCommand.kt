package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.entity.Player

/**
 * Handles the `/ib name` command.
 *
 * Puts the calling player into name-edit mode.
 */
class NameCommand(private val plugin: FennoRex) : PlayerCommand() {
    /**
     * Sets [com.fennorex.data.player.PlayerData.inNameProcess] to `true` and sends
     * [com.fennorex.utility.text.messages.Message.NAME_SELECT].
     *
     * @param player The player who ran the command.
     * @param args   Expects `["name"]` with no extra arguments.
     */
    override fun execute(player: Player, args: Array<String>) {
        // Only the bare subcommand is accepted. Extra arguments send an error and leave the name
        // flag unset.
        if (args.size == 1) {
            val playerData = plugin.playerDataProvider.getPlayer(player)
            playerData.inNameProcess = true
            plugin.textManager.sendMessage(player, Message.NAME_SELECT)
        } else {
            plugin.textManager.sendMessage(player, ErrorMessage.INVALID_COMMAND)
        }
    }
}
