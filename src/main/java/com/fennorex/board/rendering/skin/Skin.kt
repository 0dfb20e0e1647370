package com.fennorex.board.rendering.skin

import com.fennorex.FennoRex
import org.bukkit.Bukkit
import java.awt.image.BufferedImage
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO

/**
 * The skin of the online player with this name, read from the player's "textures" property (base64
 * JSON holding the skin's URL) and fetched once it is first asked for; a blank 64x64 image when the
 * player is offline or has no textures.
 */
class Skin(private val name: String, private val plugin: FennoRex) {

    lateinit var image: BufferedImage
        private set

    private val callbacks = ArrayList<(Skin) -> Unit>()
    private var loaded = false
    private var loading = false

    /**
     * Calls back on the thread pool once the image is there. When it cannot be fetched (an
     * unreadable PNG), the waiting callbacks are dropped and the next call tries again.
     */
    fun fetchSkin(callback: (Skin) -> Unit) {
        val ready = synchronized(this) {
            if (!loaded) {
                callbacks.add(callback)
                if (loading) return
                loading = true
            }
            loaded
        }
        plugin.submitToThreadPool { if (ready) callback(this) else load() }
    }

    private fun load() {
        val skinImage = try {
            readSkin()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val waiting: List<(Skin) -> Unit>
        synchronized(this) {
            if (skinImage != null) {
                image = skinImage
                loaded = true
            }
            loading = false
            waiting = ArrayList(callbacks)
            callbacks.clear()
        }
        if (skinImage != null) waiting.forEach { it(this) }
    }

    private fun readSkin(): BufferedImage? {
        val blank = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        val player = Bukkit.getPlayerExact(name) ?: return blank
        val textures = plugin.packetHandlerProvider.getHandler(player).skinTextureString ?: return blank
        // {"textures":{"SKIN":{"url":"..."}, ...}}
        val json = String(Base64.getDecoder().decode(textures), Charsets.UTF_8)
        val url = Regex("\"SKIN\"\\s*:\\s*\\{.*?\"url\"\\s*:\\s*\"([^\"]+)\"", RegexOption.DOT_MATCHES_ALL)
            .find(json)?.groupValues?.get(1) ?: return blank
        val skin = ImageIO.read(URL(url)) ?: return null
        if (skin.height != skin.width / 2) return skin
        // The models are mapped on the 64×64 layout, so an old 64×32 skin becomes its upper half.
        val square = BufferedImage(skin.width, skin.width, BufferedImage.TYPE_INT_ARGB)
        square.createGraphics().apply { drawImage(skin, 0, 0, null) }.dispose()
        return square
    }
}
