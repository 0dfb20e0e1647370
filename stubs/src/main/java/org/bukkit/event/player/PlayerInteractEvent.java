// Stand-in for the Bukkit API's PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/**
 * Cancelling only sets a flag here; in Bukkit it denies use of both the clicked block and the held
 * item.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = clickedFace;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public boolean hasItem() { return item != null; }
    public Block getClickedBlock() { return clickedBlock; }
    public boolean hasBlock() { return clickedBlock != null; }
    public BlockFace getBlockFace() { return blockFace; }
}
