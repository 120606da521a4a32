// Stand-in for the Paper API (not served here): who sends a command; an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);
}
