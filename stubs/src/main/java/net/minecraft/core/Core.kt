// Stand-in for Minecraft's net.minecraft.core (1.17+): block positions and the six directions.
package net.minecraft.core

class BlockPosition(val x: Int, val y: Int, val z: Int) {
    constructor(x: Double, y: Double, z: Double) : this(Math.floor(x).toInt(), Math.floor(y).toInt(), Math.floor(z).toInt())
}

/** Obfuscated constants as in the game: a DOWN, b UP, c NORTH, d SOUTH, e WEST, f EAST; [label] is the readable name. */
enum class EnumDirection(val label: String) {
    a("DOWN"), b("UP"), c("NORTH"), d("SOUTH"), e("WEST"), f("EAST");

    // The data value a spawn packet carries for a hanging entity (its 3D index), under each version's name.
    fun b() = ordinal
    fun c() = ordinal
    fun d() = ordinal
}
