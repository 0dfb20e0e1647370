package com.fennorex.board.display

import org.bukkit.Bukkit
import org.bukkit.Location

data class WorldLocation(override val world: String,
                         override val x: Double,
                         override val y: Double,
                         override val z: Double) : ILocation {

    constructor(location: Location) : this(location.world!!.name, location.x, location.y, location.z)

    /**
     * From the parts of a `world:x:y:z` string.
     */
    constructor(parts: Array<String>) : this(parts[0], parts[1].toDouble(), parts[2].toDouble(), parts[3].toDouble())

    override fun toBukkitUnsafe(): Location? = Bukkit.getWorld(world)?.let { Location(it, x, y, z) }

    /**
     * The `world:x:y:z` form the array constructor reads back.
     */
    override fun toString() = "$world:$x:$y:$z"
}
