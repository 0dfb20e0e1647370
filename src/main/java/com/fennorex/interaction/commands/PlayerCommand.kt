package com.fennorex.interaction.commands

import org.bukkit.entity.Player

/**
 * A `/fennorex` subcommand that only a player can run.
 */
abstract class PlayerCommand {
    /**
     * @param args the command's arguments, args[0] being the subcommand itself.
     */
    abstract fun execute(player: Player, args: Array<String>)
}
