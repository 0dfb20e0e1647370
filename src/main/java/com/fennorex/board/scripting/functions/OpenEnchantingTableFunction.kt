/*
 * Opens an enchanting screen for the view's player.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction
import org.bukkit.Bukkit
import org.bukkit.event.inventory.InventoryType

class OpenEnchantingTableFunction : BoardFunction() {
    override fun execute() {
        val player = boardView.individualPlayer?.player ?: return
        // The inventory has no holder and is not tied to any block in the world.
        val inv = Bukkit.createInventory(null, InventoryType.ENCHANTING)
        player.openInventory(inv)
    }
}
