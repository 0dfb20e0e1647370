// Stand-in for the Bukkit API's Material: a stand-in set of the game's block and item names.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, OAK_LOG, SAND, GLASS, WHITE_WOOL, GLOWSTONE, BEDROCK,
    BLACK_CONCRETE, WHITE_CONCRETE, BLUE_STAINED_GLASS, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    DIAMOND(false), EMERALD(false), GOLD_INGOT(false), IRON_INGOT(false), COAL(false), APPLE(false), BREAD(false),
    COOKED_BEEF(false), ARROW(false), BOW(false), DIAMOND_SWORD(false), IRON_SWORD(false), STICK(false), PAPER(false),
    BOOK(false), ITEM_FRAME(false), GLOW_ITEM_FRAME(false), MAP(false), FILLED_MAP(false), PLAYER_HEAD(false),
    ENDER_PEARL(false), EXPERIENCE_BOTTLE(false);

    private final boolean block;

    Material() { this(true); }
    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return block && this != AIR; }
    public int getId() { return ordinal(); }
    /**
     * Fixed for every material, unlike Bukkit, where a bow's durability is 384 and a sword stacks
     * to 1, an ender pearl to 16.
     */
    public short getMaxDurability() { return 0; }
    public int getMaxStackSize() { return 64; }

    public static Material getMaterial(String name) {
        for (Material material : values()) if (material.name().equals(name)) return material;
        return null;
    }

    public static Material matchMaterial(String name) {
        return getMaterial(name.toUpperCase().replace(' ', '_').replace("MINECRAFT:", ""));
    }
}
