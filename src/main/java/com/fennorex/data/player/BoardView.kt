package com.fennorex.data.player

import com.fennorex.FennoRex
import com.fennorex.board.BoardPoint
import com.fennorex.board.display.BoardDisplay
import com.fennorex.board.rendering.RenderProperties
import com.fennorex.board.rendering.scenes.BoardErrorScene
import com.fennorex.board.rendering.scenes.BoardScene
import com.fennorex.board.rendering.scenes.TemporaryScene
import com.fennorex.data.board.BoardData
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What a display shows to one player, or to everyone in its range when individualPlayer is null (a
 * global board). Each scene is built once per view and entered again when switched back to.
 */
class BoardView(val plugin: FennoRex,
                val boardData: BoardData,
                val boardDisplay: BoardDisplay,
                val individualPlayer: PlayerData?) {

    /**
     * Held by the display while it renders and sends this view.
     */
    val locked = AtomicBoolean(false)

    /**
     * Set when a switch starts; the display sends nothing until it finds switchComplete set too.
     */
    val inSwitch = AtomicBoolean(false)
    val switchComplete = AtomicBoolean(false)

    @Volatile
    var hoverPosition: BoardPoint? = null

    val renderProperties: RenderProperties
        get() = boardData.boardProperties.renderProperties

    private val scenes = HashMap<String, BoardScene>()
    private var sceneName = ""
    private var failed = false

    /**
     * An empty scene until the first switch.
     */
    @Volatile
    var currentScene: BoardScene = TemporaryScene(this)
        private set

    /**
     * True while the view is shown; the current scene is entered or exited with it.
     */
    @Volatile
    var sceneEnabled = false
        set(value) {
            field = value
            currentScene.setEnteredState(value)
        }

    /**
     * The name of the current scene; setting it switches to that scene of the board.
     */
    var boardScene: String
        get() = sceneName
        set(value) = switchScene(value)

    @Synchronized
    private fun switchScene(name: String) {
        val scene = scenes.getOrPut(name) {
            failed = false
            val built = boardData.boardManager.getScene(name, this)
            if (failed) BoardErrorScene(this, "Invalid object in scene $name") else built
        }
        sceneName = name
        setScene(scene)
    }

    /**
     * Shows a scene that is not part of the board file, such as the deletion scene.
     */
    @Synchronized
    fun setScene(scene: BoardScene) {
        inSwitch.set(true)
        switchComplete.set(false)
        currentScene.setEnteredState(false)
        currentScene = scene
        switchComplete.set(true)
    }

    /**
     * Switches to the scene the board gives this view's player by permission.
     */
    fun setDefaultScene() {
        boardData.boardManager.getDefaultSceneName(individualPlayer)?.let { boardScene = it }
    }

    /**
     * Called while a scene is built when one of its objects is broken: the scene is replaced by an
     * error scene.
     */
    fun printError() {
        failed = true
    }
}
