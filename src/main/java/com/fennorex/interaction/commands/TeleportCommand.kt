package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.entity.Player
import org.bukkit.util.Vector

/**
 * Handles the `/ib teleport <name>` command.
 *
 * Teleports the calling player to the named board's centre, looking along the
 * opposite of the board's direction, moved back by half the board's width.
 */
class TeleportCommand(private val plugin: FennoRex) : PlayerCommand(), TabComplete {
    /**
     * Teleports [player] to the named board, or sends an error if the name is not found.
     *
     * @param player The player who ran the command.
     * @param args   Expects `["teleport", name]`; anything else is treated as invalid.
     */
    override fun execute(player: Player, args: Array<String>) {
        if (args.size == 2) {
            val boardDisplay = plugin.boardDisplayManager.getDisplay(args[1])
            if (boardDisplay == null) {
                plugin.textManager.sendMessage(player, ErrorMessage.NOTFOUND)
                return
            }
            plugin.textManager.sendMessage(player, Message.BOARD_TELEPORT, "%name%" to args[1])

            val direction = boardDisplay.direction.opposite()
            val vector = Vector(direction.x, direction.y, direction.z)
            // The vector is normalised so that the scaling below gives a distance in blocks. For
            // example, width 8 places the player 4 blocks from the centre.
            vector.normalize()

            val loc = boardDisplay.center.toBukkitUnsafe()
            // A null location skips the teleport.
            if (loc != null) {
                loc.direction = vector
                // Vector.multiply scales the vector in place. Subtracting the opposite direction
                // moves the player half the width along the board's direction, facing back at the
                // board.
                loc.subtract(vector.multiply(boardDisplay.width/2))
                player.teleport(loc)
            }
        } else {
            plugin.textManager.sendMessage(player, ErrorMessage.INVALID_COMMAND)
        }
    }

    /**
     * Returns all loaded board names for tab-completion.
     *
     * @return List of board name strings.
     */
    override fun getCompletions(): List<String> {
        // Suggestions come from the loaded displays, so only boards that currently have a display
        // are offered.
        return plugin.boardDisplayManager.displayNames.toList()
    }
}
