// Stand-in for PlaceholderAPI: the plug-in class and setPlaceholders, computing a few player placeholders.
package me.clip.placeholderapi

import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class PlaceholderAPIPlugin : JavaPlugin()

object PlaceholderAPI {
    private val placeholder = Regex("%player_([a-z]+)%")

    /** Replaces the %player_...% placeholders it knows; any other text stays as it is. */
    @JvmStatic
    fun setPlaceholders(player: Player?, text: String): String {
        if (player == null) return text
        return placeholder.replace(text) { match ->
            val location = player.location
            when (match.groupValues[1]) {
                "name" -> player.name
                "uuid" -> player.uniqueId.toString()
                "world" -> location.world?.name ?: ""
                "x" -> location.blockX.toString()
                "y" -> location.blockY.toString()
                "z" -> location.blockZ.toString()
                else -> match.value
            }
        }
    }
}
