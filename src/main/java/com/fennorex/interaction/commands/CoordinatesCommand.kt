package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.entity.Player

/**
 * Handles the `/ib coordinates` command.
 *
 * Puts the calling player into coordinate-input mode.
 */
class CoordinatesCommand(private val plugin: FennoRex) : PlayerCommand() {
    /**
     * Sets [com.fennorex.data.player.PlayerData.inCoordinatesProcess] to `true` and sends
     * [com.fennorex.utility.text.messages.Message.COORDINATES_SELECT].
     *
     * @param player The player who ran the command.
     * @param args   Expects `["coordinates"]` with no extra arguments.
     */
    override fun execute(player: Player, args: Array<String>) {
        // args[0] is the subcommand itself, so size 1 means no extra arguments. Any extra argument
        // only sends an error and leaves the player's mode unchanged.
        if (args.size == 1) {
            val playerData = plugin.playerDataProvider.getPlayer(player)
            playerData.inCoordinatesProcess = true
            plugin.textManager.sendMessage(player, Message.COORDINATES_SELECT)
        } else {
            plugin.textManager.sendMessage(player, ErrorMessage.INVALID_COMMAND)
        }
    }
}
