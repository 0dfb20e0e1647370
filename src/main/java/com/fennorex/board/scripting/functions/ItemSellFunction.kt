/*
 * Buys items back from the view's player: if their inventory holds enough of the configured item,
 * those items are removed, the price is paid out and a sold message is sent. It needs a player and
 * a working economy handler.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction
import com.cryptomorin.xseries.XMaterial
import com.fennorex.utility.text.messages.ShopMessage

class ItemSellFunction : BoardFunction(false) {

    override fun execute() {
        val player = boardView.individualPlayer?.player ?: return
        val economy = plugin.economyHandler.takeIf { it.economyExists() } ?: return
        val amount = getInt("amount", 1)
        val price = getDouble("price", 1.0)
        val refItem = getItem("item", XMaterial.STONE).parseItem() ?: return
        val itemStack = refItem.clone().also { it.amount = amount }

        val placeholders = arrayOf(
                "%item_name%" to itemStack.type.name,
                "%amount%" to amount.toString(),
                "%price%" to price.toString()
        )

        // The count is summed across all matching stacks, so with amount 16, two stacks of 10 pass
        // and 16 items are then removed.
        if (player.inventory.containsAtLeast(refItem, amount)) {
            player.inventory.removeItem(itemStack)
            economy.addMoney(player, price)
            plugin.textManager.sendMessage(player, ShopMessage.ITEM_SOLD, *placeholders)
            return
        } else plugin.textManager.sendMessage(player, ShopMessage.NO_ITEM, *placeholders)
    }
}
