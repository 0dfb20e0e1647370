// Stand-in for the Bukkit API's Inventory: slots of item stacks that can be added, removed and counted.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryType type, int size, String title) { this.type = type; this.items = new ItemStack[size]; this.title = title; }

    public InventoryType getType() { return type; }
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    /**
     * Stores the caller's own stack, so later changes to it show in the slot; CraftBukkit stores a
     * copy.
     */
    public void setItem(int index, ItemStack item) { items[index] = item; }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null || items[i].getType() == Material.AIR) return i;
        return -1;
    }

    /** Adds the stacks where they fit; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            // A null element throws NullPointerException here, while CraftBukkit rejects nulls
            // with IllegalArgumentException before adding anything.
            ItemStack stack = stacks[index];
            int amount = stack.getAmount(), max = stack.getType().getMaxStackSize();
            for (ItemStack item : items) {
                if (amount == 0) break;
                if (item == null || !item.isSimilar(stack) || item.getAmount() >= max) continue;
                int moved = Math.min(amount, max - item.getAmount());
                item.setAmount(item.getAmount() + moved);
                amount -= moved;
            }
            while (amount > 0 && firstEmpty() >= 0) {
                ItemStack put = stack.clone();
                put.setAmount(Math.min(amount, max));
                amount -= put.getAmount();
                items[firstEmpty()] = put;
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }

    /** Takes the stacks' amounts of similar items; returns what was not found, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            int amount = stack.getAmount();
            for (int i = 0; i < items.length && amount > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(stack)) continue;
                int moved = Math.min(amount, items[i].getAmount());
                items[i].setAmount(items[i].getAmount() - moved);
                amount -= moved;
                if (items[i].getAmount() == 0) items[i] = null;
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int count = 0;
        for (ItemStack stack : items) if (stack != null && stack.isSimilar(item)) count += stack.getAmount();
        return count >= amount;
    }
}
