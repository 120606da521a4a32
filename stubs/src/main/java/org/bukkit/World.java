// Stand-in for the Paper API (not served here): a world, implemented by the host.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
