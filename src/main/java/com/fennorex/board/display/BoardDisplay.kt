package com.fennorex.board.display

import com.fennorex.FennoRex
import com.fennorex.board.BoardPoint
import com.fennorex.board.interaction.BoardInteraction
import com.fennorex.data.board.BoardData
import com.fennorex.data.board.DisplayName
import com.fennorex.data.board.Name
import com.fennorex.data.player.PlayerData
import com.fennorex.utility.RepeatableTask
import com.fennorex.utility.nms.PacketHandler
import java.util.concurrent.atomic.AtomicBoolean
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * The actual display of a board.
 * @property plugin the plugin
 * @property boardData the board data
 * @constructor creates a new board display.
 */
class BoardDisplay(val plugin: FennoRex,
                   private val displayName: DisplayName,
                   private val boardLocation: BoardLocation,
                   val boardData: BoardData) : IBoardLocation, Name {

    /**
     * Set once by clearDisplay. spawnFrames and sendMapPackets return early once it is set, so a
     * pass already running cannot respawn frames or resend images after clearing.
     */
    private val cleared = AtomicBoolean(false)

    /**
     * Property initializers run in declaration order, so this is scheduled before displayLock and
     * task exist. It only touches boardLocation, which the constructor has already set.
     */
    init {
        // Destroy the item frames on the main thread.
        Bukkit.getScheduler().runTask(plugin, Runnable { boardFrames.forEach(plugin.itemFrameManager::destroyItemFrame) })
    }

    internal val displayLock = AtomicBoolean(false)
    /**
     * Players who had frames spawned by the previous pass. Each tick is diffed against this to
     * find who to spawn and who to remove.
     */
    internal var lastPlayers = listOf<PlayerData>()

    /**
     * Runs off the main thread with no delay, then every tick.
     */
    private val task = object : RepeatableTask(plugin, 0, 1, true) {
        override fun runTask() {
            // Only one tick's pass runs at a time; a tick that finds the previous pass still
            // running is skipped, not queued. New players get frames before departed ones lose
            // theirs, and lastPlayers is updated before boardData.removePlayers sees the departed
            // list.
            if (displayLock.compareAndSet(false, true)) {
                // Get new players; one whose packet handler is not ready (just joined or respawned) counts as away.
                val players = boardLocation.getPlayersInDistance(plugin.playerDataProvider.getPlayers()).filter { it.packetHandler.isReady }
                // Get the board views.
                val boardViews = boardData.getBoardViews(players, this@BoardDisplay)
                // Find players to remove.
                val toRemovePlayers = lastPlayers.filter { !players.contains(it) }
                // Find players to add.
                val toAddPlayers = players.filter { !lastPlayers.contains(it) }
                // A shared view draws again for them; the players already there are not sent the same bytes again.
                if (toAddPlayers.isNotEmpty()) boardViews.filter { it.individualPlayer == null }.forEach { it.currentScene.redraw() }
                // Spawn the frame for new players.
                spawnFrames(*toAddPlayers.toTypedArray())
                // Remove frames for players who left.
                removeFrames(*toRemovePlayers.toTypedArray())
                // Update players.
                lastPlayers = players
                // Remove last players for specific board data.
                boardData.removePlayers(toRemovePlayers, this@BoardDisplay)
                // Send map packets for board views that are not switching.
                boardViews.forEach { boardView ->
                    plugin.submitToThreadPool {
                        // A view whose earlier send is still running on the pool is skipped this
                        // tick rather than sent twice in parallel.
                        if (boardView.locked.compareAndSet(false, true)) {
                            val individualPlayer = boardView.individualPlayer
                            // If the individual player is not null, use the players calculated hover position.
                            if (individualPlayer != null) {
                                boardView.hoverPosition = boardLocation.getBoardPoint(individualPlayer)
                            }
                            // While a view is switching, nothing is sent. Once switchComplete is
                            // set during a switch, inSwitch is cleared below, so the next tick
                            // sends the new scene's image.
                            if (!boardView.inSwitch.get()) {
                                boardView.sceneEnabled = true
                                // Check whether there are any changes to the image of the scene that need to be sent to players.
                                val scene = boardView.currentScene
                                val image = scene.image
                                if (image != null) {
                                    // Send the map packets.
                                    if (!boardView.inSwitch.get()) {
                                        // Checked again because another thread may start a switch
                                        // after the check above. An individual view goes only to
                                        // its player; a shared view goes to everyone in range.
                                        if (individualPlayer != null) {
                                            sendMapPackets(image, individualPlayer)
                                        } else {
                                            sendMapPackets(image, *players.toTypedArray())
                                        }
                                    }
                                    // switchComplete is cleared only after an image has been sent
                                    // with no switch in progress.
                                    if (boardView.switchComplete.get() && !boardView.inSwitch.get()) {
                                        boardView.switchComplete.set(false)
                                    }
                                }
                            } else if (boardView.switchComplete.get()) {
                                boardView.inSwitch.set(false)
                            }
                            boardView.locked.set(false)
                        }
                    }
                }
                // Released once the views are submitted, not when their sends finish; the per-view
                // lock covers those.
                displayLock.set(false)
            }
        }
    }

    override val boardFrames
        get() = boardLocation.boardFrames

    /**
     * Returns true if this board's player list is empty.
     */
    val isPlayerListEmpty
        get() = lastPlayers.isEmpty()

    override val center
        get() = boardLocation.center

    override val direction
        get() = boardLocation.direction

    override val down: IDirection
        get() = boardLocation.down

    override val right: IDirection
        get() = boardLocation.right

    override val distance
        get() = boardLocation.distance

    override val height
        get() = boardLocation.height

    override val width
        get() = boardLocation.width

    override val invisible
        get() = boardLocation.invisible

    override val glow
        get() = boardLocation.glow

    override val frameRotation
        get() = boardLocation.frameRotation

    override val pixelHeight
        get() = boardLocation.pixelHeight

    override val pixelWidth
        get() = boardLocation.pixelWidth

    override val name
        get() = displayName.name

    override fun getFirstLocation() = boardLocation.getFirstLocation()

    override fun getSecondLocation() = boardLocation.getSecondLocation()

    override fun overlaps(otherLocation: IBoardLocation) = boardLocation.overlaps(otherLocation)

    override fun getPlayersInDistance(players: Collection<PlayerData>)
            = boardLocation.getPlayersInDistance(players)

    override fun distanceFromPlayerOnAxis(playerData: PlayerData): Double? = boardLocation.distanceFromPlayerOnAxis(playerData)

    override fun getBoardPoint(playerData: PlayerData): BoardPoint? = boardLocation.getBoardPoint(playerData)

    /**
     * Called when a player interacts with the board.
     * @param player the player who interacted
     */
    fun interact(player: Player, interaction: BoardInteraction) {
        boardData.onDisplayInteract(interaction, player, this)
    }

    /**
     * Deletes this board's display and clears it.
     */
    fun delete() = if (boardData.boardManager.onDisplayDelete(this)) {
        plugin.boardDisplayManager.clearDisplay(this)
        true
    } else false

    /**
     * Clears the board display.
     */
    fun clearDisplay() {
        // Only the first call cancels the task and removes frames, for every known player rather
        // than just lastPlayers.
        if (cleared.compareAndSet(false, true)) {
            task.cancel()
            removeFrames(*plugin.playerDataProvider.getPlayers().toTypedArray())
        }
    }

    /**
     * Spawns the board frames for the players.
     * @param players the players
     */
    fun spawnFrames(vararg players: PlayerData) {
        if (cleared.get()) return
        players.forEach { player ->
            val handler: PacketHandler = player.packetHandler
            boardFrames.forEach { handler.spawnItemFrame(it) }
        }
    }


    /**
     * Removes the board frames for the players.
     * @param players the players
     */
    fun removeFrames(vararg players: PlayerData) {
        // Not gated by cleared, so clearDisplay can still remove frames after setting the flag.
        players.forEach { it.packetHandler.removeItemFrame(*boardFrames) }
    }

    /**
     * Send the map packets for an image to the players.
     * @param image the image
     * @param players the players
     */
    internal fun sendMapPackets(image: ByteArray, vararg players: PlayerData) {
        if (cleared.get()) return
        // Only full images are sent. For example, pixelWidth 256 and pixelHeight 128 need exactly
        // 32768 bytes; empty or other sizes are dropped without notice.
        if (image.isNotEmpty() && image.size == pixelWidth * pixelHeight) {
            // Crop the image for every frame and send it to the players.
            val converter = plugin.converter
            boardFrames.forEach {
                // Each frame's piece is cut at its x, y offset, using pixelWidth as the row
                // stride.
                val croppedImage = converter.cropImage(image, it.x, it.y, pixelWidth)
                sendMapPacket(it, croppedImage, *players)
            }
        }
    }

    private fun sendMapPacket(boardFrame: IBoardFrame, mapData: ByteArray, vararg players: PlayerData) {
        players.forEach { player -> player.packetHandler.sendMapPacket(boardFrame, mapData) }
    }
}
