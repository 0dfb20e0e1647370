/*
 * Bukkit colour-code helpers plus the fixed RGB values that ColoredText assigns to the sixteen §
 * colour codes.
 */
package com.fennorex.board.rendering.color

import org.bukkit.ChatColor
import java.awt.Color

/**
 * Converts & codes into the § form that ColoredText and stripColor recognise.
 */
fun String.color(): String {
    return ChatColor.translateAlternateColorCodes('&', this)
}

fun String.stripColor(): String {
    return ChatColor.stripColor(this)
}

/**
 * The 16 chat colours of the § codes 0-9 and a-f.
 */
enum class TextColor(val color: Color) {
    BLACK(Color(0, 0, 0)),
    DARK_BLUE(Color(0, 0, 170)),
    DARK_GREEN(Color(0, 170, 0)),
    DARK_AQUA(Color(0, 170, 170)),
    DARK_RED(Color(170, 0, 0)),
    DARK_PURPLE(Color(170, 0, 170)),
    GOLD(Color(255, 170, 0)),
    GRAY(Color(170, 170, 170)),
    DARK_GRAY(Color(85, 85, 85)),
    BLUE(Color(85, 85, 255)),
    GREEN(Color(85, 255, 85)),
    AQUA(Color(85, 255, 255)),
    RED(Color(255, 85, 85)),
    LIGHT_PURPLE(Color(255, 85, 255)),
    YELLOW(Color(255, 255, 85)),
    WHITE(Color(255, 255, 255))
}
