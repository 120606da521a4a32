// Stand-in for the Paper API (not served here): the item types the plugin names.
package org.bukkit;

public enum Material {
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, IRON_BOOTS, GOLDEN_HELMET,
    GOLDEN_BOOTS, MACE, IRON_PICKAXE, IRON_AXE, IRON_SWORD, PINK_TULIP, WHEAT, EGG, GOAT_HORN, CAKE,
    FEATHER, BOOK, COOKIE
}
