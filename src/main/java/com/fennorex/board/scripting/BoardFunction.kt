package com.fennorex.board.scripting

import com.cryptomorin.xseries.XMaterial
import com.fennorex.FennoRex
import com.fennorex.board.rendering.BoardObject
import com.fennorex.board.rendering.scenes.BoardScene
import com.fennorex.data.player.BoardView
import org.bukkit.Bukkit
import org.bukkit.configuration.ConfigurationSection

/**
 * An action run by a board object. Its settings come from its own config section; the plugin, view
 * and scene are those of the object it belongs to.
 *
 * @param async false runs it on the server's main thread, true off it.
 */
abstract class BoardFunction(private val async: Boolean = false) {
    private lateinit var parent: BoardObject
    private var config: ConfigurationSection? = null

    val plugin: FennoRex get() = parent.plugin
    val boardView: BoardView get() = parent.boardView
    val boardScene: BoardScene get() = parent.boardScene

    fun inheritFromParent(parent: BoardObject) {
        this.parent = parent
    }

    fun setValues(config: ConfigurationSection) {
        this.config = config
    }

    abstract fun execute()

    /**
     * Runs execute on the kind of thread the constructor asked for: at once when already on it,
     * else on the next server tick or on the plugin's thread pool.
     */
    fun executeFunction() {
        when {
            async != Bukkit.isPrimaryThread() -> execute()
            async -> plugin.submitToThreadPool { execute() }
            else -> Bukkit.getScheduler().runTask(plugin, Runnable { execute() })
        }
    }

    fun getString(key: String): String? = config?.getString(key)

    fun getString(key: String, default: String): String = getString(key) ?: default

    fun getInt(key: String, default: Int = 0): Int = config?.getInt(key, default) ?: default

    fun getDouble(key: String, default: Double = 0.0): Double = config?.getDouble(key, default) ?: default

    fun getBoolean(key: String, default: Boolean = false): Boolean = config?.getBoolean(key, default) ?: default

    fun getSection(key: String): ConfigurationSection? = config?.getConfigurationSection(key)

    /**
     * Matches the configured name (e.g. "diamond_sword") to a material; a missing or unknown name
     * gives the default.
     */
    fun getItem(key: String, default: XMaterial): XMaterial =
        getString(key)?.let { XMaterial.matchXMaterial(it).orElse(null) } ?: default
}
