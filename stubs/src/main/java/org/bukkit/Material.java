// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, STICK, CRAFTING_TABLE, COAL, IRON_INGOT,
    GOLD_INGOT, DIAMOND, DIAMOND_SWORD, BREAD, APPLE, BEDROCK, ZOMBIE_SPAWN_EGG, INFESTED_STONE,
    /** A block that has no item form. */
    WATER;

    public boolean isItem() { return this != WATER; }

    public boolean isAir() { return this == AIR; }
}
