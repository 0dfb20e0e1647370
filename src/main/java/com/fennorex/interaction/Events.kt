/*
 * Bukkit listener that turns player events into board-corner selection and board input. An admin
 * placing a block with the selection tool records up to two corner Selections in the player's
 * data, and breaking either corner block removes it again. Arm swings and hotbar changes become
 * CLICK or SCROLL interactions on the nearest board the player is looking at. Block clicks are
 * cancelled while aimed at a board. The player data added in onJoin is what every other handler
 * reads back through playerDataProvider.getPlayer.
 */
package com.fennorex.interaction

import com.fennorex.FennoRex
import com.fennorex.board.interaction.BoardInteraction
import com.fennorex.board.interaction.BoardInteractionType
import com.fennorex.board.rendering.color.color
import com.fennorex.board.rendering.color.stripColor
import com.fennorex.data.player.Selection
import com.fennorex.utility.text.messages.Message
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.player.PlayerAnimationEvent
import org.bukkit.event.player.PlayerAnimationType
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerItemHeldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

// This class will handle selection of board corners and right clicking of boards
class Events(private val plugin: FennoRex) : Listener {

    @EventHandler
    fun onPlace(e: BlockPlaceEvent) {
        val player = e.player
        val playerData = plugin.playerDataProvider.getPlayer(player)

        // The tool is recognised only by its display name: both the held item's name and the
        // configured tool name are colour-stripped, and the configured one is coloured first so
        // its colour codes are removed too. Any item whose name contains that text counts,
        // whatever its type.
        if (e.itemInHand.itemMeta != null && e.itemInHand.itemMeta.hasDisplayName()) {
            if (player.hasPermission("fennorex.admin")) {
                if (e.itemInHand.itemMeta.displayName.stripColor().contains(
                        plugin.messageProvider.getMessage(Message.SELECTION_TOOL_NAME).color().stripColor())) {
                    // With both corners already set, the placement is cancelled so the block never
                    // appears; the player must break a corner block before choosing again.
                    if (playerData.firstSelection != null && playerData.secondSelection != null) {
                        plugin.textManager.sendMessage(player, Message.SELECTION_COMPLETE)
                        e.isCancelled = true
                        return
                    }

                    val block = e.block
                    if (playerData.firstSelection == null) {
                        // The third argument is true when pitch is negative, meaning the player is
                        // looking upward; the second argument separates the first corner (false)
                        // from the second (true).
                        val selection = Selection(block, false, (player.eyeLocation.pitch < 0))
                        selection.createSelection(playerData)
                        playerData.firstSelection = selection
                        plugin.textManager.sendMessage(player, Message.SELECTION_FIRST_POSITION_SET)
                    } else if (playerData.secondSelection == null) {
                        val selection = Selection(block, true, (player.eyeLocation.pitch < 0))
                        selection.createSelection(playerData)
                        playerData.secondSelection = selection
                        plugin.textManager.sendMessage(player, Message.SELECTION_SECOND_POSITION_SET)
                    }

                    // Placements that set a corner are not cancelled, so the block stays in the
                    // world and later serves as the corner's marker for onBreak.
                    if (playerData.firstSelection != null && playerData.secondSelection != null) {
                        plugin.textManager.sendMessage(player, Message.SELECTION_COMPLETE)
                    }
                }
            }
        }
    }

    @EventHandler
    fun onBreak(e: BlockBreakEvent) {
        val player = e.player
        val playerData = plugin.playerDataProvider.getPlayer(player)
        val firstSelection = playerData.firstSelection
        val secondSelection = playerData.secondSelection

        // Breaking does not check the tool or permission: any block equal to a stored corner
        // clears it, and the second corner is checked before the first. Other blocks break
        // normally and the event is left untouched.
        if (secondSelection != null) {
            if (secondSelection.block == e.block) {
                secondSelection.removeSelection(playerData)
                playerData.secondSelection = null
                plugin.textManager.sendMessage(player, Message.SELECTION_SECOND_POSITION_REMOVED)
                return
            }
        }

        if (firstSelection != null) {
            if (firstSelection.block == e.block) {
                firstSelection.removeSelection(playerData)
                playerData.firstSelection = null
                plugin.textManager.sendMessage(player, Message.SELECTION_FIRST_POSITION_REMOVED)
                return
            }
        }

    }

    @EventHandler
    fun onWorldJoin(e: PlayerChangedWorldEvent) {
        val player = e.player
        val world = player.world
        val playerData = plugin.playerDataProvider.getPlayer(player)
        // Only selections whose block lies in the world just entered are re-created; selections in
        // other worlds are left as they are.
        playerData.firstSelection?.let { selection ->
            if (selection.block.world == world) {
                selection.createSelection(playerData)
            }
        }

        playerData.secondSelection?.let { selection ->
            if (selection.block.world == world) {
                selection.createSelection(playerData)
            }
        }


    }

