package com.fennorex.board.rendering

import com.fennorex.FennoRex
import com.fennorex.board.BoardPoint
import com.fennorex.board.interaction.BoardInteraction
import com.fennorex.board.rendering.scenes.BoardScene
import com.fennorex.board.scripting.BoardFunction
import com.fennorex.data.player.BoardView
import com.fennorex.utility.text.Capitalization
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.MemoryConfiguration
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of every board object. Its position is an offset from its parent's position; its values come
 * from its config section ("x", "y", "width", "height", "color", "enabled", "invisible", "permission",
 * "functions" and the child objects under "children"). Children render after and above their parent.
 */
abstract class BoardObject {

    lateinit var parent: BoardObject
    lateinit var boardView: BoardView

    val plugin: FennoRex
        get() = boardView.plugin

    open val boardScene: BoardScene
        get() = parent.boardScene

    open var width: Int = 0
    open var height: Int = 0
    open var xOffset: Int = 0
    open var yOffset: Int = 0
    open var color: Color = Color.WHITE

    /** A change of state forces one redraw; it is also set for the first poll. */
    private val stateChanged = AtomicBoolean(true)

    var enabled: Boolean = true
        set(value) {
            if (field != value) stateChanged.set(true)
            field = value
        }
    var invisible: Boolean = false
        set(value) {
            if (field != value) stateChanged.set(true)
            field = value
        }
    var permission: String? = null

    val children = LinkedHashMap<String, BoardObject>()
    var functions = LinkedHashMap<String, BoardFunction>()

    private var config: ConfigurationSection? = null

    /** Reads the object's own settings after the common ones are set; may be called again. */
    abstract fun initialize()

    /** The object's own pixels (width × height map bytes, 0 transparent), or null for none. */
    abstract fun getNextFrame(): ByteArray?

    /** Polled once per frame while the object is shown; true asks for a redraw. */
    protected abstract fun isChanged(): Boolean

    open fun getX(): Int = parent.getX() + xOffset

    open fun getY(): Int = parent.getY() + yOffset

    open fun getHoverPosition(): BoardPoint? = parent.getHoverPosition()

    fun inheritFromParent(parent: BoardObject) {
        this.parent = parent
        this.boardView = parent.boardView
    }

    fun setValues(section: ConfigurationSection) {
        config = section
        xOffset = getInt("x", xOffset)
        yOffset = getInt("y", yOffset)
        width = getInt("width", width)
        height = getInt("height", height)
        color = getColor("color") ?: color
        enabled = getBoolean("enabled", enabled)
        invisible = getBoolean("invisible", invisible)
        permission = section.getString("permission", permission)
        if (section.isConfigurationSection("children")) {
            children.putAll(plugin.configInterpreter.getBoardObjects(section.getConfigurationSection("children"), this))
        }
        if (functions.isEmpty()) {
            functions = getFunctions("functions")
        }
        initialize()
        stateChanged.set(true)
    }

    /**
     * Lays [values] over this object's settings and sets it up again with them.
     */
    fun changeValues(values: ConfigurationSection) {
        val merged = MemoryConfiguration()
        listOfNotNull(config, values).forEach { section ->
            section.getValues(true).forEach { (key, value) -> if (value !is ConfigurationSection) merged.set(key, value) }
        }
        setValues(merged)
    }

    fun addChild(name: String, boardObject: BoardObject) {
        children[name] = boardObject
    }

    fun hasPermission(): Boolean {
        val permission = permission ?: return true
        return boardView.individualPlayer?.player?.hasPermission(permission) ?: false
    }

    /**
     * True when this object or one of its children wants a redraw. Disabled objects and those the
     * player lacks the permission for are not polled, nor are their children.
     */
    fun hasChanged(): Boolean {
        var changed = stateChanged.getAndSet(false)
        if (!enabled || !hasPermission()) return changed
        if (isChanged()) changed = true
        for (child in children.values) {
            if (child.hasChanged()) changed = true
        }
        return changed
    }

    open fun renderObject(canvas: RenderCanvas) {
        if (!enabled || !hasPermission()) return
        if (!invisible) {
            canvas.drawOnImage(getNextFrame(), this)
        }
        for (child in children.values) {
            child.renderObject(canvas)
        }
    }

    /** Children get the interaction first; the first that handles it ends the search. */
    open fun interact(interaction: BoardInteraction): Boolean {
        if (!enabled || !hasPermission()) return false
        for (child in children.values) {
            if (child.interact(interaction)) return true
        }
        return registerInteraction(interaction)
    }

    open fun registerInteraction(interaction: BoardInteraction): Boolean = false

    fun enter() {
        onSceneEnter()
        children.values.forEach { it.enter() }
    }

    fun exit() {
        onSceneExit()
        children.values.forEach { it.exit() }
    }

    open fun onSceneEnter() {}

    open fun onSceneExit() {}

    fun inBounds(point: BoardPoint?): Boolean {
        if (point == null) return false
        val x = getX()
        val y = getY()
        return point.x >= x && point.x < x + width && point.y >= y && point.y < y + height
    }

    fun imageToBytes(image: BufferedImage, width: Int, height: Int): ByteArray =
        plugin.converter.imageToBytes(image, width, height, boardView.renderProperties)

    fun processText(
        text: String,
        capitalization: Capitalization = Capitalization.DEFAULT,
        removeColorCodes: Boolean = false,
        replaceNewLine: Boolean = false
    ): String = plugin.textProcessor.processText(boardView.individualPlayer, text, capitalization, removeColorCodes, replaceNewLine)

    /** The value with its placeholders replaced, or null when the key is absent. */
    fun getString(name: String): String? = getString(name, true)

    fun getString(name: String, process: Boolean): String? {
        val value = config?.getString(name) ?: return null
        return if (process) processText(value) else value
    }

    fun getString(name: String, default: String): String = processText(config?.getString(name) ?: default)

    fun getInt(name: String, default: Int): Int = if (config?.contains(name) == true) config!!.getInt(name) else default

    fun getLong(name: String, default: Long): Long = if (config?.contains(name) == true) config!!.getLong(name) else default

    fun getDouble(name: String): Double? = if (config?.contains(name) == true) config!!.getDouble(name) else null

    fun getDouble(name: String, default: Double): Double = getDouble(name) ?: default

    @JvmOverloads
    fun getBoolean(name: String, default: Boolean = false): Boolean =
        if (config?.contains(name) == true) config!!.getBoolean(name) else default

    /** Reads "red green blue" or "red green blue alpha" (0-255); null when absent or malformed. */
    fun getColor(name: String): Color? {
        val parts = config?.getString(name)?.trim()?.split(Regex("\\s+")) ?: return null
        return try {
            val values = parts.map { it.toInt() }
            when (values.size) {
                3 -> Color(values[0], values[1], values[2])
                4 -> Color(values[0], values[1], values[2], values[3])
                else -> null
            }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun getFunctions(name: String): LinkedHashMap<String, BoardFunction> =
        plugin.configInterpreter.getBoardFunctions(config?.getConfigurationSection(name), this)
}
