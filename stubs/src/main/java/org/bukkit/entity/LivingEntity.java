// Stand-in for the Paper API (not served here): an entity that wears equipment.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
}
