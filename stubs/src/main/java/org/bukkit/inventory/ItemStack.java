// Stand-in for the Paper API (not served here): an item, with a dye colour for leather armour.
package org.bukkit.inventory;

import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class ItemStack {
    private final Material type;
    private Color color;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * Only the leather dye is kept: other meta is a blank object and setItemMeta stores nothing
     * else, unlike Bukkit.
     */
    public ItemMeta getItemMeta() {
        if (!type.name().startsWith("LEATHER_")) return new ItemMeta() {};
        Color[] held = {color};
        return new LeatherArmorMeta() {
            public Color getColor() {
                return held[0];
            }

            public void setColor(Color c) {
                held[0] = c;
            }
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (meta instanceof LeatherArmorMeta leather) color = leather.getColor();
        return true;
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta meta = getItemMeta();
        if (!metaClass.isInstance(meta)) return false;
        consumer.accept(metaClass.cast(meta));
        return setItemMeta(meta);
    }
}
