/*
 * Removes from the world every item frame on a stored frame's block that faces the stored
 * direction.
 */
package com.fennorex.board.display;

import com.fennorex.FennoRex;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

public class ItemFrameManager {

  private final FennoRex plugin;

  public ItemFrameManager(FennoRex plugin) {
    this.plugin = plugin;
  }

  /**
   * Removes the item frames at the frame's block that face the frame's direction
   * @param frame The item frame data to be removed
   */
  public void destroyItemFrame(IBoardFrame frame) {

    // A null location ends the call with nothing removed.
    Location location = frame.getLocation().toBukkitUnsafe();
    if (location == null) {
      return;
    }

    // An unloaded chunk is loaded first so its entities can be listed.
    if (!location.getChunk().isLoaded()) {
      location.getChunk().load();
    }

    for (Entity entity : location.getChunk().getEntities()) {
      if (entity instanceof ItemFrame) {
        ItemFrame itemFrame = (ItemFrame) entity;
        // Frames on the same block but another face are kept; the loop goes on after a match, so
        // every matching frame is removed.
        if (location.getBlock().equals(itemFrame.getLocation().getBlock()) && itemFrame.getFacing() == frame.getDirection().toBukkit()) {
          if (itemFrame.hasMetadata("boardItemFrameData")) {
            itemFrame.removeMetadata("boardItemFrameData", plugin);
          }
          itemFrame.setItem(null);
          itemFrame.remove();
        }
      }
    }
  }
}
