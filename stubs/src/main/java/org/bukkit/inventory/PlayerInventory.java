// Stand-in for the Bukkit API's PlayerInventory: 36 slots, the first 9 the hotbar.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() { super(InventoryType.PLAYER, 36, "Inventory"); }

    public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * Takes any number; Bukkit rejects slots outside 0 to 8 with IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { ItemStack item = getItem(heldItemSlot); return item == null ? new ItemStack(Material.AIR) : item; }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
}
