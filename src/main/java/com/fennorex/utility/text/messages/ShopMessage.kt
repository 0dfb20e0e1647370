/*
 * Shop texts by configuration key, sent behind the general prefix rather than the error one;
 * ITEM_SOLD reads messages.shop.item_sold.
 */
package com.fennorex.utility.text.messages

/**
 * message is the key below "messages.shop." in the configuration.
 */
enum class ShopMessage(val message: String) : Text {
    ITEM_PURCHASE("item_purchase"),
    ITEM_SOLD("item_sold"),
    INVENTORY_FULL("inventory_full"),
    BALANCE_INSUFFICIENT("balance_insufficient"),
    NO_ITEM("no_item");

    override fun getText(): String {
        return "messages.shop.$message"
    }

    override fun getPrefix(): Text? {
        return Message.PREFIX
    }
}
