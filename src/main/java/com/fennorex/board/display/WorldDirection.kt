package com.fennorex.board.display

import org.bukkit.block.BlockFace

enum class WorldDirection(override val x: Double, override val y: Double, override val z: Double) : IDirection {
    NORTH(0.0, 0.0, -1.0),
    EAST(1.0, 0.0, 0.0),
    SOUTH(0.0, 0.0, 1.0),
    WEST(-1.0, 0.0, 0.0),
    UP(0.0, 1.0, 0.0),
    DOWN(0.0, -1.0, 0.0);

    /**
     * A quarter turn clockwise seen from above (NORTH to EAST); UP and DOWN stay.
     */
    fun right(): WorldDirection = when (this) {
        NORTH -> EAST
        EAST -> SOUTH
        SOUTH -> WEST
        WEST -> NORTH
        else -> this
    }

    /**
     * A quarter turn anticlockwise seen from above (NORTH to WEST); UP and DOWN stay.
     */
    fun left(): WorldDirection = when (this) {
        NORTH -> WEST
        WEST -> SOUTH
        SOUTH -> EAST
        EAST -> NORTH
        else -> this
    }

    override fun opposite(): WorldDirection = when (this) {
        NORTH -> SOUTH
        SOUTH -> NORTH
        EAST -> WEST
        WEST -> EAST
        UP -> DOWN
        DOWN -> UP
    }

    override fun toBukkit(): BlockFace = BlockFace.valueOf(name)
}
