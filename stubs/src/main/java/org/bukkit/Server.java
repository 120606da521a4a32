// Stand-in for the Paper API (not served here): the server, implemented by the host.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Player getPlayer(UUID id);

    Entity getEntity(UUID uuid);
}
