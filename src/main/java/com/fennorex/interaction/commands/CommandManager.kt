/*
 * Dispatches `/fennorex` and completes its arguments. After the permission check, a subcommand
 * found in playerCommands runs only for a player. Help, reload and fonts run for any sender, but
 * only with no further arguments. A missing first argument counts as help.
 */
package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * Executor and tab completer of `/fennorex` (alias `/ib`). Every subcommand needs fennorex.admin.
 */
class CommandManager(private val plugin: FennoRex) : CommandExecutor, TabCompleter {

    /**
     * Lookup is by the lowercased first argument, so these keys must stay lowercase; a key added
     * here also joins the first-argument completions.
     */
    private val playerCommands: Map<String, PlayerCommand> = mapOf(
        "create" to CreateCommand(plugin),
        "delete" to DeleteCommand(plugin),
        "name" to NameCommand(plugin),
        "reset" to ResetCommand(plugin),
        "coordinates" to CoordinatesCommand(plugin),
        "teleport" to TeleportCommand(plugin)
    )

    private val subcommands = listOf("help", "reload", "fonts") + playerCommands.keys

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (!sender.hasPermission(PERMISSION)) {
            plugin.textManager.sendMessage(sender, ErrorMessage.NO_PERMISSION)
            return true
        }
        // With no argument at all this gives help; "CREATE" and "create" pick the same entry.
        val subcommand = args.firstOrNull()?.lowercase() ?: "help"
        val playerCommand = playerCommands[subcommand]
        when {
            playerCommand != null -> {
                if (sender is Player) playerCommand.execute(sender, args)
                else plugin.textManager.sendMessage(sender, ErrorMessage.PLAYER_ONLY)
            }
            // Checked after the player commands, so only they accept extra arguments: "/ib help
            // me" is an invalid command.
            args.size > 1 -> plugin.textManager.sendMessage(sender, ErrorMessage.INVALID_COMMAND)
            subcommand == "help" -> plugin.textManager.sendMessage(sender, Message.HELP)
            subcommand == "reload" -> {
                // Clears boards, displays, caches and fonts and re-reads the config, then loads
                // the boards again on the thread pool as onEnable does.
                plugin.disablePlugin()
                // Loading is handed to the thread pool, so the reload message can arrive before
                // the boards are shown again.
                plugin.submitToThreadPool { plugin.boardConfigManager.loadBoards() }
                plugin.textManager.sendMessage(sender, Message.RELOAD)
            }
            // Sends each font name as its own chat line, with no prefix.
            subcommand == "fonts" -> sender.sendMessage(*plugin.boardConfigManager.fonts.map { it.fontName }.toTypedArray())
            else -> plugin.textManager.sendMessage(sender, ErrorMessage.INVALID_COMMAND)
        }
        // Always true, so Bukkit never prints the command's usage text.
        return true
    }

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<String>): List<String> {
        if (!sender.hasPermission(PERMISSION)) return emptyList()
        val options = when (args.size) {
            1 -> subcommands
            // Second-argument completions come only from a player command that also implements
            // TabComplete; any other gives none.
            2 -> (playerCommands[args[0].lowercase()] as? TabComplete)?.getCompletions() ?: emptyList()
            else -> emptyList()
        }
        // A case-insensitive prefix filter on the word being typed: "cr" keeps "create".
        return options.filter { it.startsWith(args.last(), ignoreCase = true) }
    }

    companion object {
        const val PERMISSION = "fennorex.admin"
    }
}
