package com.fennorex.board.rendering.color

import org.bukkit.ChatColor

/**
 * Converts '&' codes to the § codes that ColoredText parses.
 */
fun String.color(): String {
    return ChatColor.translateAlternateColorCodes('&', this)
}

fun String.stripColor(): String {
    return ChatColor.stripColor(this)
}
