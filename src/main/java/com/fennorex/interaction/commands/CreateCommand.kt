package com.fennorex.interaction.commands

import com.fennorex.FennoRex
import com.fennorex.board.rendering.color.color
import com.fennorex.utility.Version
import com.cryptomorin.xseries.XMaterial
import com.fennorex.utility.text.messages.ErrorMessage
import com.fennorex.utility.text.messages.Message
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Handles the `/ib create` command.
 *
 * Two modes of use:
 * - `/ib create` — gives the player a selection tool (blue stained glass).
 * - `/ib create <name>` — once both positions are selected, registers a board
 *   with the given name spanning the selected cuboid.
 *
 * Validation rules:
 * - The name must not contain `#`.
 * - Both positions must be in the same world.
 * - At least one axis must be constant (i.e. the region must be a flat rectangle).
 * - The second position must have the same or a greater Y coordinate than the first.
 * - Before version 1.13 R2, horizontal (floor/ceiling) boards are not supported.
 * - Board names must not already exist.
 */
class CreateCommand(private val plugin: FennoRex) : PlayerCommand() {
    /**
     * Executes the create logic for either the selection-tool phase or the board-creation phase.
     *
     * @param player The player who ran the command.
     * @param args   Expects `["create"]` (give tool) or `["create", name]` (finalise board).
     */
    override fun execute(player: Player, args: Array<String>) {
        when(args.size) {
            1 -> {
                val item = ItemStack(XMaterial.BLUE_STAINED_GLASS.parseMaterial(), 2, 11.toShort())
                val itemMeta = item.itemMeta
                itemMeta.setDisplayName(plugin.messageProvider.getMessage(Message.SELECTION_TOOL_NAME).color())
                item.itemMeta = itemMeta

                player.inventory.addItem(item)
                plugin.textManager.sendMessage(player, Message.SELECTION_TOOL_GIVEN)
                return
            }
            2 -> {
                val playerData = plugin.playerDataProvider.getPlayer(player)

                val firstSelection = playerData.firstSelection
                val secondSelection = playerData.secondSelection

                // Incomplete selections are left as they are, so the player can finish selecting
                // and run the command again.
                if (firstSelection == null || secondSelection == null) {
                    plugin.textManager.sendMessage(
                        player, ErrorMessage.NOT_COMPLETED,
                        "%name%" to args[1]
                    )
                    return
                }

                // The blocks are read here, before the selections are removed, and all later
                // checks use these copies.
                val first = firstSelection.block
                val second = secondSelection.block

                // Both selections are cleared before any check below runs. Every rejected name or
                // shape therefore makes the player select both positions again.
                firstSelection.removeSelection(playerData)
                secondSelection.removeSelection(playerData)

                playerData.firstSelection = null
                playerData.secondSelection = null

                if (args[1].contains("#")) {
                    plugin.textManager.sendMessage(player, ErrorMessage.INVALID_CHARACTER)
                    return
                }
                if (first.world != second.world) {
                    plugin.textManager.sendMessage(player, ErrorMessage.SAME_WORLD)
                    return
                }
                // This rejects a region only when all three axes differ. For example, (0,64,0) to
                // (5,70,0) passes because Z is equal, and a single block also passes.
                if (first.x != second.x && first.z != second.z && first.y != second.y) {
                    plugin.textManager.sendMessage(player, ErrorMessage.ONE_WIDE)
                    return
                }
                if (Version.getCurrentVersion() < Version.v1_13_R2) {
                    // Only a region that is flat in Y and spans both X and Z is blocked on older
                    // versions. A vertical wall still passes because X or Z is equal.
                    if (first.y == second.y && first.x != second.x && first.z != second.z) {
                        plugin.textManager.sendMessage(player, ErrorMessage.HORIZONTAL_UNSUPPORTED)
                        return
                    }
                }
                // Equal Y is allowed, which is what lets horizontal boards through this check.
                if (first.y > second.y) {
                    plugin.textManager.sendMessage(player, ErrorMessage.POSITIONS_INCORRECT)
                    return
                }
                // The duplicate-name check comes after the selections are cleared, so a clash also
                // costs the player the selection.
                if (plugin.boardDataProvider.boardNames.contains(args[1])) {
                    plugin.textManager.sendMessage(player, ErrorMessage.BOARD_EXISTS)
                    return
                }
                // The original selection objects are passed on even though they were already
                // detached from the player's data.
                plugin.boardConfigManager.createBoard(firstSelection, secondSelection, args[1])
                plugin.textManager.sendMessage(player, Message.BOARD_CREATED, "%name%" to args[1])
            }
            else -> {
                plugin.textManager.sendMessage(player, ErrorMessage.INVALID_COMMAND)
            }
        }
    }
}
