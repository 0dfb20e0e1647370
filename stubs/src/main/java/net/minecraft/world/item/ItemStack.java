// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (1.17+). In Java, so that a tag method may read as
// nullable (getTag) in one version's code and as non-null (getOrCreateTag) in another's: the obfuscated letters move
// by version. This host runs 1.19.3's code, where u() is getTag and v() getOrCreateTag; s() and t() are 1.18.1's.
package net.minecraft.world.item;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.level.IMaterial;

public class ItemStack {
    private final IMaterial item;
    private NBTTagCompound tag;

    public ItemStack(IMaterial item) { this.item = item; }

    public IMaterial getItem() { return item; }

    /** The stack's tag, or null. */
    public NBTTagCompound getTag() { return tag; }

    /** The stack's tag, made when it has none. */
    public NBTTagCompound getOrCreateTag() {
        if (tag == null) tag = new NBTTagCompound();
        return tag;
    }

    public NBTTagCompound s() { return getTag(); }
    public NBTTagCompound t() { return getOrCreateTag(); }
    public NBTTagCompound u() { return getTag(); }
    public NBTTagCompound v() { return getOrCreateTag(); }

    /** The "map" tag of a filled map, or null. */
    public Integer mapId() { return tag != null && tag.hasKey("map") ? tag.getInt("map") : null; }
}
