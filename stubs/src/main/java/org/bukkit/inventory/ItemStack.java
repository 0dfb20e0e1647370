// Stand-in for the Bukkit API's ItemStack.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }
    public ItemStack(Material type, int amount, short damage) { this.type = type; this.amount = amount; this.durability = damage; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public short getDurability() { return durability; }
    public void setDurability(short durability) { this.durability = durability; }
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }
    /**
     * Always accepts the meta and returns true; Bukkit returns false when the meta does not suit
     * the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) { meta = itemMeta == null ? null : itemMeta.clone(); return true; }
    public boolean hasItemMeta() { return meta != null; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && o.durability == durability && Objects.equals(o.meta, meta);
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack && isSimilar((ItemStack) o) && ((ItemStack) o).amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, durability, meta); }
    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null && meta.hasDisplayName() ? ", " + meta.getDisplayName() : "") + "}";
    }
}
