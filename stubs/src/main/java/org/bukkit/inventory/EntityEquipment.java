// Stand-in for the Paper API (not served here): what an entity wears and holds, implemented by the host.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}
