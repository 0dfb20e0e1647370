package com.fennorex.board.rendering.scenes

import com.fennorex.FennoRex
import com.fennorex.board.display.BoardDisplay
import com.fennorex.board.rendering.boardobjects.SceneRootRenderer
import com.fennorex.data.player.BoardView
import com.fennorex.data.player.PlayerData
import org.bukkit.configuration.file.FileConfiguration

/**
 * A board read from its file: each scene is built from its section under "scenes".
 */
class BoardManagerImplementation(private val plugin: FennoRex, private val boardConfig: FileConfiguration) : BoardManager {

    override fun getScene(sceneName: String, boardView: BoardView): BoardScene {
        val scene = BoardScene(boardView)
        // The objects lay out against the root, which is not itself part of the scene.
        val root = SceneRootRenderer(scene)
        root.boardView = boardView
        scene.addObjects(plugin.configInterpreter.getBoardObjects(boardConfig.getConfigurationSection("scenes.$sceneName"), root))
        return scene
    }

    override fun getDefaultSceneName(playerData: PlayerData?): String? =
        plugin.boardConfigManager.getDefaultSceneName(playerData, boardConfig)

    override fun onDisplayDelete(display: BoardDisplay): Boolean {
        val boardData = display.boardData
        val name = boardData.boardProperties.boardName.name
        // Only the config this board was read from is deleted, so a board deleted or reloaded since is not.
        if (plugin.boardConfigManager.getBoardConfig(name) !== boardConfig) return false
        plugin.boardConfigManager.deleteBoardFile(name)
        plugin.boardDataProvider.removeBoard(boardData)
        return true
    }
}
