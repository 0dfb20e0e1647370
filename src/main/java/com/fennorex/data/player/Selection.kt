/*
 * Marks a selected block with a two-line hologram, sent through the player's packet handler, that
 * names the corner and gives the block coordinates. createSelection replaces any earlier
 * holograms, and removeSelection removes them and sets the block to air.
 */
package com.fennorex.data.player

import com.fennorex.board.rendering.color.color
import com.cryptomorin.xseries.XMaterial
import org.bukkit.block.Block
import org.bukkit.block.BlockFace

class Selection(val block: Block, secondSelection: Boolean, val up: Boolean) {

    private val text: Array<String> = arrayOf(
        (if (!secondSelection) "&3&lFirst &7| &a&lBottom Left" else "&3&lSecond &7| &a&lTop Right").color(),
        ("&e&l" + block.x + " " + block.y + " " + block.z).color()
    )
    private var holograms: IntArray? = null
    private val airMaterial = XMaterial.AIR.parseMaterial()

    fun createSelection(playerData: PlayerData) {
        removeHolograms(playerData)
        val hologramLocation = block.location.clone()
        // Move the holograms down when the block above is occupied
        if (!block.getRelative(BlockFace.UP).isEmpty && up) {
            // This applies only when up is true; a block at y 64 then puts the holograms at y
            // 61.9.
            hologramLocation.y = hologramLocation.y - 2.1
        }
        holograms = playerData.packetHandler.spawnHolograms(hologramLocation, *text.copyOf())
    }

    fun removeSelection(playerData: PlayerData) {
        removeHolograms(playerData)
        block.type = airMaterial
    }

    private fun removeHolograms(playerData: PlayerData) {
        holograms?.let {
            playerData.packetHandler.removeEntities(*it.copyOf())
            // Clearing the ids makes a later removal do nothing instead of removing the same
            // entities again.
            holograms = null
        }
    }
}