    /**
     * LOWEST priority makes this run before other listeners' join handlers.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(e: PlayerJoinEvent) {
        val player = e.player
        // Add the player to the packet handler
        // The result is unused; the call is made to register the player's handler.
        plugin.packetHandlerProvider.getHandler(player)
        plugin.playerDataProvider.addPlayer(player)
    }


    /**
     * Player data and the packet handler are both dropped here, so any later getPlayer for this
     * player depends on onJoin running again.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onQuit(e: PlayerQuitEvent) {
        val player = e.player
        // Remove the player from the player data and the packet handler
        plugin.playerDataProvider.removePlayer(player)
        plugin.packetHandlerProvider.removePlayer(player)
    }

    @EventHandler
    fun onAnimation(e: PlayerAnimationEvent) {
        // Only ARM_SWING animations count as a click.
        if (e.animationType != PlayerAnimationType.ARM_SWING) {
            return
        }

        val player = e.player
        val playerData = plugin.playerDataProvider.getPlayer(player)
        // The player has just swung their arm. We need to check if there are any boards in front of the player.
        val displays = plugin.boardDisplayManager.displays
        // A null distance drops the display; the rest are ordered nearest first. For example, A at
        // 5, B at 2 and C null gives B then A.
        val distances = displays.map { it to it.distanceFromPlayerOnAxis(playerData) }

        // We want to reorder the distances in lowest to highest order
        val sortedDisplays = distances.filter { it.second != null }
            .sortedBy { it.second }
            .map { it.first }

        // Only the first display that returns a board point receives the click, so at most one
        // board reacts. If B has no point, A gets it.
        for (display in sortedDisplays) {
            val point = display.getBoardPoint(playerData)
            point?.let {
                // The player is looking at the board, so send it a click
                display.interact(player, BoardInteraction(BoardInteractionType.CLICK, point))
                return
            }
        }
    }

    @EventHandler
    fun onPlayerInteract(e: PlayerInteractEvent) {
        val player = e.player
        // Displays are scanned unsorted, which is enough because the only effect is cancelling the
        // event. Air clicks are never cancelled, and only block clicks on a board are stopped from
        // reaching the block.
        for (display in plugin.boardDisplayManager.displays) {
            val playerData = plugin.playerDataProvider.getPlayer(player)
            val point = display.getBoardPoint(playerData)
            point?.let {
                // Cancel the event if it is a block click
                if (e.action == Action.LEFT_CLICK_BLOCK || e.action == Action.RIGHT_CLICK_BLOCK) {
                    e.isCancelled = true
                }

                return
            }
        }
    }

    @EventHandler
    fun onPlayerScroll(e: PlayerItemHeldEvent) {
        // Check if they've actually scrolled
        if (e.newSlot == e.previousSlot) return
        // Check if they are looking at a board
        val player = e.player
        val playerData = plugin.playerDataProvider.getPlayer(player)
        val displays = plugin.boardDisplayManager.displays
        val distances = displays.map { it to it.distanceFromPlayerOnAxis(playerData) }

        // We want to reorder the distances in lowest to highest order
        val sortedDisplays = distances.filter { it.second != null }
            .sortedBy { it.second }
            .map { it.first }

        // With no board in range the scroll is ignored, and the slot change itself is never
        // cancelled.
        if (sortedDisplays.isEmpty()) return
        // Get the highest priority display
        // Send an interaction to the display
        var interactionType: BoardInteractionType
        val previousSlot = e.previousSlot
        val newSlot = e.newSlot

        // A higher slot number means SCROLL_UP. Hotbar slots run 0 to 8.
        if (newSlot > previousSlot) {
            interactionType = BoardInteractionType.SCROLL_UP
        } else {
            interactionType = BoardInteractionType.SCROLL_DOWN
        }

        // Wrap-around overrides the plain comparison: going from 8 to 0 first reads as SCROLL_DOWN
        // because 0 is less than 8, then becomes SCROLL_UP. Jumps such as 7 to 1 are treated the
        // same way.
        if (previousSlot == 7 || previousSlot == 8) {
            if (newSlot == 0 || newSlot == 1) {
                interactionType = BoardInteractionType.SCROLL_UP
            }
        }

        // The mirror case: going from 1 to 7 first reads as SCROLL_UP, then becomes SCROLL_DOWN.
        if (previousSlot == 0 || previousSlot == 1) {
            if (newSlot == 7 || newSlot == 8) {
                interactionType = BoardInteractionType.SCROLL_DOWN
            }
        }


        // As with clicks, only the nearest display with a board point receives the scroll.
        for (display in sortedDisplays) {
            val point = display.getBoardPoint(playerData)
            point?.let {
                // The player is looking at the board, so send it the scroll
                display.interact(player, BoardInteraction(interactionType, point))
                return
            }
        }
    }
}
