// Stand-in for the Bukkit API's ItemFrame.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    BlockFace getFacing();
    ItemStack getItem();
    void setItem(ItemStack item);
}
