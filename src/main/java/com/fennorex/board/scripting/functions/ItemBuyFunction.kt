/*
 * Sells an item stack to the view's player: it checks for free inventory space and enough balance,
 * then gives the items, takes the money and sends a purchase message. It needs a player and a
 * working economy handler, and otherwise does nothing.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.BoardFunction
import com.cryptomorin.xseries.XMaterial
import com.fennorex.utility.text.messages.ShopMessage

class ItemBuyFunction : BoardFunction(false) {

    override fun execute() {
        val player = boardView.individualPlayer?.player ?: return
        val economy = plugin.economyHandler.takeIf { it.economyExists() } ?: return
        val amount = getInt("amount", 1)
        val price = getDouble("price", 1.0)
        val refItem = getItem("item", XMaterial.STONE).parseItem() ?: return
        // The configured item is cloned before "amount" is set on it.
        val itemStack = refItem.clone().also { it.amount = amount }

        val placeholders = arrayOf(
                "%item_name%" to itemStack.type.name,
                "%amount%" to amount.toString(),
                "%price%" to price.toString()
        )

        // Only a fully empty slot passes this test; a part-filled matching stack does not count as
        // room.
        if (player.inventory.firstEmpty() == -1) {
            plugin.textManager.sendMessage(player, ShopMessage.INVENTORY_FULL, *placeholders)
            return
        }

        // Example: with a balance of 4.5 and a price of 5.0, the player gets the
        // insufficient-balance message and nothing changes.
        if (economy.getBalance(player) < price) {
            plugin.textManager.sendMessage(player, ShopMessage.BALANCE_INSUFFICIENT, *placeholders)
            return
        }

        // The items go in before the money is taken.
        player.inventory.addItem(itemStack)
        economy.withdrawMoney(player, price)
        plugin.textManager.sendMessage(player, ShopMessage.ITEM_PURCHASE, *placeholders)
    }
}
