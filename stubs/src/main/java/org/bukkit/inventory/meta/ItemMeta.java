// Stand-in for the Paper API (not served here): an item's meta data.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
