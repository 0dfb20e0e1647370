// Stand-in for the Bukkit API's Player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends Entity, CommandSender, OfflinePlayer, PluginMessageRecipient {
    String getName();
    String getDisplayName();
    Location getEyeLocation();
    PlayerInventory getInventory();
    default ItemStack getItemInHand() { return getInventory().getItemInMainHand(); }
    void openInventory(Inventory inventory);
    /** Opens a crafting table; a null location is the player's own spot. */
    Inventory openWorkbench(Location location, boolean force);
    void updateInventory();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void stopSound(Sound sound);
    boolean performCommand(String command);
}
