package com.fennorex.data.board

import com.fennorex.FennoRex
import com.fennorex.board.display.BoardDisplay
import com.fennorex.board.interaction.BoardInteraction
import com.fennorex.board.interaction.BoardInteractionType
import com.fennorex.board.rendering.scenes.BoardDeletionScene
import com.fennorex.board.rendering.scenes.BoardManager
import com.fennorex.data.player.BoardView
import com.fennorex.data.player.PlayerData
import com.fennorex.utility.text.messages.Message
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player

/**
 * A loaded board: its settings, its displays (keyed by lowercased display key) and the views shown
 * on them.
 */
class BoardData(val plugin: FennoRex, val boardProperties: BoardProperties, val boardManager: BoardManager) {

    val boardDisplays = ConcurrentHashMap<String, BoardDisplay>()

    /**
     * One view per display and player; a global board keeps one view per display, under a null player.
     */
    private val boardViews = ConcurrentHashMap<Pair<BoardDisplay, PlayerData?>, BoardView>()

    val name: String
        get() = boardProperties.boardName.name

    /**
     * Creates a display for each board location; one that the display manager refuses is left out.
     */
    fun createDisplays() {
        boardProperties.boardLocations.forEach { (key, location) ->
            plugin.boardDisplayManager.createDisplay(DisplayName(boardProperties.boardName, key), location, this)
                ?.let { boardDisplays[key.lowercase(Locale.ROOT)] = it }
        }
    }

    /**
     * The view of the player on the display (the shared one on a global board); a new view starts on
     * the default scene.
     */
    fun getBoardView(playerData: PlayerData?, display: BoardDisplay): BoardView {
        val key = display to if (boardProperties.global) null else playerData
        boardViews[key]?.let { return it }
        val view = synchronized(this) {
            boardViews[key]?.let { return it }
            // A player who has quit gets a view that is not kept.
            BoardView(plugin, this, display, key.second).also { if (key.second?.isCleared != true) boardViews[key] = it }
        }
        view.setDefaultScene()
        return view
    }

    fun getBoardViews(players: List<PlayerData>, display: BoardDisplay): List<BoardView> =
        if (boardProperties.global && players.isNotEmpty()) listOf(getBoardView(null, display))
        else players.filter { !it.isCleared }.map { getBoardView(it, display) }

    /**
     * Players who left the display's range leave their scene; with resetonradiusexit their views are
     * dropped, so they get the default scene next time. A global view does so once nobody is left.
     */
    fun removePlayers(players: List<PlayerData>, display: BoardDisplay) {
        if (players.isEmpty()) return
        if (boardProperties.global) {
            if (display.isPlayerListEmpty) leave(display to null)
        } else players.forEach { leave(display to it) }
    }

    private fun leave(key: Pair<BoardDisplay, PlayerData?>) {
        val view = (if (boardProperties.resetOnRadiusExit) boardViews.remove(key) else boardViews[key]) ?: return
        view.sceneEnabled = false
    }

    @Synchronized
    fun clearPlayer(playerData: PlayerData) {
        boardViews.keys.filter { it.second == playerData }.forEach { boardViews.remove(it)?.sceneEnabled = false }
    }

    /**
     * Clears the displays and leaves the scene of every view.
     */
    fun clear() {
        boardDisplays.values.forEach(plugin.boardDisplayManager::clearDisplay)
        boardDisplays.clear()
        boardViews.values.forEach { it.sceneEnabled = false }
        boardViews.clear()
    }

    /**
     * A click first uses up the admin mode the player switched on by command: the deletion scene
     * opens, or the board's name, a reload of its file or the pixel clicked is told. Otherwise the
     * click or scroll goes to the player's view.
     */
    fun onDisplayInteract(interaction: BoardInteraction, player: Player, display: BoardDisplay) {
        val playerData = plugin.playerDataProvider.getPlayer(player)
        val textManager = plugin.textManager
        if (interaction.interactionType == BoardInteractionType.CLICK) {
            when {
                playerData.inDeletionProcess -> {
                    playerData.inDeletionProcess = false
                    val view = getBoardView(playerData, display)
                    view.setScene(BoardDeletionScene(view))
                    textManager.sendMessage(player, Message.DELETE_CONFIRM_MESSAGE)
                }
                playerData.inNameProcess -> {
                    playerData.inNameProcess = false
                    textManager.sendMessage(player, Message.BOARD_NAME, "%name%" to name)
                }
                playerData.inResetProcess -> {
                    playerData.inResetProcess = false
                    plugin.boardConfigManager.resetBoard(name)
                    textManager.sendMessage(player, Message.RESET_COMPLETE, "%name%" to name)
                }
                playerData.inCoordinatesProcess -> {
                    playerData.inCoordinatesProcess = false
                    val point = interaction.point
                    textManager.sendMessage(player, Message.COORDINATES_COMPLETE,
                        "%x%" to point.x.toInt().toString(), "%y%" to point.y.toInt().toString())
                }
                else -> getBoardView(playerData, display).currentScene.interact(interaction)
            }
        } else getBoardView(playerData, display).currentScene.interact(interaction)
    }
}
