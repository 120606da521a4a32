// Stand-in for the Paper API (not served here): a connected player, implemented by the host.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
}
