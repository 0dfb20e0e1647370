// Stand-in for the Bukkit API's InventoryType.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(36), ENCHANTING(2), WORKBENCH(10), ANVIL(3), HOPPER(5);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}
