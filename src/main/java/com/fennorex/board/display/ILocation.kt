package com.fennorex.board.display

import org.bukkit.Location

/**
 * A position in a world, kept by the world's name so it outlives the world being loaded.
 */
interface ILocation {

    val world: String

    val x: Double

    val y: Double

    val z: Double

    /**
     * The Bukkit location, or null when the world is not loaded.
     */
    fun toBukkitUnsafe(): Location?
}
