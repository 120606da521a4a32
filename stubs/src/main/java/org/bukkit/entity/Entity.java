// Stand-in for the Paper API (not served here): an entity in a world, implemented by the host.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isValid();

    void remove();

    Component customName();

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);
}
