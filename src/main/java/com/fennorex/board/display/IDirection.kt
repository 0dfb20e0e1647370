package com.fennorex.board.display

import org.bukkit.block.BlockFace

/**
 * A facing, x y z being its unit vector.
 */
interface IDirection {

    val x: Double

    val y: Double

    val z: Double

    fun opposite(): IDirection

    fun toBukkit(): BlockFace
}
